/*
 * Builds an OIDC id token from the raw id_token parameter of a token response without decoding or
 * verifying it. Its issue and expiry times are borrowed from the access token.
 */
package com.jalvibex.autoconfigure.design.remote;

import java.time.Instant;
import java.util.Collections;

import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.oauth2.core.oidc.IdTokenClaimNames;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;

public class FallbackIdTokenFactory implements IdTokenFactory {

    @Override
    public OidcIdToken createIdToken(ClientRegistration clientRegistration, OAuth2AccessTokenResponse tokenResponse) {
        // The value is used as-is through toString, so its signature and claims are never checked
        // here; JwtIdTokenFactory decodes and verifies instead.
        Object idToken = tokenResponse.getAdditionalParameters().get("id_token");
        // A response without id_token yields null, and OAuth2CurrentUserHeaderTokenProvider then
        // sends the access token instead.
        if (idToken == null) {
            return null;
        }

        OAuth2AccessToken accessToken = tokenResponse.getAccessToken();
        Instant issuedAt = accessToken.getIssuedAt();
        Instant expiresAt = accessToken.getExpiresAt();

        // Issue and expiry times come from the access token, and the claims hold only the issue time.
        return new OidcIdToken(idToken.toString(), issuedAt, expiresAt, Collections.singletonMap(IdTokenClaimNames.IAT, issuedAt));
    }
}
