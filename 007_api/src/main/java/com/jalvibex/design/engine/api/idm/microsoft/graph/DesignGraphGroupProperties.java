/*
 * Holds the settings for reading groups through Microsoft Graph as a plain mutable bean. Query
 * covers the default filter, the selected fields, the group key mapping type with its value map, a
 * result limit and a search switch. Mappings links group fields and tenant ids to attribute names,
 * and there is also an upper-casing flag. Nested objects are created eagerly. In Mappings, id and
 * key stand in for each other when one of them is unset.
 */
package com.jalvibex.design.engine.api.idm.microsoft.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DesignGraphGroupProperties {

    /**
     * Defaults to false.
     */
    protected boolean convertToUppercase;
    
    protected Query query = new Query();
    
    protected Mappings mappings = new Mappings();
    
    public boolean isConvertToUppercase() {
        return convertToUppercase;
    }
    
    public void setConvertToUppercase(boolean convertToUppercase) {
        this.convertToUppercase = convertToUppercase;
    }
    
    public Query getQuery() {
        return query;
    }
    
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
         * Null until set, as is selects below.
         */
        protected String defaultFilter;
        protected Collection<String> selects;
        /**
         * Free-form string that defaults to "static"; setGroupKeyMappingType stores any value
         * without checking it.
         */
        protected String groupKeyMappingType = "static";
        /**
         * Mutable and initially empty; the getter returns this same map, so entries can be added
         * in place.
         */
        protected Map<String, String> valueGroup = new HashMap<>();
        /**
         * Defaults to -1; the setter accepts any int, negative values included, without
         * validation.
         */
        protected int complexMaxResultsLimit = -1;
        /**
         * Starts as true.
         */
        protected boolean useSearch = true;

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

        public String getGroupKeyMappingType() {
            return groupKeyMappingType;
        }

        public void setGroupKeyMappingType(String groupKeyMappingType) {
            this.groupKeyMappingType = groupKeyMappingType;
        }

        public Map<String, String> getValueGroup() {
            return valueGroup;
        }

        public void setValueGroup(Map<String, String> valueGroup) {
            this.valueGroup = valueGroup;
        }

        public int getComplexMaxResultsLimit() {
            return complexMaxResultsLimit;
        }

        public void setComplexMaxResultsLimit(int complexMaxResultsLimit) {
            this.complexMaxResultsLimit = complexMaxResultsLimit;
        }

        public boolean isUseSearch() {
            return useSearch;
        }

        public void setUseSearch(boolean useSearch) {
            this.useSearch = useSearch;
        }

    }

    public static class Mappings {
        protected String defaultTenantId;
        protected Map<String, String> valueTenantId = new HashMap<>();
        /**
         * Has no accessor of its own; it is read through determineId and determineKey.
         */
        protected Collection<String> id;
        /**
         * Unlike in the LDAP group mappings, key has no default and starts as null.
         */
        protected Collection<String> key;
        /**
         * Immutable singleton of "displayName"; adding to what getName returns throws
         * UnsupportedOperationException until setName installs another collection.
         */
        protected Collection<String> name = Collections.singleton("displayName");
        protected Collection<String> type;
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

        public Collection<String> getKey() {
            return key;
        }

        public void setKey(Collection<String> key) {
            this.key = key;
        }

        public Collection<String> getName() {
            return name;
        }

        public void setName(Collection<String> name) {
            this.name = name;
        }

        public Collection<String> getType() {
            return type;
        }

        public void setType(Collection<String> type) {
            this.type = type;
        }

        public Collection<String> getTenantId() {
            return tenantId;
        }

        public void setTenantId(Collection<String> tenantId) {
            this.tenantId = tenantId;
        }

        /**
         * Returns id unless it is null or empty, and otherwise returns key. Example: with id unset
         * and setKey(["name"]), the result is ["name"].
         */
        public Collection<String> determineId() {
            if (id != null && !id.isEmpty()) {
                return id;
            }
            return key;
        }

        /**
         * Prefers key and falls back to id. With key and id both left at their null defaults, both
         * this method and determineId return null, so callers must handle a null result.
         */
        public Collection<String> determineKey() {
            if (key != null && !key.isEmpty()) {
                return key;
            }
            return id;
        }

    }
}
