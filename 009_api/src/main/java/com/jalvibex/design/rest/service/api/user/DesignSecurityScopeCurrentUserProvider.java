package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.security.Principal;

import org.springframework.core.Ordered;
import org.springframework.security.core.Authentication;

/**
 * Current user provider that extracts the user information from the {@link DesignSecurityScope} object.
 * It should be used as the last provider.
 */
public class DesignSecurityScopeCurrentUserProvider implements DesignCurrentUserProvider, Ordered {
    
    /**
     * LOWEST_PRECEDENCE - 5 sorts after the query-service provider at - 10, which keeps this
     * provider last as its description requires.
     */
    public static final int ORDER = Ordered.LOWEST_PRECEDENCE - 5;

    @Override
    public DesignCurrentUserResponse getCurrentUser(Principal principal) {
        DesignSecurityScope scope = DesignSecurityUtils.getSecurityScope((Authentication) principal);
        
        // Never returns null. Only the id is set, so every other field is omitted from the JSON.
        DesignCurrentUserResponse response = new DesignCurrentUserResponse();
        response.setId(scope.getUserId());
        return response;
    }

    @Override
    public boolean supports(Principal principal) {
        return true;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

}
