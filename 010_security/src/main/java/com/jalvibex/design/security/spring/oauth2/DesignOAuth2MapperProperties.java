/*
 * Holds the mapper settings and is read once by the mapper constructor. Changing a value through a
 * setter afterwards does not change the fields of a mapper that is already built. Null attribute
 * settings disable the claim step they control.
 */
package com.jalvibex.design.security.spring.oauth2;

import java.util.Collection;

public class DesignOAuth2MapperProperties {

    /**
     * Compared by exact string equality with every authority the mapper produces.
     */
    private Collection<String> adminAuthorities;
    private Collection<String> authoritiesAttributes;
    protected Collection<String> groupsAttributes;
    /**
     * Names one attribute; when null or blank, no tenant is read from claims.
     */
    private String tenantAttribute;
    /**
     * Used only when the attribute map is not empty and no tenant authority is present; setting it
     * to null disables this fallback.
     */
    private String defaultTenant = "default";

    public Collection<String> getAdminAuthorities() {
        return adminAuthorities;
    }

    public void setAdminAuthorities(Collection<String> adminAuthorities) {
        this.adminAuthorities = adminAuthorities;
    }

    public Collection<String> getAuthoritiesAttributes() {
        return authoritiesAttributes;
    }

    public Collection<String> getGroupsAttributes() {
        return groupsAttributes;
    }

    public void setGroupsAttributes(Collection<String> groupsAttributes) {
        this.groupsAttributes = groupsAttributes;
    }

    public void setAuthoritiesAttributes(Collection<String> authoritiesAttributes) {
        this.authoritiesAttributes = authoritiesAttributes;
    }

    public String getTenantAttribute() {
        return tenantAttribute;
    }

    public void setTenantAttribute(String tenantAttribute) {
        this.tenantAttribute = tenantAttribute;
    }

    public String getDefaultTenant() {
        return defaultTenant;
    }

    public void setDefaultTenant(String defaultTenant) {
        this.defaultTenant = defaultTenant;
    }
}
