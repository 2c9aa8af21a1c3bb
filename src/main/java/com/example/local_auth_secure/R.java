package com.example.local_auth_secure;

public final class R {

    private R() {
    }
}
