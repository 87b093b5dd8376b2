/*
 * Decodes and verifies the id_token of a token response as a JWT, using a decoder built for the
 * client registration, and returns it as an OidcIdToken carrying the decoded claims. A missing
 * id_token gives null. A token that fails decoding becomes an OAuth2AuthenticationException with
 * error code invalid_id_token.
 */
package com.jalvibex.autoconfigure.design.remote;

import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenDecoderFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;
import org.springframework.security.oauth2.jwt.JwtException;

public class JwtIdTokenFactory implements IdTokenFactory {

    /**
     * Protected and non-final, so a subclass can swap in another factory.
     * OidcIdTokenDecoderFactory picks the signature check from the registration's settings.
     */
    protected JwtDecoderFactory<ClientRegistration> jwtDecoderFactory = new OidcIdTokenDecoderFactory();

    @Override
    public OidcIdToken createIdToken(ClientRegistration clientRegistration, OAuth2AccessTokenResponse tokenResponse) {
        Object idToken = tokenResponse.getAdditionalParameters().get("id_token");
        if (idToken == null) {
            return null;
        }

        // A decoder is requested from the factory on every call.
        JwtDecoder jwtDecoder = jwtDecoderFactory.createDecoder(clientRegistration);
        Jwt jwt;
        try {
            jwt = jwtDecoder.decode(idToken.toString());
        } catch (JwtException ex) {
            // The JwtException message becomes the error description, and the original exception
            // is kept as the cause.
            OAuth2Error invalidIdTokenError = new OAuth2Error("invalid_id_token", ex.getMessage(), null);
            throw new OAuth2AuthenticationException(invalidIdTokenError, invalidIdTokenError.toString(), ex);
        }

        return new OidcIdToken(jwt.getTokenValue(), jwt.getIssuedAt(), jwt.getExpiresAt(), jwt.getClaims());

    }
}
