/*
 * Finds the groups an LDAP user belongs to by running a DesignLdapGroupQuery built from the shared
 * configuration. A non-empty distinguished name is used directly as the membership criterion;
 * otherwise the user id is read from the attributes through the configured id mappings and used
 * instead.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserGroupsProvider;

import java.util.Collections;
import java.util.List;

import javax.naming.directory.Attributes;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link DesignLdapUserGroupsProvider} implementation
 * which determines the user groups using a {@link DesignLdapGroupQuery}
 *
 */
public class DesignDefaultLdapUserGroupsProvider implements DesignLdapUserGroupsProvider {

    /**
     * Only the reference is stored, and user properties are fetched from it on each call, so later
     * configuration setter changes reach the next lookup.
     */
    protected DesignLdapConfiguration ldapConfiguration;
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public DesignDefaultLdapUserGroupsProvider(DesignLdapConfiguration ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }

    @Override
    public List<DesignGroup> determineUserGroups(String userDn, Attributes userAttributes) {
        // Both null and "" take the id-based path.
        if (StringUtils.isEmpty(userDn)) {

            // With neither a DN nor attributes there is nothing to identify the user, so no query
            // runs.
            if (userAttributes == null) {
                return Collections.emptyList();
            }

            String userId = DesignLdapUtils.getStringAttribute(ldapConfiguration.getUserProperties().getMappings().getId(), userAttributes);
            logger.debug("user distinguished name was empty. Determining user groups for user id {}", userId);
            if (StringUtils.isEmpty(userId)) {
                return Collections.emptyList();
            }
            return new DesignLdapGroupQuery(ldapConfiguration)
                .member(userId)
                .list();
        } else {
            logger.debug("Determining user groups for {}", userDn);
            return new DesignLdapGroupQuery(ldapConfiguration)
                .memberDn(userDn)
                .list();
        }
    }
}
