/*
 * Looks up a user by id in the caller's tenant and returns id, first name, last name and display
 * name, or null when nothing matches. Unlike the current-user provider, it leaves email out.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

@Service
public class DesignIdentityQueryUserBaseInformationProvider implements DesignUserBaseInformationProvider, Ordered {
    
    /**
     * Same order value as the identity query current-user provider: ten below lowest precedence.
     */
    public static final int ORDER = Ordered.LOWEST_PRECEDENCE - 10;
    
    protected final DesignIdentityQueryService identityQueryService;
    
    public DesignIdentityQueryUserBaseInformationProvider(DesignIdentityQueryService identityQueryService) {
        this.identityQueryService = identityQueryService;
    }
    
    @Override
    public UserBaseInformationResponse getUserBaseInformation(String userId) {
        final DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // The tenant comes from the signed-in user's scope, not from the requested user, so users
        // in other tenants are not found.
        DesignUser user = identityQueryService.createUserQuery().id(userId).tenantId(scope.getTenantId()).singleResult();
        
        if (user != null) {
            UserBaseInformationResponse response = new UserBaseInformationResponse();
            response.setId(user.getId());
            response.setFirstName(user.getFirstName());
            response.setLastName(user.getLastName());
            response.setDisplayName(user.getDisplayName());
            
            return response;
            
        } else {
            return null;
        }
    }
    
    @Override
    public int getOrder() {
        return ORDER;
    }
}
