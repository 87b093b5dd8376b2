/*
 * Creates LDAP-backed user and group queries that share one configuration. It answers which groups
 * a user belongs to by running a group member query and collecting the keys of the groups found.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignGroupQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapConfigurationApi;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignLdapIdentityQueryService implements DesignIdentityQueryService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final DesignLdapConfigurationApi ldapConfiguration;

    public DesignLdapIdentityQueryService(DesignLdapConfigurationApi ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }

    @Override
    public DesignUserQuery createUserQuery() {
        return new DesignLdapUserQuery(ldapConfiguration);
    }

    @Override
    public DesignGroupQuery createGroupQuery() {
        return new DesignLdapGroupQuery(ldapConfiguration);
    }

    @Override
    public Collection<String> findGroupsForUser(String userId) {
        // The member query has no limit or ordering. A user whose DN cannot be resolved yields an
        // empty list, because the group query short-circuits without searching. Group keys are
        // returned, not ids.
        List<DesignGroup> groups = createGroupQuery().member(userId).list();

        if (!groups.isEmpty()) {
            return groups.stream().map(DesignGroup::getKey).toList();
        } else {
            return List.of();
        }
    }
}
