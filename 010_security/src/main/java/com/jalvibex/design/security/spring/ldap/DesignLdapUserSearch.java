/*
 * Looks up a single LDAP entry for a login name. It joins the optional configured default filter
 * with AND to an OR of equality tests, one per configured id attribute. The search runs under the
 * configured base. No match becomes UsernameNotFoundException, and more than one match is rethrown
 * unchanged.
 */
package com.jalvibex.design.security.spring.ldap;

import com.jalvibex.design.engine.api.idm.ldap.DesignLdapConfigurationApi;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserProperties;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.search.LdapUserSearch;

public class DesignLdapUserSearch implements LdapUserSearch {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected DesignLdapConfigurationApi ldapConfiguration;

    public DesignLdapUserSearch(DesignLdapConfigurationApi ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }

    @Override
    public DirContextOperations searchForUser(String username) throws UsernameNotFoundException {
        DesignLdapUserProperties userProperties = ldapConfiguration.getUserProperties();
        AndFilter filter = new AndFilter();

        String defaultFilter = userProperties.getQuery().getDefaultFilter();
        if (StringUtils.isNotBlank(defaultFilter)) {
            // The configured filter text goes in as written, unlike the username, which
            // EqualsFilter escapes.
            filter.and(new HardcodedFilter(defaultFilter));
        }

        Collection<String> mappings = userProperties.getMappings().getId();

        OrFilter idFilter = new OrFilter();
        for (String mapping: mappings) {
            // With id attributes uid and mail and username "user1", this gives uid=user1 OR
            // mail=user1.
            idFilter.or(new EqualsFilter(mapping, username));
        }

        filter.and(idFilter);

        String base = userProperties.getQuery().getBase();

        if (logger.isDebugEnabled()) {
            logger.debug("Searching for user '{}', with filter {}, in base {}. ", username, filter, base);
        }

        LdapQuery query = LdapQueryBuilder.query().base(base).filter(filter);

        try {
            return ldapConfiguration.getLdapOperations().searchForContext(query);
        } catch (IncorrectResultSizeDataAccessException notFound) {
            // searchForContext expects exactly one result; zero becomes not-found, so Spring
            // Security treats it as an unknown username.
            if (notFound.getActualSize() == 0) {
                throw new UsernameNotFoundException("User " + username + " not found in directory.");
            }
            throw notFound;
        }
    }
}
