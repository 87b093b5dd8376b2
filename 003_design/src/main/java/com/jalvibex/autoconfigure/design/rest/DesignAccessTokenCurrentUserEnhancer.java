/*
 * Adds the "accessTokens" allowed feature to the current-user response unless the caller
 * authenticated with a JWT whose iss claim is "flowable-design". Any other principal type,
 * including null, gets the feature. Its order value is 100.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.jalvibex.design.rest.service.api.user.DesignCurrentUserEnhancer;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserResponse;

import java.security.Principal;

import org.springframework.core.Ordered;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class DesignAccessTokenCurrentUserEnhancer implements DesignCurrentUserEnhancer, Ordered {

    public static final int ORDER = 100;

    @Override
    public void enhanceCurrentUser(DesignCurrentUserResponse currentUserResponse, Principal principal) {
        // Defaults to true, so only the self-issued JWT case below withholds the feature.
        boolean hasAccessToAccessTokens = true;
        if (principal instanceof JwtAuthenticationToken) {
            JwtAuthenticationToken jwtAuthenticationToken = (JwtAuthenticationToken) principal;
            Jwt token = jwtAuthenticationToken.getToken();
            if ("flowable-design".equals(token.getClaimAsString("iss"))) {
                // Users authenticated with a token issued by Flowable Design itself cannot manage access tokens
                hasAccessToAccessTokens = false;
            }
        }

        if (hasAccessToAccessTokens) {
            currentUserResponse.addAllowedFeature("accessTokens");
        }
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
