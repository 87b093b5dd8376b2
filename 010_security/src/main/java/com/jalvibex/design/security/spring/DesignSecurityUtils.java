/*
 * Static helpers that build and parse tenant and group authorities and resolve the current user's
 * scope from the Spring Security context. Every scope lookup goes through one static provider,
 * which setSecurityScopeProvider can replace. Parsing keeps authority strings that start with a
 * prefix and strips that prefix, so "GROUP_sales" becomes "sales".
 */
package com.jalvibex.design.security.spring;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.api.DesignSecurityScopeProvider;

import java.security.Principal;
import java.util.Collection;
import java.util.stream.Stream;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class DesignSecurityUtils {

    static final String GROUP_PREFIX = "GROUP_";
    static final String TENANT_PREFIX = "TENANT_";

    private DesignSecurityUtils() {
    }

    /**
     * Static, so one provider serves all callers and threads; the default one uses no authority
     * prefix, and replacing it affects every later lookup.
     */
    private static DesignSecurityScopeProvider securityScopeProvider = new DesignSecurityScopeProviderImpl();

    public static void setSecurityScopeProvider(DesignSecurityScopeProvider securityScopeProvider) {
        DesignSecurityUtils.securityScopeProvider = securityScopeProvider;
    }

    public static GrantedAuthority createTenantAuthority(String tenantId) {
        return new SimpleGrantedAuthority(TENANT_PREFIX + tenantId);
    }

    public static boolean isTenantAuthority(GrantedAuthority authority) {
        return authority.getAuthority().startsWith(TENANT_PREFIX);
    }

    public static GrantedAuthority createGroupAuthority(String groupKey) {
        return new SimpleGrantedAuthority(GROUP_PREFIX + groupKey);
    }

    public static String extractTenantIdFromAuthorities(Collection<? extends GrantedAuthority> authorities) {
        // With no tenant authority the tenant is "default"; with several, the first in the
        // collection's order wins.
        return extractAuthoritiesStartingWith(authorities, TENANT_PREFIX)//
                .findFirst()
                .orElse("default");
    }

    public static Collection<String> extractGroupsFromAuthorities(Collection<? extends GrantedAuthority> authorities) {
        return extractAuthoritiesStartingWith(authorities, GROUP_PREFIX).toList();
    }

    /**
     * Returns a lazy stream; matching is case-sensitive, and an authority exactly equal to the
     * prefix yields an empty string.
     */
    static Stream<String> extractAuthoritiesStartingWith(Collection<? extends GrantedAuthority> authorities, String prefix) {
        return authorities.stream()//
                .map(GrantedAuthority::getAuthority)//
                .filter(authority -> authority.startsWith(prefix))//
                .map(authority -> authority.substring(prefix.length()));
    }

    public static DesignSecurityScope getCurrentUserSecurityScope() {
        Principal authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            return securityScopeProvider.getSecurityScope(authentication);
        }
        // Callers that can run without a login should use getCurrentUserSecurityScopeSafe, which
        // returns null instead of throwing.
        throw new IllegalStateException("The spring security authentication is not set");
    }

    public static DesignSecurityScope getCurrentUserSecurityScopeSafe() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            return securityScopeProvider.getSecurityScope(authentication);
        }
        return null;
    }

    public static DesignSecurityScope getSecurityScope(Principal authentication) {
        // Does not consult the security context; the given principal, even null, goes straight to
        // the shared provider.
        return securityScopeProvider.getSecurityScope(authentication);
    }
}
