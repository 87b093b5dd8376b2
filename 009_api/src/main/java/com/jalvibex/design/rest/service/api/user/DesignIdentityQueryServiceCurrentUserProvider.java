/*
 * Builds the current-user response from the identity store. It finds the user for the given
 * principal and copies id, names, display name and email, returning null when no user matches. It
 * accepts every principal and sets its position through Spring's Ordered.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.security.Principal;

import org.springframework.core.Ordered;
import org.springframework.security.core.Authentication;

/**
 * User identity provider backed by the {@link DesignIdentityQueryService} to extract basic user information.
 */
public class DesignIdentityQueryServiceCurrentUserProvider implements DesignCurrentUserProvider, Ordered {
    
    /**
     * Ten below lowest precedence; under Spring's ordering smaller values sort first, so this
     * ranks ahead of DesignSecurityScopeCurrentUserProvider at five below.
     */
    public static final int ORDER = Ordered.LOWEST_PRECEDENCE - 10;
    
    protected final DesignIdentityQueryService identityQueryService;
    
    public DesignIdentityQueryServiceCurrentUserProvider(DesignIdentityQueryService identityQueryService) {
        this.identityQueryService = identityQueryService;
    }

    @Override
    public DesignCurrentUserResponse getCurrentUser(Principal principal) {
        DesignUser user;
        // Authenticated principals are resolved by user id and tenant from their security scope;
        // any other principal is matched by its name alone, with no tenant filter.
        if (principal instanceof Authentication) {
            DesignSecurityScope scope = DesignSecurityUtils.getSecurityScope((Authentication) principal);
            user = identityQueryService.createUserQuery().id(scope.getUserId()).tenantId(scope.getTenantId()).singleResult();
        } else {
            user = identityQueryService.createUserQuery().id(principal.getName()).singleResult();
        }
        DesignCurrentUserResponse response = null;
        if (user != null) {
            response = new DesignCurrentUserResponse();
            response.setId(user.getId());
            response.setFirstName(user.getFirstName());
            response.setLastName(user.getLastName());
            response.setDisplayName(user.getDisplayName());
            response.setEmail(user.getEmail());
        }
        
        return response;
    }

    @Override
    public boolean supports(Principal principal) {
        // Claims every principal, including non-Authentication ones, which the name lookup
        // handles.
        return true;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

}
