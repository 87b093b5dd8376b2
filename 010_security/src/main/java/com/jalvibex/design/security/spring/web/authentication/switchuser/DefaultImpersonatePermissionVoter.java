/*
 * Allows impersonation only when the constructor flag is on and the caller's security scope has
 * super-admin rights; the target user is never looked at.
 */
package com.jalvibex.design.security.spring.web.authentication.switchuser;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;

public class DefaultImpersonatePermissionVoter implements ImpersonatePermissionVoter {
    
    /**
     * When this is false, every request is refused before any security scope is resolved.
     */
    protected final boolean allowed;
    
    public DefaultImpersonatePermissionVoter(boolean allowed) {
        this.allowed = allowed;
    }
    
    @Override
    public boolean isAllowedToImpersonateUser(Authentication authentication, UserDetails targetUser) {
        
        if (!allowed) {
            return false;
        }
        
        // The scope is derived from the impersonating caller's authentication, not from the
        // target.
        DesignSecurityScope securityScope = DesignSecurityUtils.getSecurityScope(authentication);
        if (securityScope.hasSuperAdminRights()) {
            return true;
        }
        
        return false;
    }
    
}
