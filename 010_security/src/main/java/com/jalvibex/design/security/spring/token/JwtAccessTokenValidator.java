/*
 * Checks a JWT access token against the identity service. The token's id claim is the lookup key,
 * and the raw token value is passed along to be compared. A missing id, a value the service
 * rejects, and an id the service reports as not found each map to their own invalid_token error.
 */
package com.jalvibex.design.security.spring.token;

import com.jalvibex.design.engine.api.idm.DesignIdentityService;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;

public class JwtAccessTokenValidator implements OAuth2TokenValidator<Jwt> {
    
    /**
     * All three errors share the invalid_token code and reference; only the description tells the
     * failure cases apart.
     */
    private static final OAuth2Error MISSING_TOKEN_ID_ERROR = new OAuth2Error("invalid_token", "The token id is missing", "https://tools.ietf.org/html/rfc6750#section-3.1");
    private static final OAuth2Error MISSING_TOKEN_ERROR = new OAuth2Error("invalid_token", "The token might have been revoked", "https://tools.ietf.org/html/rfc6750#section-3.1");
    private static final OAuth2Error INVALID_TOKEN_ERROR = new OAuth2Error("invalid_token", "The token value is invalid", "https://tools.ietf.org/html/rfc6750#section-3.1");
    
    protected final DesignIdentityService identityService;
    
    public JwtAccessTokenValidator(DesignIdentityService identityService) {
        this.identityService = identityService;
    }
    
    @Override
    public OAuth2TokenValidatorResult validate(Jwt token) {
        String tokenId = token.getId();
        // isEmpty treats both null and "" as missing, so a token without an id claim fails before
        // the identity service is called.
        if (StringUtils.isEmpty(tokenId)) {
            return OAuth2TokenValidatorResult.failure(MISSING_TOKEN_ID_ERROR);
        }
        
        try {
            // Both the id and the full encoded token string go to the service, and its boolean
            // answer alone picks success or INVALID_TOKEN_ERROR.
            boolean validToken = identityService.checkAccessToken(tokenId, token.getTokenValue());
            if (validToken) {
                return OAuth2TokenValidatorResult.success();
            } else {
                return OAuth2TokenValidatorResult.failure(INVALID_TOKEN_ERROR);
            }
        } catch (FlowableObjectNotFoundException ignored) {
            // A not-found exception from the service becomes the possibly-revoked failure instead
            // of propagating out of the validator.
            return OAuth2TokenValidatorResult.failure(MISSING_TOKEN_ERROR);
        }
        
    }
    
}
