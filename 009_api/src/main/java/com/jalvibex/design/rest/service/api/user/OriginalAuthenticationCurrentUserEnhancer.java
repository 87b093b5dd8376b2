/*
 * Adds the original authentication to the current-user response when the caller's security scope
 * carries an impersonation scope, copying that scope's user id into it; otherwise the response is
 * left unchanged. It reports order 0 through Ordered.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.security.Principal;

import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

@Service
public class OriginalAuthenticationCurrentUserEnhancer implements DesignCurrentUserEnhancer, Ordered {

    public static final int ORDER = 0;

    @Override
    public void enhanceCurrentUser(DesignCurrentUserResponse currentUserResponse, Principal principal) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getSecurityScope(principal);
        // A null impersonation scope means no impersonation is active, so nothing is added below.
        DesignSecurityScope impersonationScope = securityScope.getImpersonationScope();

        if (impersonationScope != null) {
            DesignCurrentUserResponse.OriginalAuthentication originalAuthentication = new DesignCurrentUserResponse.OriginalAuthentication();
            originalAuthentication.setId(impersonationScope.getUserId());

            currentUserResponse.setOriginalAuthentication(originalAuthentication);
        }
    }

    @Override
    public int getOrder() {
        // Under Spring's ordering, lower values come first, so 0 places this before enhancers with
        // positive order values.
        return ORDER;
    }
}
