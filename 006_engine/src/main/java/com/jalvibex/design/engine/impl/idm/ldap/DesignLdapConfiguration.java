/*
 * Holds the LDAP settings and the components built from them, and keeps the two in step. The
 * constructor creates default tenant id providers and a distinguished-name provider, which store
 * the properties and LdapOperations directly. It also creates attribute mappers and a user groups
 * provider, which receive this configuration instead. The property and LdapOperations setters push
 * new values into those default components, so settings should be changed through this
 * configuration rather than on the components.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.ldap.DesignDistinguishedNameProvider;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapConfigurationApi;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapGroupProperties;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapGroupTenantIdProvider;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserGroupsProvider;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserProperties;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserTenantIdProvider;

import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapOperations;

/**
 * Configuration of the Design LDAP module.
 * The configuration holds the {@link #setUserProperties(DesignLdapUserProperties) user properties}, {@link #setGroupProperties(DesignLdapGroupProperties) group properties},
 * {@link #setLdapOperations(LdapOperations) LDAP operations} and {@link #setDistinguishedNameProvider(DesignDistinguishedNameProvider) dns provider}.
 * Setting {@link #userProperties}, {@link #groupProperties} or {@link #ldapOperations} will automatically update their corresponding {@link #distinguishedNameProvider} properties
 * and update the {@link #userTenantIdProvider} and {@link #groupTenantIdProvider} with the provided user and group properties.
 *
 */
public class DesignLdapConfiguration implements DesignLdapConfigurationApi {

    protected LdapOperations ldapOperations;
    protected DesignLdapUserProperties userProperties;
    protected DesignLdapGroupProperties groupProperties;
    protected DesignDistinguishedNameProvider distinguishedNameProvider;
    protected AttributesMapper<DesignUser> userAttributesMapper;
    protected DesignLdapUserTenantIdProvider userTenantIdProvider;
    protected DesignLdapGroupTenantIdProvider groupTenantIdProvider;
    protected AttributesMapper<DesignGroup> groupAttributeMapper;
    protected DesignLdapUserGroupsProvider userGroupsProvider;

    /**
     * The same properties objects are handed to the default providers below, so changing a
     * properties object in place is seen by all of them without any setter call.
     */
    public DesignLdapConfiguration(LdapOperations ldapOperations, DesignLdapUserProperties userProperties, DesignLdapGroupProperties groupProperties) {
        this.ldapOperations = ldapOperations;
        this.userProperties = userProperties;
        this.groupProperties = groupProperties;

        userTenantIdProvider = new DesignDefaultLdapUserTenantIdProvider(userProperties);
        groupTenantIdProvider = new DesignDefaultLdapGroupTenantIdProvider(groupProperties);

        distinguishedNameProvider = new DesignDistinguishedNameProviderImpl(ldapOperations, userProperties);
        // These receive this configuration rather than its values. The group mapper and user
        // groups provider shown only store the reference while being constructed.
        userAttributesMapper = new DesignUserAttributesMapper(this);
        groupAttributeMapper = new DesignGroupAttributesMapper(this);

        userGroupsProvider = new DesignDefaultLdapUserGroupsProvider(this);
    }

    /* Getters and Setters */

    @Override
    public LdapOperations getLdapOperations() {
        return ldapOperations;
    }

    public void setLdapOperations(LdapOperations ldapOperations) {
        this.ldapOperations = ldapOperations;
        // Only the default DN provider is updated; a provider installed through
        // setDistinguishedNameProvider keeps its own operations. The tenant id providers hold no
        // LdapOperations.
        if (distinguishedNameProvider instanceof DesignDistinguishedNameProviderImpl) {
            ((DesignDistinguishedNameProviderImpl) distinguishedNameProvider).setLdapOperations(ldapOperations);
        }
    }

    @Override
    public DesignLdapUserProperties getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(DesignLdapUserProperties userProperties) {
        this.userProperties = userProperties;
        // The DN provider and the user tenant id provider each keep their own reference to the
        // user properties, so both must be refreshed. The instanceof checks skip custom
        // implementations, which keep the old properties.
        if (distinguishedNameProvider instanceof DesignDistinguishedNameProviderImpl) {
            ((DesignDistinguishedNameProviderImpl) distinguishedNameProvider).setUserProperties(userProperties);
        }
        if (userTenantIdProvider instanceof DesignDefaultLdapUserTenantIdProvider) {
            ((DesignDefaultLdapUserTenantIdProvider) userTenantIdProvider).setProperties(userProperties);
        }
    }

    @Override
    public DesignLdapGroupProperties getGroupProperties() {
        return groupProperties;
    }

    public void setGroupProperties(DesignLdapGroupProperties groupProperties) {
        this.groupProperties = groupProperties;
        // The DN provider reads only user properties, so just the group tenant id provider needs
        // the new value. The group attributes mapper reads group properties through this
        // configuration.
        if (groupTenantIdProvider instanceof DesignDefaultLdapGroupTenantIdProvider) {
            ((DesignDefaultLdapGroupTenantIdProvider) groupTenantIdProvider).setGroupProperties(groupProperties);
        }
    }

    @Override
    public DesignLdapUserTenantIdProvider getUserTenantIdProvider() {
        return userTenantIdProvider;
    }

    /**
     * A provider that is not a DesignDefaultLdapUserTenantIdProvider will not receive later
     * setUserProperties updates.
     */
    public void setUserTenantIdProvider(DesignLdapUserTenantIdProvider userTenantIdProvider) {
        this.userTenantIdProvider = userTenantIdProvider;
    }

    @Override
    public DesignLdapGroupTenantIdProvider getGroupTenantIdProvider() {
        return groupTenantIdProvider;
    }

    @Override
    public DesignDistinguishedNameProvider getDistinguishedNameProvider() {
        return distinguishedNameProvider;
    }

    public void setDistinguishedNameProvider(DesignDistinguishedNameProvider distinguishedNameProvider) {
        // A replacement that is not a DesignDistinguishedNameProviderImpl is no longer updated by
        // setLdapOperations or setUserProperties.
        this.distinguishedNameProvider = distinguishedNameProvider;
    }

    @Override
    public AttributesMapper<DesignUser> getUserAttributesMapper() {
        return userAttributesMapper;
    }

    public void setUserAttributesMapper(AttributesMapper<DesignUser> userAttributesMapper) {
        this.userAttributesMapper = userAttributesMapper;
    }

    @Override
    public AttributesMapper<DesignGroup> getGroupAttributeMapper() {
        return groupAttributeMapper;
    }

    public void setGroupAttributeMapper(AttributesMapper<DesignGroup> groupAttributeMapper) {
        this.groupAttributeMapper = groupAttributeMapper;
    }

    public DesignLdapUserGroupsProvider getUserGroupsProvider() {
        return userGroupsProvider;
    }

    public void setUserGroupsProvider(DesignLdapUserGroupsProvider userGroupsProvider) {
        // The default provider built in the constructor reads user properties through this
        // configuration, so it needs no sync when properties change.
        this.userGroupsProvider = userGroupsProvider;
    }
}
