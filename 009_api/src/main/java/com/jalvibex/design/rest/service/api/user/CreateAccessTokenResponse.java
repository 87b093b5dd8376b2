package com.jalvibex.design.rest.service.api.user;

/**
 * The created token; only this response carries the plain-text token value.
 */
public class CreateAccessTokenResponse extends AccessTokenResponse {

    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
