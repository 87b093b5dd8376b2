// Stands in for the runtime platform's SecurityUtils.
package com.jalvibex.core.spring.security;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Tenant and group authorities, with the prefixes the design security uses (DesignSecurityUtils).
 */
public class SecurityUtils {

    static final String GROUP_PREFIX = "GROUP_";
    static final String TENANT_PREFIX = "TENANT_";

    public static GrantedAuthority createTenantAuthority(String tenantId) {
        return new SimpleGrantedAuthority(TENANT_PREFIX + tenantId);
    }

    public static GrantedAuthority createGroupAuthority(String groupKey) {
        return new SimpleGrantedAuthority(GROUP_PREFIX + groupKey);
    }
}
