/*
 * Defines what code can ask about the current user: identity, group keys, tenant, authorities and
 * admin rights. Super-admin means admin rights within the "default" tenant. There is no
 * impersonation scope unless an implementation overrides it.
 */
package com.jalvibex.design.security.api;

import java.util.Set;

public interface DesignSecurityScope {

    String getUserId();

    Set<String> getGroupKeys();

    String getTenantId();

    boolean hasAuthority(String authority);

    boolean hasAdminRights();
    
    default boolean hasSuperAdminRights() {
        if (!hasAdminRights()) {
            return false;
        }

        String tenantId = getTenantId();
        return "default".equals(tenantId);
    }

    default DesignSecurityScope getImpersonationScope() {
        return null;
    }

}
