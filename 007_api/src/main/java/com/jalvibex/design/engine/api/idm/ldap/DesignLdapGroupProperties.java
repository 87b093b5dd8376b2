/*
 * Holds the settings for reading groups from LDAP as a plain mutable bean. Query says where to
 * search and with what default filter, and Mappings says which attribute names feed each group
 * field and tenant id. It also carries sort settings and an upper-casing flag. Nested objects are
 * created eagerly, so the getters return non-null values until a setter replaces them with null.
 * In Mappings, key and id stand in for each other when one of them is left unset.
 */
package com.jalvibex.design.engine.api.idm.ldap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DesignLdapGroupProperties {

    /**
     * Starts as a fresh DesignSortProperties, whose mode defaults to DISABLED.
     */
    protected DesignSortProperties sort = new DesignSortProperties();
    
    public DesignSortProperties getSort() {
        return sort;
    }
    
    public void setSort(DesignSortProperties sort) {
        this.sort = sort;
    }
    
    protected Query query = new Query();

    protected Mappings mappings = new Mappings();

    protected boolean convertToUppercase;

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

    public boolean isConvertToUppercase() {
        return convertToUppercase;
    }

    public void setConvertToUppercase(boolean convertToUppercase) {
        this.convertToUppercase = convertToUppercase;
    }

    public static class Query {
        /**
         * Defaults to an empty string rather than null, so callers can use the base without a null
         * check; defaultFilter below starts as null.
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
         * Starts empty and mutable; the getter hands back this same map, so entries can be added
         * in place.
         */
        protected Map<String, String> valueTenantId = new HashMap<>();
        /**
         * Attribute name that defaults to "member".
         */
        protected String member = "member";
        protected Collection<String> id;
        /**
         * Defaults to the single attribute "cn". Collections.singleton is immutable, so adding to
         * what getKey returns throws UnsupportedOperationException until setKey installs a mutable
         * collection.
         */
        protected Collection<String> key = Collections.singleton("cn");
        protected Collection<String> tenantId;
        protected Collection<String> name;
        protected Collection<String> type;
        protected String distinguishedName = "distinguishedName";

        public String getDistinguishedName() {
            return distinguishedName;
        }
        public void setDistinguishedName(String distinguishedName) {
            this.distinguishedName = distinguishedName;
        }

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

        public String getMember() {
            return member;
        }

        public void setMember(String member) {
            this.member = member;
        }

        public Collection<String> getId() {
            return id;
        }

        public void setId(Collection<String> id) {
            this.id = id;
        }

        public Collection<String> getKey() {
            return key;
        }
        
        /**
         * Returns key unless it is null or empty, and otherwise falls back to id. Example: after
         * setKey(empty list) with id = ["uid"], the result is ["uid"]; if id is also null, the
         * result is null.
         */
        public Collection<String> determineKey() {
            if (key != null && !key.isEmpty()) {
                return key;
            } 
            return id;
        }

        public void setKey(Collection<String> key) {
            this.key = key;
        }

        public Collection<String> getTenantId() {
            return tenantId;
        }

        public void setTenantId(Collection<String> tenantId) {
            this.tenantId = tenantId;
        }
        
        /**
         * Mirror of determineKey that prefers id. With the defaults (id null, key ["cn"]), both
         * this method and determineKey return ["cn"].
         */
        public Collection<String> determineId() {
            if (id != null && !id.isEmpty()) {
                return id;
            } 
            return key;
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

    }

}
