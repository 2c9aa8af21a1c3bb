/*
 * Holds the inputs of one face verification as a mutable bean whose six String fields each have a
 * plain getter and setter, with no checks, so each field stays null until it is set.
 */
package com.telviren.idg.sdk.model;

/**
 * Request for SDKServiceUtils.callVerifyFace. An empty verify_face_url sends it to the default endpoint.
 */
public class VerifyFaceParam {
    private String client_session;
    private String verify_face_url;
    /**
     * Stored as given; nothing here checks its content.
     */
    private String hash_face;
    private String uuid_unit;
    /**
     * Nothing here requires uuid_customer or card_id to be set, or checks that they agree; both
     * may stay null.
     */
    private String uuid_customer;
    private String card_id;

    public String getClient_session() {
        return client_session;
    }

    public void setClient_session(String client_session) {
        this.client_session = client_session;
    }

    public String getVerify_face_url() {
        return verify_face_url;
    }

    public void setVerify_face_url(String verify_face_url) {
        this.verify_face_url = verify_face_url;
    }

    public String getHash_face() {
        return hash_face;
    }

    public void setHash_face(String hash_face) {
        this.hash_face = hash_face;
    }

    public String getUuid_unit() {
        return uuid_unit;
    }

    public void setUuid_unit(String uuid_unit) {
        this.uuid_unit = uuid_unit;
    }

    public String getUuid_customer() {
        return uuid_customer;
    }

    public void setUuid_customer(String uuid_customer) {
        this.uuid_customer = uuid_customer;
    }

    public String getCard_id() {
        return card_id;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }
}
