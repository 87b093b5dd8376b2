/*
 * Turns a token response into an OIDC id token for a client registration; both implementations
 * shown return null when the response has no id_token.
 */
package com.jalvibex.autoconfigure.design.remote;

import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;

public interface IdTokenFactory {

    OidcIdToken createIdToken(ClientRegistration clientRegistration, OAuth2AccessTokenResponse tokenResponse);

}
