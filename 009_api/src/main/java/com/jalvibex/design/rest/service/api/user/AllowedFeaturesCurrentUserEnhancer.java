/*
 * Adds feature names to the current-user response from the caller's security scope and granted
 * authorities. Admins get impersonateUser, super admins get licenseManagement and
 * tenantManagement, and every authority starting with access- contributes its remainder. With
 * ORDER 0 it takes that position among the enhancers that DesignCurrentUserResource sorts.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.security.Principal;

import org.springframework.core.Ordered;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;

@Service
public class AllowedFeaturesCurrentUserEnhancer implements DesignCurrentUserEnhancer, Ordered {

    public static final int ORDER = 0;

    @Override
    public void enhanceCurrentUser(DesignCurrentUserResponse currentUserResponse, Principal principal) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getSecurityScope(principal);
        if (securityScope.hasAdminRights()) {
            currentUserResponse.addAllowedFeature("impersonateUser");
        }

        if (securityScope.hasSuperAdminRights()) {
            currentUserResponse.addAllowedFeature("licenseManagement");
            currentUserResponse.addAllowedFeature("tenantManagement");
        }

        if (principal instanceof Authentication) {
            Authentication authentication = (Authentication) principal;
            for (GrantedAuthority grantedAuthority : authentication.getAuthorities()) {
                String authority = grantedAuthority.getAuthority();
                // substring(7) strips the seven-character prefix, so access-userManagement becomes
                // userManagement. Principals that are not an Authentication skip this loop and get
                // only the scope-based features.
                if (authority.startsWith("access-")) {
                    currentUserResponse.addAllowedFeature(authority.substring(7));
                }
            }
        }
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
