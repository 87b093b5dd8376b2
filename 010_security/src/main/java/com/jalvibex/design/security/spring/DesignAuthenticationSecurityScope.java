/*
 * Answers scope questions by reading the granted authorities of a Spring Security Authentication.
 * Every lookup puts the configured authority prefix in front of the name before matching, so
 * group, tenant and admin checks all see prefixed names. DesignSecurityUtils strips the whole
 * prefix when values are extracted. The tenant falls back to "default" when no tenant authority is
 * present. An impersonation scope is built from the source authentication of a switch-user
 * authority.
 */
package com.jalvibex.design.security.spring;

import com.jalvibex.design.security.api.DesignSecurityScope;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.switchuser.SwitchUserGrantedAuthority;

public class DesignAuthenticationSecurityScope implements DesignSecurityScope {
    
    private static final String ACCESS_ADMIN = "access-admin";
    private static final String ADMIN = "admin";
    /**
     * Check used when there is no prefix: either of the two exact names counts as admin.
     */
    private static final Predicate<GrantedAuthority> ADMIN_PREDICATE = grantedAuthority -> grantedAuthority.getAuthority().equals(ADMIN) 
            || grantedAuthority.getAuthority().equals(ACCESS_ADMIN);
    
    /**
     * Builds the admin check for a prefix; with prefix "app_" it matches "app_admin" or
     * "app_access-admin", and an empty prefix reuses ADMIN_PREDICATE.
     */
    private static final Function<String, Predicate<GrantedAuthority>> ADMIN_PREDICATE_PROVIDER = authorityPrefix -> {
        if (StringUtils.isEmpty(authorityPrefix)) {
            return ADMIN_PREDICATE;
        }
        String adminAuthority = authorityPrefix + ADMIN;
        String accessAdminAuthority = authorityPrefix + ACCESS_ADMIN;
        return grantedAuthority -> grantedAuthority.getAuthority().equals(adminAuthority) 
                || grantedAuthority.getAuthority().equals(accessAdminAuthority);
    };

    protected final Authentication authentication;
    protected final String authorityPrefix;

    public DesignAuthenticationSecurityScope(Authentication authentication, String authorityPrefix) {
        // A null or blank prefix becomes "", so later string concatenation never yields names
        // starting with "null".
        this.authorityPrefix = StringUtils.defaultIfBlank(authorityPrefix, "");
        this.authentication = authentication;
    }

    @Override
    public String getUserId() {
        return authentication.getName();
    }

    @Override
    public Set<String> getGroupKeys() {
        return extractAuthoritiesStartingWith(DesignSecurityUtils.GROUP_PREFIX).collect(Collectors.toSet());
    }

    @Override
    public String getTenantId() {
        // With several tenant authorities, the first in the authorities collection's iteration
        // order wins.
        return extractAuthoritiesStartingWith(DesignSecurityUtils.TENANT_PREFIX).findFirst()
                .orElse("default");
    }

    @Override
    public boolean hasAuthority(String authority) {
        // Callers pass the bare name; with prefix "app_", asking for "reports" checks
        // "app_reports".
        String authorityToCheck = this.authorityPrefix + authority;
        return hasAuthorityMatching(grantedAuthority -> grantedAuthority.getAuthority().equals(authorityToCheck));
    }
    
    protected boolean hasAuthorityMatching(Predicate<GrantedAuthority> predicate) {
        return authentication.getAuthorities().stream().anyMatch(predicate);
    }

    @Override
    public boolean hasAdminRights() {
        return hasAuthorityMatching(ADMIN_PREDICATE_PROVIDER.apply(authorityPrefix));
    }
    
    @Override
    public DesignSecurityScope getImpersonationScope() {
        Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
        for (GrantedAuthority authority : authorities) {
            // The first switch-user authority wins; its source is the original user's
            // authentication, wrapped with the same prefix.
            if (authority instanceof SwitchUserGrantedAuthority) {
                return new DesignAuthenticationSecurityScope(((SwitchUserGrantedAuthority) authority).getSource(), authorityPrefix);
            }
        }
        return null;
    }
    
    protected Stream<String> extractAuthoritiesStartingWith(String prefix) {
        // Prefix and kind are joined; with authorityPrefix "app_", "app_GROUP_sales" matches
        // "GROUP_" and yields "sales".
        return DesignSecurityUtils.extractAuthoritiesStartingWith(authentication.getAuthorities(), authorityPrefix + prefix);
    }
}
