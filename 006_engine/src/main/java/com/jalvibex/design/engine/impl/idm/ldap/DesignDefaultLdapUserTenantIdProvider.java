package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserProperties;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserTenantIdProvider;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.naming.directory.Attributes;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.OrFilter;

/**
 * Default {@link DesignLdapUserTenantIdProvider} implementation.
 * 
 * If {@link DesignLdapUserProperties.Mappings#getTenantId()} is not empty, then the value of one of the tenant id attributes will be used as the tenant id.
 * The tenant id will be looked up at {@link DesignLdapUserProperties.Mappings#getValueTenantId()} or the attribute value will be used as the tenant id if there is no such mapping.
 *
 * If {@link DesignLdapUserProperties.Mappings#getTenantId()} is empty or none of the attributes match, then {@link DesignLdapUserProperties.Mappings#getDefaultTenantId()} will be used as the tenant id.
 */
public class DesignDefaultLdapUserTenantIdProvider implements DesignLdapUserTenantIdProvider {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected DesignLdapUserProperties properties;

    public DesignDefaultLdapUserTenantIdProvider(DesignLdapUserProperties properties) {
        this.properties = properties;
    }

    /**
     * Resolves the user tenant id in the same way as for groups: a mapped or raw attribute value
     * first, then the configured default.
     */
    @Override
    public String determineTenantId(Attributes attributes) {
        Collection<String> tenantIdAttributes = properties.getMappings().getTenantId();
        logger.debug("Determining tenant id using {} attributes", tenantIdAttributes);

        String tenantId = DesignLdapUtils.getStringAttribute(tenantIdAttributes, attributes);
        if (StringUtils.isNotEmpty(tenantId)) {
            // A value mapping is optional per value. For example, raw "x" with an entry "x"->"t1"
            // gives "t1", and raw "y" with no entry stays "y".
            return properties.getMappings().getValueTenantId().getOrDefault(tenantId, tenantId);
        }

        logger.debug("No value found for tenant id {} attributes, returning default tenant id", tenantIdAttributes);
        // The default is returned whenever no configured attribute produced a non-empty value.
        return properties.getMappings().getDefaultTenantId();
    }

    @Override
    public Optional<Filter> createTenantIdFilter(String queryTenantId) {
        DesignLdapUserProperties.Mappings userMappings = properties.getMappings();
        Map<String, String> valueTenantIdMap = userMappings.getValueTenantId();
        Collection<String> tenantIdMappings = userMappings.getTenantId();

        // Without tenant id attributes no filter is returned, so user queries are not limited by
        // tenant.
        if (tenantIdMappings == null || tenantIdMappings.isEmpty()) {
            return Optional.empty();
        }

        OrFilter tenantIdFilter = new OrFilter();
        boolean foundMapping = false;

        // Every raw value mapped to queryTenantId adds its own set of attribute equalities to the
        // OR.
        for (Map.Entry<String, String> entry : valueTenantIdMap.entrySet()) {
            if (Objects.equals(queryTenantId, entry.getValue())) {
                foundMapping = true;
                tenantIdFilter.or(createFilter(tenantIdMappings, entry.getKey()));
            }
        }

        // The query value is matched as a raw value only when no mapping points to it.
        if (!foundMapping) {
            tenantIdFilter.or(createFilter(tenantIdMappings, queryTenantId));
        }

        return Optional.of(tenantIdFilter);

    }

    /**
     * Builds an OR of one EqualsFilter per attribute name, all with the same value.
     */
    protected OrFilter createFilter(Collection<String> tenantIdMappings, String tenantId) {
        OrFilter orFilter = new OrFilter();
        for (String attributeName : tenantIdMappings) {
            orFilter.or(new EqualsFilter(attributeName, tenantId));
        }
        return orFilter;
    }

    public void setProperties(DesignLdapUserProperties properties) {
        this.properties = properties;
    }
}
