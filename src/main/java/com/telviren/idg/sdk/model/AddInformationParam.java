/*
 * Carries one card's details for an add-information request as a mutable bean: every field is a
 * String with a plain getter and setter, with no parsing, validation or copying, so all values
 * stay null until they are set.
 */
package com.telviren.idg.sdk.model;

/**
 * Request for SDKServiceUtils.callAddInformationCard. An empty add_information_url sends it to the default endpoint.
 */
public class AddInformationParam {
    private String client_session;
    private String add_information_url;
    /**
     * Nothing here ties uuid_customer to card_id or card_category_id; each is set on its own.
     */
    private String uuid_customer;
    private String card_id;
    private String card_category_id;
    private String full_name;
    /**
     * Kept as text, not as a date type: no format is enforced here, so the caller decides the
     * layout and nothing converts or checks it.
     */
    private String dob;
    /**
     * Free text; this class enforces no set of allowed values.
     */
    private String gender;
    private String recent_location;
    /**
     * Like dob, kept as unchecked text; nothing here compares issue_date with valid_date or checks
     * that either is a real date.
     */
    private String issue_date;
    private String issue_place;
    private String valid_date;
    private String origin_location;
    /**
     * Only the string is stored; nothing here loads or checks what it points to. Front and back
     * are set separately, so either one can stay null.
     */
    private String image_front_url;
    private String image_back_url;

    public String getClient_session() {
        return client_session;
    }

    public void setClient_session(String client_session) {
        this.client_session = client_session;
    }

    public String getAdd_information_url() {
        return add_information_url;
    }

    public void setAdd_information_url(String add_information_url) {
        this.add_information_url = add_information_url;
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

    public String getCard_category_id() {
        return card_category_id;
    }

    public void setCard_category_id(String card_category_id) {
        this.card_category_id = card_category_id;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRecent_location() {
        return recent_location;
    }

    public void setRecent_location(String recent_location) {
        this.recent_location = recent_location;
    }

    public String getIssue_date() {
        return issue_date;
    }

    public void setIssue_date(String issue_date) {
        this.issue_date = issue_date;
    }

    public String getIssue_place() {
        return issue_place;
    }

    public void setIssue_place(String issue_place) {
        this.issue_place = issue_place;
    }

    public String getValid_date() {
        return valid_date;
    }

    public void setValid_date(String valid_date) {
        this.valid_date = valid_date;
    }

    public String getOrigin_location() {
        return origin_location;
    }

    public void setOrigin_location(String origin_location) {
        this.origin_location = origin_location;
    }

    public String getImage_front_url() {
        return image_front_url;
    }

    public void setImage_front_url(String image_front_url) {
        this.image_front_url = image_front_url;
    }

    public String getImage_back_url() {
        return image_back_url;
    }

    public void setImage_back_url(String image_back_url) {
        this.image_back_url = image_back_url;
    }
}
