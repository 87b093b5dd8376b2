/*
 * Read-only access token exposing its value, expiry instant and endpoint URL.
 */
package com.jalvibex.design.rest.service.api.security.token;

import java.time.Instant;

public interface AuthToken {

    Instant getExpiresAt();

    String getTokenValue();

    String getEndpointUrl();
}
