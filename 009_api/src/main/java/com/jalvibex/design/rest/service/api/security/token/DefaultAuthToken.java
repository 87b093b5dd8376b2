/*
 * Holds a token's value, expiry and endpoint URL in final fields and returns them unchanged from
 * the getters.
 */
package com.jalvibex.design.rest.service.api.security.token;

import java.time.Instant;

public class DefaultAuthToken implements AuthToken {

    protected final Instant expiresAt;
    protected final String tokenValue;
    protected final String endpointUrl;

    public DefaultAuthToken(String tokenValue, Instant expiresAt, String endpointUrl) {
        this.expiresAt = expiresAt;
        this.tokenValue = tokenValue;
        this.endpointUrl = endpointUrl;
    }

    /**
     * With no expiry given, Instant.MAX is stored, so the token never looks expired to a caller
     * comparing it with the current time.
     */
    public DefaultAuthToken(String tokenValue, String endpointUrl) {
        this(tokenValue, Instant.MAX, endpointUrl);
    }

    @Override
    public Instant getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String getTokenValue() {
        return tokenValue;
    }

    @Override
    public String getEndpointUrl() {
        return endpointUrl;
    }
}
