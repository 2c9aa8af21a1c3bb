/*
 * Holds the inputs of one face search as a mutable bean: plain getters and setters with no checks
 * or defaults, so every field, including the numeric ones, stays null until it is set.
 */
package com.telviren.idg.sdk.model;

/**
 * Request for SDKServiceUtils.callSearchFace. An empty search_face_url sends it to the default endpoint.
 */
public class SearchFaceParam {
    private String client_session;
    private String search_face_url;
    private String hash_face;
    private String uuid_unit;
    /**
     * A boxed Double, so it can stay null when not given; no range is enforced here, so any value,
     * negative or above one, is stored as is.
     */
    private Double threshold;
    /**
     * A boxed Integer with no bounds check: zero, negative and null values are all stored
     * unchanged.
     */
    private Integer max_result;
    private Integer step_id;

    public String getClient_session() {
        return client_session;
    }

    public void setClient_session(String client_session) {
        this.client_session = client_session;
    }

    public String getSearch_face_url() {
        return search_face_url;
    }

    public void setSearch_face_url(String search_face_url) {
        this.search_face_url = search_face_url;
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

    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }

    public Integer getMax_result() {
        return max_result;
    }

    public void setMax_result(Integer max_result) {
        this.max_result = max_result;
    }

    public Integer getStep_id() {
        return step_id;
    }

    public void setStep_id(Integer step_id) {
        this.step_id = step_id;
    }
}
