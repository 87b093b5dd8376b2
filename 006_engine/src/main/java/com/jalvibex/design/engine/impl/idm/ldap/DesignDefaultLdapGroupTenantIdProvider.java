package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.ldap.DesignLdapGroupProperties;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapGroupTenantIdProvider;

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
 * Default {@link DesignLdapGroupTenantIdProvider} implementation.
 * 
 * If {@link DesignLdapGroupProperties.Mappings#getTenantId()} is not empty, then the value of one of the tenant id attributes will be used as the tenant id.
 * The tenant id will be looked up at {@link DesignLdapGroupProperties.Mappings#getValueTenantId()} or the attribute value will be used as the tenant id if there is no such mapping.
 *
 * If {@link DesignLdapGroupProperties.Mappings#getTenantId()} is empty or none of the attributes match, then {@link DesignLdapGroupProperties.Mappings#getDefaultTenantId()} will be used as the tenant id.
 */
public class DesignDefaultLdapGroupTenantIdProvider implements DesignLdapGroupTenantIdProvider {

    /**
     * The group tenant id is taken from one of the configured tenant id attributes, translated
     * through the value mapping when an entry exists. Without a value, the configured default
     * tenant id is used.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected DesignLdapGroupProperties properties;

    public DesignDefaultLdapGroupTenantIdProvider(DesignLdapGroupProperties userProperties) {
        this.properties = userProperties;
    }

    @Override
    public String determineTenantId(Attributes attributes) {
        Collection<String> tenantIdAttributes = properties.getMappings().getTenantId();
        logger.debug("Determining tenant id using {} attributes", tenantIdAttributes);

        String tenantId = DesignLdapUtils.getStringAttribute(tenantIdAttributes, attributes);
        if (StringUtils.isNotEmpty(tenantId)) {
            // A raw attribute value with no mapping entry is used unchanged as the tenant id. For
            // example, raw "acme" with no entry yields "acme".
            return properties.getMappings().getValueTenantId().getOrDefault(tenantId, tenantId);
        }

        logger.debug("No value found for tenant id {} attributes, returning default tenant id", tenantIdAttributes);
        // This is also reached when none of the configured attributes yields a non-empty value.
        return properties.getMappings().getDefaultTenantId();
    }

    @Override
    public Optional<Filter> createTenantIdFilter(String queryTenantId) {
        DesignLdapGroupProperties.Mappings groupMappings = properties.getMappings();
        Map<String, String> valueTenantIdMap = groupMappings.getValueTenantId();
        Collection<String> tenantIdMappings = groupMappings.getTenantId();

        // With no tenant id attributes there is nothing to filter on, so groups are not restricted
        // by queryTenantId.
        if (tenantIdMappings == null || tenantIdMappings.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("DesignLdapUserTenantIdProvider: {} found no filter. Tenant id filter will not be applied.", queryTenantId);
            }
            return Optional.empty();
        }

        OrFilter tenantIdFilter = new OrFilter();
        boolean foundMapping = false;

        // This is a reverse lookup. Several raw values may map to one tenant, and each contributes
        // a branch. With {"a"->"t1","b"->"t1"}, querying "t1" matches groups whose attribute is
        // "a" or "b".
        for (Map.Entry<String, String> entry : valueTenantIdMap.entrySet()) {
            if (Objects.equals(queryTenantId, entry.getValue())) {
                foundMapping = true;
                tenantIdFilter.or(createFilter(tenantIdMappings, entry.getKey()));
            }
        }

        // When no mapping targets the queried tenant, the query value itself is compared with the
        // raw attribute values.
        if (!foundMapping) {
            tenantIdFilter.or(createFilter(tenantIdMappings, queryTenantId));
        }

        return Optional.of(tenantIdFilter);

    }

    /**
     * Adds one equality term per configured attribute, so a group matches if any of them holds the
     * value.
     */
    protected OrFilter createFilter(Collection<String> tenantIdMappings, String tenantId) {
        OrFilter orFilter = new OrFilter();
        for (String attributeName : tenantIdMappings) {
            orFilter.or(new EqualsFilter(attributeName, tenantId));
        }
        return orFilter;
    }

    public void setGroupProperties(DesignLdapGroupProperties properties) {
        this.properties = properties;
    }
}
