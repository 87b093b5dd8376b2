/*
 * Converts the attributes of one LDAP search result into a DesignLdapUser. Each field reads its
 * configured attribute names through DesignLdapUtils, and the configured tenant id provider
 * derives the tenant id. DesignLdapUserQuery uses a mapper like this for each entry of a list
 * search.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserProperties;

import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

public class DesignUserAttributesMapper implements AttributesMapper<DesignUser> {
    
    protected DesignLdapConfiguration ldapConfiguration;
    
    public DesignUserAttributesMapper(DesignLdapConfiguration ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }
    
    @Override
    public DesignUser mapFromAttributes(Attributes attributes) {
        DesignLdapUser user = new DesignLdapUser();
        
        // Mappings are fetched from the configuration for every entry, so configuration changes
        // apply to the next mapped result.
        DesignLdapUserProperties.Mappings mappings = ldapConfiguration.getUserProperties().getMappings();
        // Any field whose configured attributes are all absent or empty is set to null.
        user.setId(DesignLdapUtils.getStringAttribute(mappings.getId(), attributes));
        user.setFirstName(DesignLdapUtils.getStringAttribute(mappings.getFirstName(), attributes));
        user.setLastName(DesignLdapUtils.getStringAttribute(mappings.getLastName(), attributes));
        // Display name and tenant id go through protected methods, so a subclass can change how
        // they are derived.
        user.setDisplayName(getDisplayName(attributes));
        user.setEmail(DesignLdapUtils.getStringAttribute(mappings.getEmail(), attributes));
        user.setTenantId(getTenantId(attributes));
        return user;
    }
    
    protected String getDisplayName(Attributes attributes) {
        return DesignLdapUtils.getStringAttribute(ldapConfiguration.getUserProperties().getMappings().getDisplayName(), attributes);
    }
    
    protected String getTenantId(Attributes attributes) {
        // The tenant id is decided entirely by the configured provider from the raw attributes.
        return ldapConfiguration.getUserTenantIdProvider().determineTenantId(attributes);
    }
}
