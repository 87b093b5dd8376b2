/*
 * Builds a DesignLdapGroup from one LDAP entry's attributes. The current group mappings are read
 * from the shared configuration on every call. The tenant id is left to the configuration's group
 * tenant id provider.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapGroupProperties;

import java.util.Locale;

import javax.naming.directory.Attributes;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ldap.core.AttributesMapper;

/**
 * Default group mapping from LDAP attributes to a {@link DesignGroup}.
 *
 */
public class DesignGroupAttributesMapper implements AttributesMapper<DesignGroup> {

    protected DesignLdapConfiguration ldapConfiguration;

    public DesignGroupAttributesMapper(DesignLdapConfiguration ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }

    @Override
    public DesignGroup mapFromAttributes(Attributes attributes) {
        DesignLdapGroup group = new DesignLdapGroup();
        // Looked up per call rather than cached, so a setGroupProperties on the configuration
        // applies to the next entry mapped.
        DesignLdapGroupProperties.Mappings mappings = ldapConfiguration.getGroupProperties().getMappings();

        group.setId(DesignLdapUtils.getStringAttribute(mappings.determineId(), attributes));
        group.setKey(DesignLdapUtils.getStringAttribute(mappings.determineKey(), attributes));
        group.setName(DesignLdapUtils.getStringAttribute(mappings.getName(), attributes));
        group.setTenantId(ldapConfiguration.getGroupTenantIdProvider().determineTenantId(attributes));
        group.setType(DesignLdapUtils.getStringAttribute(mappings.getType(), attributes));

        // Only id and key are uppercased. Locale.ROOT keeps the result independent of the JVM
        // default locale, and null values stay null.
        if (ldapConfiguration.getGroupProperties().isConvertToUppercase()) {
            group.setId(StringUtils.upperCase(group.getId(), Locale.ROOT));
            group.setKey(StringUtils.upperCase(group.getKey(), Locale.ROOT));
        }

        return group;
    }

}
