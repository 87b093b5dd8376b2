/*
 * Chooses the scope implementation by principal type. Authentication instances get an
 * authority-based scope using the configured prefix. Anything else, including null, gets a
 * principal-only scope.
 */
package com.jalvibex.design.security.spring;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.api.DesignSecurityScopeProvider;

import java.security.Principal;

import org.springframework.security.core.Authentication;

public class DesignSecurityScopeProviderImpl implements DesignSecurityScopeProvider {

    protected final String authorityPrefix;
    
    public DesignSecurityScopeProviderImpl() {
        // An empty prefix means authorities are matched by their bare names.
        this("");
    }
    
    public DesignSecurityScopeProviderImpl(String authorityPrefix) {
        this.authorityPrefix = authorityPrefix;
    }

    @Override
    public DesignSecurityScope getSecurityScope(Principal principal) {
        // instanceof is false for null, so a null principal takes the fallback branch below.
        if (principal instanceof Authentication) {
            return new DesignAuthenticationSecurityScope((Authentication) principal, authorityPrefix);
        }
        return new DesignPrincipalSecurityScope(principal);
    }
}
