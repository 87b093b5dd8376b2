/*
 * Turns an LDAP user entry into Spring Security authorities. Groups come from the configured
 * groups provider and become group authorities, and every mapped user gets "access-modeler". A
 * non-blank tenant becomes a tenant authority, and admins get a fixed set of access authorities.
 * The configured mapping type decides whether admin status comes from attribute values or from
 * group membership, and an unknown type throws. A configured default role is added last, so after
 * a NamingException during mapping the user ends up with only that role.
 */
package com.jalvibex.design.security.spring.ldap;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapConfigurationApi;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.util.Assert;

public class DesignLdapAuthoritiesPopulator implements LdapAuthoritiesPopulator {

    public static final String ADMIN_PRIVILEGES_MAPPING_TYPE_GROUPS = "groups";
    public static final String ADMIN_PRIVILEGES_MAPPING_TYPE_ATTRIBUTES = "attributes";

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected DesignLdapConfigurationApi ldapConfiguration;

    /**
     * Null unless setDefaultRole is called; once set, it is added for every user, even when role
     * mapping fails.
     */
    protected GrantedAuthority defaultRole;

    public DesignLdapAuthoritiesPopulator(DesignLdapConfigurationApi ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }

    public Collection<? extends GrantedAuthority> getGrantedAuthorities(DirContextOperations userData, String username) {

        String userDn = userData.getNameInNamespace();
        if (logger.isDebugEnabled()) {
            logger.debug("Getting authorities for user %s".formatted(userDn));
        }

        // getUserRoles always returns a mutable set, so the default role can be added here.
        Set<GrantedAuthority> roles = getUserRoles(userData);

        if (defaultRole != null) {
            roles.add(defaultRole);
        }

        // The set keeps each authority once; list order follows the hash set and is not fixed.
        return new ArrayList<>(roles);
    }

    public void setDefaultRole(String defaultRole) {
        Assert.notNull(defaultRole, "The defaultRole property cannot be set to null");
        this.defaultRole = new SimpleGrantedAuthority(defaultRole);
    }

    protected Set<GrantedAuthority> getUserRoles(DirContextOperations user) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Extracting user roles from user: {}", user);
            }

            Set<GrantedAuthority> additionalRoles = new HashSet<>();
            DesignUser designUser = ldapConfiguration.getUserAttributesMapper().mapFromAttributes(user.getAttributes());

            Collection<DesignGroup> userGroups = ldapConfiguration.getUserGroupsProvider()
                    .determineUserGroups(user.getNameInNamespace(), user.getAttributes());
            // Keys are collected separately for the group-based admin check.
            Collection<String> groupKeys = new HashSet<>();
            for (DesignGroup group : userGroups) {
                // A group key "sales" becomes the authority "GROUP_sales".
                additionalRoles.add(DesignSecurityUtils.createGroupAuthority(group.getKey()));
                groupKeys.add(group.getKey());
            }

            // Granted to every user whose attributes and groups were mapped, whatever their
            // groups.
            additionalRoles.add(new SimpleGrantedAuthority("access-modeler"));

            String tenantId = designUser.getTenantId();
            // A blank tenant adds nothing, so tenant extraction later falls back to "default".
            if (StringUtils.isNotBlank(tenantId)) {
                additionalRoles.add(DesignSecurityUtils.createTenantAuthority(tenantId));
            }

            // A FlowableException from the admin check is not caught here and aborts the whole
            // authority lookup.
            if (isAdminUser(user.getAttributes(), groupKeys)) {
                // "access-admin" is one of the names the authority-based scope treats as admin
                // rights when no prefix is set.
                additionalRoles.add(new SimpleGrantedAuthority("access-admin"));
                additionalRoles.add(new SimpleGrantedAuthority("access-rest-api"));
                additionalRoles.add(new SimpleGrantedAuthority("access-formComponentDeveloper"));
                additionalRoles.add(new SimpleGrantedAuthority("access-userManagement"));
                additionalRoles.add(new SimpleGrantedAuthority("access-tagManagement"));
                additionalRoles.add(new SimpleGrantedAuthority("access-paletteManagement"));
                additionalRoles.add(new SimpleGrantedAuthority("access-pluginManagement"));
                additionalRoles.add(new SimpleGrantedAuthority("access-workspaceCreate"));
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Granted authorities from user: %s".formatted(additionalRoles));
            }

            return additionalRoles;
        } catch (NamingException e) {
            logger.error("Failed to map user attributes for user {}. Ignoring user specific roles", user.getNameInNamespace(), e);
            // mutable, so that the default role can still be added by the caller
            return new HashSet<>();
        }
    }

    protected boolean isAdminUser(Attributes attributes, Collection<String> groupKeyValues) {
        // The type must be exactly "attributes" or "groups"; null or any other value throws.
        String mappingType = ldapConfiguration.getUserProperties().getMappings().getAdminPrivilegesMappingType();
        if (ADMIN_PRIVILEGES_MAPPING_TYPE_ATTRIBUTES.equals(mappingType)) {
            return isAdminByAttributesMapping(attributes);
        } else if (ADMIN_PRIVILEGES_MAPPING_TYPE_GROUPS.equals(mappingType)) {
            return isAdminByGroupsMapping(groupKeyValues);
        } else {
            throw new FlowableException("admin-privileges-mapping-type " + mappingType + " is unknown");
        }
    }

    /**
     * Only the first value of each listed attribute is compared. For example, with admin attribute
     * "role" and values ["admin"], an entry whose first role value is "admin" is an admin.
     */
    protected boolean isAdminByAttributesMapping(Attributes attributes) {
        Collection<String> adminAttributes = ldapConfiguration.getUserProperties().getMappings().getAdminAttributes();
        Collection<String> adminAttributesValues = ldapConfiguration.getUserProperties().getMappings().getAdminAttributeValues();

        // If either list is not configured, no user is an admin by attributes.
        if (adminAttributes != null && adminAttributesValues != null) {
            for (String adminAttribute : adminAttributes) {
                Attribute attribute = attributes.get(adminAttribute);

                try {
                    if (attribute != null && adminAttributesValues.contains(attribute.get())) {
                        return true;
                    }
                } catch (NamingException e) {
                    throw new FlowableException("Error while checking ldap user privileges", e);
                }
            }
        }

        return false;
    }

    protected boolean isAdminByGroupsMapping(Collection<String> groupKeyValue) {
        Collection<String> adminGroups = ldapConfiguration.getUserProperties().getMappings().getAdminGroups();
        if (adminGroups != null) {
            // True if any of the user's group keys is an admin group; admin groups [admins] and
            // user groups [admins, sales] give true.
            return !Collections.disjoint(adminGroups, groupKeyValue);
        }
        return false;
    }
}
