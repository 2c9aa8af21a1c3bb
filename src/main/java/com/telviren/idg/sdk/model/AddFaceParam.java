/*
 * Holds the inputs of one add-face request as a mutable bean: each private field has a plain
 * getter and setter, with no checks, defaults or copying, so every field stays null until it is
 * set.
 */
package com.telviren.idg.sdk.model;

/**
 * Request for SDKServiceUtils.callAddFace. An empty add_face_url sends it to the default endpoint.
 */
public class AddFaceParam {
    private String client_session;
    private String add_face_url;
    /**
     * A boxed Double, so it can be left null instead of being forced to a number; the getter
     * returns null when the value was never set.
     */
    private Double threshold_optional;
    private String status;
    private String phone;
    private String uuid_unit;
    private String hash_face;
    private String full_name;
    private String email;

    public String getClient_session() {
        return client_session;
    }

    public void setClient_session(String client_session) {
        this.client_session = client_session;
    }

    public String getAdd_face_url() {
        return add_face_url;
    }

    public void setAdd_face_url(String add_face_url) {
        this.add_face_url = add_face_url;
    }

    public Double getThreshold_optional() {
        return threshold_optional;
    }

    /**
     * Stores the value as given, so passing null clears an earlier threshold.
     */
    public void setThreshold_optional(Double threshold_optional) {
        this.threshold_optional = threshold_optional;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUuid_unit() {
        return uuid_unit;
    }

    public void setUuid_unit(String uuid_unit) {
        this.uuid_unit = uuid_unit;
    }

    public String getHash_face() {
        return hash_face;
    }

    public void setHash_face(String hash_face) {
        this.hash_face = hash_face;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
