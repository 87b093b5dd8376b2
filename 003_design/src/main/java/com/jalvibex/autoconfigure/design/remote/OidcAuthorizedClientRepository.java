/*
 * Contract for storing an OIDC client and its id token, keyed by client registration id,
 * authenticated principal and current servlet request. Load, save and remove take the same keys,
 * so an implementation can find a saved entry again.
 */
package com.jalvibex.autoconfigure.design.remote;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;

public interface OidcAuthorizedClientRepository {

    OidcAuthorizedClient loadAuthorizedClient(String clientRegistrationId, Authentication principal, HttpServletRequest request);

    void saveAuthorizedClient(OidcAuthorizedClient authorizedClient, Authentication principal, HttpServletRequest request);

    void removeAuthorizedClient(String clientRegistrationId, Authentication principal, HttpServletRequest request);

}
