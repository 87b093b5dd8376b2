/*
 * Hands out an AuthToken per external service id and reports which ids it supports.
 */
package com.jalvibex.design.rest.service.api.security.token;

public interface AuthTokenProvider {

    AuthToken getAuthToken(String externalServiceId);

    boolean canProvideAuthToken(String externalServiceId);
}
