/*
 * Holds the settings for reading users through Microsoft Graph. Query covers the base group,
 * default filter, selected fields, search switch and result limit, and Mappings links user fields
 * and tenant ids to attribute names. Both nested objects are created eagerly, and their setters
 * replace them whole. Most mappings have defaults, so a fresh instance already names an attribute
 * for id, first name, last name, display name and e-mail.
 */
package com.jalvibex.design.engine.api.idm.microsoft.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DesignGraphUserProperties {

    
    protected Query query = new Query();
    
    protected Mappings mappings = new Mappings();
    
    public Query getQuery() {
        return query;
    }
    
    /**
     * Replaces the whole Query, so values set on the previous instance are lost.
     */
    public void setQuery(Query query) {
        this.query = query;
    }
    
    

    public Mappings getMappings() {
        return mappings;
    }

    public void setMappings(Mappings mappings) {
        this.mappings = mappings;
    }


    public static class Query {
        /**
         * Null until set, like defaultFilter and selects below.
         */
        protected String baseGroup;
        protected String defaultFilter;
        protected Collection<String> selects;
        /**
         * Starts as true.
         */
        protected boolean useSearch = true;
        /**
         * Defaults to -1; the setter stores any int without validation.
         */
        protected int complexMaxResultsLimit = -1;
        

        public String getBaseGroup() {
            return baseGroup;
        }
        
        public void setBaseGroup(String baseGroup) {
            this.baseGroup = baseGroup;
        }
        
        public String getDefaultFilter() {
            return defaultFilter;
        }

        public void setDefaultFilter(String defaultFilter) {
            this.defaultFilter = defaultFilter;
        }

        public Collection<String> getSelects() {
            return selects;
        }

        public void setSelects(Collection<String> selects) {
            this.selects = selects;
        }

        public boolean isUseSearch() {
            return useSearch;
        }

        public void setUseSearch(boolean useSearch) {
            this.useSearch = useSearch;
        }

        public int getComplexMaxResultsLimit() {
            return complexMaxResultsLimit;
        }

        public void setComplexMaxResultsLimit(int complexMaxResultsLimit) {
            this.complexMaxResultsLimit = complexMaxResultsLimit;
        }
    }

    public static class Mappings {
        protected String defaultTenantId;
        /**
         * Mutable and initially empty; the getter returns this same map, so entries can be added
         * in place.
         */
        protected Map<String, String> valueTenantId = new HashMap<>();
        /**
         * A single attribute name rather than a collection like the other mappings; it defaults to
         * "userPrincipalName".
         */
        protected String id = "userPrincipalName";
        /**
         * This and the next three defaults are immutable singletons. Adding to a returned
         * collection throws UnsupportedOperationException until a setter installs another
         * collection.
         */
        protected Collection<String> firstName = Collections.singleton("givenName");
        protected Collection<String> lastName = Collections.singleton("surname");
        protected Collection<String> displayName = Collections.singleton("displayName");
        protected Collection<String> email = Collections.singleton("mail");
        /**
         * Starts as null, as does defaultTenantId.
         */
        protected Collection<String> tenantId;

        public String getDefaultTenantId() {
            return defaultTenantId;
        }

        public void setDefaultTenantId(String defaultTenantId) {
            this.defaultTenantId = defaultTenantId;
        }

        public Map<String, String> getValueTenantId() {
            return valueTenantId;
        }

        public void setValueTenantId(Map<String, String> valueTenantId) {
            this.valueTenantId = valueTenantId;
        }

        public String getId() {
            return id;
        }

        /**
         * Takes one attribute name; passing null clears the default.
         */
        public void setId(String id) {
            this.id = id;
        }

        public Collection<String> getFirstName() {
            return firstName;
        }

        /**
         * Setters store the caller's collection itself rather than a copy, so later changes the
         * caller makes to it are seen here.
         */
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
