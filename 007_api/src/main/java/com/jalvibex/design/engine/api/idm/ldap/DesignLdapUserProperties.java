/*
 * Groups the settings for reading users from LDAP: the search base and default filter (Query),
 * sort settings, and Mappings from user fields and admin rules to attribute names. Nested objects
 * and the admin lists are created eagerly, so a fresh instance returns non-null values for them
 * until a setter stores null. Unlike the group properties, Mappings here has no determineId or
 * determineKey fallback, and id stays null until it is set.
 */
package com.jalvibex.design.engine.api.idm.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DesignLdapUserProperties {

    /**
     * Built eagerly, like sort and mappings below. Each setter replaces the whole object, so
     * values set on the old one are dropped.
     */
    protected Query query = new Query();
    
    protected DesignSortProperties sort = new DesignSortProperties();
    
    protected Mappings mappings = new Mappings();

    public Query getQuery() {
        return query;
    }
    
    public void setQuery(Query query) {
        this.query = query;
    }

    public DesignSortProperties getSort() {
        return sort;
    }

    public void setSort(DesignSortProperties sort) {
        this.sort = sort;
    }

    public Mappings getMappings() {
        return mappings;
    }

    public void setMappings(Mappings mappings) {
        this.mappings = mappings;
    }

    public static class Query {
        /**
         * Empty string by default, and null only after setBase(null); defaultFilter starts as
         * null.
         */
        protected String base = "";
        protected String defaultFilter;

        public String getBase() {
            return base;
        }

        public void setBase(String base) {
            this.base = base;
        }

        public String getDefaultFilter() {
            return defaultFilter;
        }

        public void setDefaultFilter(String defaultFilter) {
            this.defaultFilter = defaultFilter;
        }

    }

    public static class Mappings {
        protected String defaultTenantId;
        /**
         * Mutable and initially empty; getValueTenantId returns this same map, so entries can be
         * added in place.
         */
        protected Map<String, String> valueTenantId = new HashMap<>();
        /**
         * Attribute name that defaults to "distinguishedName", the same default as the group
         * Mappings.
         */
        protected String distinguishedName = "distinguishedName";
        /**
         * This and the attribute lists below it, up to tenantId, start as null, so readers must
         * handle an unset mapping.
         */
        protected Collection<String> id;
        protected Collection<String> firstName;
        protected Collection<String> lastName;
        protected Collection<String> displayName;
        protected Collection<String> email;
        protected Collection<String> tenantId;
        /**
         * The three admin lists start as empty ArrayLists, so they are non-null and can be
         * appended to through their getters.
         */
        protected Collection<String> adminGroups= new ArrayList<>();
        protected Collection<String> adminAttributes = new ArrayList<>();
        protected Collection<String> adminAttributeValues = new ArrayList<>();
        /**
         * Plain string that defaults to "attributes"; the setter stores any value without checking
         * it.
         */
        protected String adminPrivilegesMappingType = "attributes";
        
        public String getAdminPrivilegesMappingType() {
            return adminPrivilegesMappingType;
        }
        
        public void setAdminPrivilegesMappingType(String adminPrivilegesMappingType) {
            this.adminPrivilegesMappingType = adminPrivilegesMappingType;
        }
        
        public Collection<String> getAdminAttributeValues() {
            return adminAttributeValues;
        }
        
        /**
         * Setters store the caller's collection itself rather than a copy, so later changes the
         * caller makes to it show up here.
         */
        public void setAdminAttributeValues(Collection<String> adminAttributeValues) {
            this.adminAttributeValues = adminAttributeValues;
        }
        
        public Collection<String> getAdminAttributes() {
            return adminAttributes;
        }
        
        public void setAdminAttributes(Collection<String> adminAttributes) {
            this.adminAttributes = adminAttributes;
        }

        public Collection<String> getAdminGroups() {
            return adminGroups;
        }

        public void setAdminGroups(Collection<String> adminGroups) {
            this.adminGroups = adminGroups;
        }

        public String getDefaultTenantId() {
            return defaultTenantId;
        }

        /**
         * Null by default, like the tenantId attribute list.
         */
        public void setDefaultTenantId(String defaultTenantId) {
            this.defaultTenantId = defaultTenantId;
        }

        public Map<String, String> getValueTenantId() {
            return valueTenantId;
        }

        public void setValueTenantId(Map<String, String> valueTenantId) {
            this.valueTenantId = valueTenantId;
        }

        public String getDistinguishedName() {
            return distinguishedName;
        }

        public void setDistinguishedName(String distinguishedName) {
            this.distinguishedName = distinguishedName;
        }

        public Collection<String> getId() {
            return id;
        }

        public void setId(Collection<String> id) {
            this.id = id;
        }

        public Collection<String> getFirstName() {
            return firstName;
        }

        public void setFirstName(Collection<String> firstName) {
            this.firstName = firstName;
        }

        public Collection<String> getLastName() {
            return lastName;
        }

        public void setLastName(Collection<String> lastName) {
            this.lastName = lastName;
        }

        public Collection<String> getDisplayName() {
            return displayName;
        }

        public void setDisplayName(Collection<String> displayName) {
            this.displayName = displayName;
        }

        public Collection<String> getEmail() {
            return email;
        }

        public void setEmail(Collection<String> email) {
            this.email = email;
        }

        public Collection<String> getTenantId() {
            return tenantId;
        }

        public void setTenantId(Collection<String> tenantId) {
            this.tenantId = tenantId;
        }

    }

}
