/*
 * Fallback scope for a principal that is not an Authentication. It exposes only the name, reports
 * tenant "default", and has no groups, no authorities and no admin rights.
 */
package com.jalvibex.design.security.spring;

import com.jalvibex.design.security.api.DesignSecurityScope;

import java.security.Principal;
import java.util.Collections;
import java.util.Set;

public class DesignPrincipalSecurityScope implements DesignSecurityScope {

    protected final Principal principal;

    public DesignPrincipalSecurityScope(Principal principal) {
        this.principal = principal;
    }

    @Override
    public String getUserId() {
        // The principal may be null, which gives a null user id.
        return principal != null ? principal.getName() : null;
    }

    @Override
    public String getTenantId() {
        return "default";
    }

    @Override
    public Set<String> getGroupKeys() {
        return Collections.emptySet();
    }

    @Override
    public boolean hasAuthority(String authority) {
        return false;
    }

    @Override
    public boolean hasAdminRights() {
        return false;
    }
}
