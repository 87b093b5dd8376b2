/*
 * Resolves user ids to LDAP distinguished names with one directory search. getUserDns checks that
 * id attribute mappings exist. getEntryDns then ORs an equality test for every id against every
 * mapped attribute and requests only the configured distinguished-name attribute. The context
 * mapper turns each hit into a string.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.ldap.DesignDistinguishedNameProvider;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserProperties;

import java.util.Collection;
import java.util.Collections;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.LdapOperations;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;

/**
 * Default implementation of {@link DesignDistinguishedNameProvider} that searches for users in LDAP directory and returns their dns.
 */
public class DesignDistinguishedNameProviderImpl implements DesignDistinguishedNameProvider {

    protected LdapOperations ldapOperations;
    protected DesignLdapUserProperties userProperties;
    /**
     * Set to DesignStringDistinguishedNameContextMapper in the constructor; replacing it through
     * setDnContextMapper changes how every later search result becomes a string.
     */
    protected ContextMapper<String> dnContextMapper;

    public DesignDistinguishedNameProviderImpl(LdapOperations ldapOperations, DesignLdapUserProperties userProperties) {
        this.ldapOperations = ldapOperations;
        this.dnContextMapper = new DesignStringDistinguishedNameContextMapper();
        this.userProperties = userProperties;
    }

    @Override
    public Collection<String> getUserDns(Collection<String> userIds) {
        Collection<String> mappings = userProperties.getMappings().getId();
        // Without id mappings the filter would have no terms, so the call fails before any search.
        if (mappings == null || mappings.isEmpty()) {
            throw new FlowableIllegalArgumentException("Not possible to get distinguished names of users when no id mappings are provided.");
        }
        return getEntryDns(mappings, userIds, userProperties.getMappings().getDistinguishedName());
    }

    protected Collection<String> getEntryDns(Collection<String> attributeMappings, Collection<String> attributeValues, String dnMapping) {
        // No values means no directory call and an empty list.
        if (attributeValues.isEmpty()) {
            return Collections.emptyList();
        }
        OrFilter filter = new OrFilter();

        // Builds values × mappings terms: ids ["a","b"] with mappings ["uid","cn"] give
        // (|(uid=a)(cn=a)(uid=b)(cn=b)), so an entry matches when any mapped attribute equals any
        // requested id.
        for (String attributeValue : attributeValues) {
            for (String mapping : attributeMappings) {
                filter.or(new EqualsFilter(mapping, attributeValue));
            }
        }
        
        // Only the dnMapping attribute is requested from each matching entry.
        LdapQuery query = LdapQueryBuilder.query()
            .attributes(dnMapping)
            .filter(filter);
        // One result per matching entry, so the count can differ from the number of ids when an id
        // matches several entries or none.
        return ldapOperations.search(query, dnContextMapper);
    }

    /* Getters and Setters */

    public DesignLdapUserProperties getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(DesignLdapUserProperties userProperties) {
        this.userProperties = userProperties;
    }

    public LdapOperations getLdapOperations() {
        return ldapOperations;
    }

    public void setLdapOperations(LdapOperations ldapOperations) {
        this.ldapOperations = ldapOperations;
    }

    public ContextMapper<String> getDnContextMapper() {
        return dnContextMapper;
    }

    public void setDnContextMapper(ContextMapper<String> dnContextMapper) {
        this.dnContextMapper = dnContextMapper;
    }
}
