/*
 * Maps the raw tenant values found on Graph users to engine tenant ids and back, driven by the
 * tenant mappings in the user properties. determineTenantId reads a raw value from the user JSON
 * through the configured attribute names, then translates it through the value-to-tenant map or
 * falls back to the default tenant. createTenantIdFilter reverses that translation to build an OR
 * filter over every tenant attribute. Properties are read at call time, so setUserProperties takes
 * effect on the next call.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphUserProperties;
import com.jalvibex.microsoft.graph.api.GraphUserTenantIdProvider;
import com.jalvibex.microsoft.graph.api.filter.Filter;
import com.jalvibex.microsoft.graph.impl.GraphUtils;
import com.jalvibex.microsoft.graph.impl.filter.EqualsFilter;
import com.jalvibex.microsoft.graph.impl.filter.OrFilter;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignDefaultGraphUserTenantIdProvider implements GraphUserTenantIdProvider {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    protected DesignGraphUserProperties userProperties;

    public DesignDefaultGraphUserTenantIdProvider(DesignGraphUserProperties userProperties) {
        this.userProperties = userProperties;
    }

    @Override
    public String determineTenantId(JsonNode valueNode) {
        Collection<String> tenantIdProperties = userProperties.getMappings().getTenantId();
        logger.debug("Determining tenant id using {} values", tenantIdProperties);
        
        String tenantId = GraphUtils.getStringAttribute(tenantIdProperties, valueNode);
        if (StringUtils.isNotEmpty(tenantId)) {
            // Forward mapping: with {"raw-a"->"acme"}, a user whose attribute holds "raw-a" gets
            // "acme", and an unmapped "raw-b" is returned as "raw-b".
            return userProperties.getMappings().getValueTenantId().getOrDefault(tenantId, tenantId);
            
        } else {
            // Used when no configured attribute produced a non-empty value.
            String defaultTenantId = userProperties.getMappings().getDefaultTenantId();
            logger.debug("No value found for tenant id {} value, returning default tenant id with value {}", tenantIdProperties, defaultTenantId);
            return defaultTenantId;
        }
    }
    
    @Override
    public Optional<Filter> createTenantIdFilter(String queryTenantId) {
        DesignGraphUserProperties.Mappings userMappings = userProperties.getMappings();
        // Iterated below without a null check, so the mappings must provide a map even when it is
        // empty.
        Map<String, String> valueTenantIdMap = userMappings.getValueTenantId();
        Collection<String> tenantIdMappings = userMappings.getTenantId();
        
        // If config is missing, no tenant id query possible
        if (tenantIdMappings == null || tenantIdMappings.isEmpty()) {
            // For users a missing tenant attribute list is an error, while the group provider
            // returns an empty Optional instead.
            throw new FlowableIllegalArgumentException("Not possible to search by tenant id when no tenant mappings are provided.");
        }
        
        // Otherwise, create an or filter with each tenant id property.
        OrFilter tenantIdFilter = new OrFilter();
        boolean foundMapping = false;
        // Each raw key whose mapped value equals the query tenant adds a nested OR. With
        // {"r1"->"acme","r2"->"acme"}, query "acme" and attribute [t], the filter is (t=r1) or
        // (t=r2).
        for (Map.Entry<String, String> entry : valueTenantIdMap.entrySet()) {
            // If the query tenant id matches a mapped value, then we includes the raw tenant id values to filter too.
            if (Objects.equals(queryTenantId, entry.getValue())) {
                foundMapping = true;
                tenantIdFilter.or(createFilter(tenantIdMappings, entry.getKey()));
            }
        }
        
        // If no match has been found, it could be a raw database tenant id value instead, so filter on the raw value too.
        if (!foundMapping) {
            // A query such as "r3" that matches no mapped value is used directly, giving (t=r3)
            // over each attribute.
            tenantIdFilter.or(createFilter(tenantIdMappings, queryTenantId));
        }
        
        return Optional.of(tenantIdFilter);
    }
    
    /**
     * Creates one equality filter per configured attribute and ORs them, so any one attribute
     * matching is enough.
     */
    protected OrFilter createFilter(Collection<String> tenantIdMappings, String tenantId) {
        OrFilter orFilter = new OrFilter();
        for (String attributeName : tenantIdMappings) {
            orFilter.or(new EqualsFilter(attributeName, tenantId));
        }
        return orFilter;
    }

    public DesignGraphUserProperties getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(DesignGraphUserProperties userProperties) {
        this.userProperties = userProperties;
    }
    
}
