/*
 * Gathers what an LDAP identity lookup needs behind one interface: the LdapOperations that run
 * queries, the user and group property objects, tenant id providers for users and groups, a
 * distinguished name provider, attribute mappers that build DesignUser and DesignGroup from
 * directory attributes, and a provider of a user's groups.
 */
package com.jalvibex.design.engine.api.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignUser;

import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapOperations;

public interface DesignLdapConfigurationApi {
    
    LdapOperations getLdapOperations();

    DesignLdapUserProperties getUserProperties();

    DesignLdapGroupProperties getGroupProperties();

    DesignLdapUserTenantIdProvider getUserTenantIdProvider();

    DesignLdapGroupTenantIdProvider getGroupTenantIdProvider();

    DesignDistinguishedNameProvider getDistinguishedNameProvider();

    AttributesMapper<DesignUser> getUserAttributesMapper();

    AttributesMapper<DesignGroup> getGroupAttributeMapper();

    DesignLdapUserGroupsProvider getUserGroupsProvider();
    
}
