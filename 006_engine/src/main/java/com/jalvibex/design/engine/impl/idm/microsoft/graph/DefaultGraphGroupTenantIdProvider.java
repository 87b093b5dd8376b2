/*
 * Converts between the raw tenant values stored on Graph groups and engine tenant ids, using the
 * tenant mappings in the group properties. determineTenantId reads a raw value from the group JSON
 * and maps it forward, falling back to the configured default. createTenantIdFilter maps an engine
 * tenant id back to its raw values and builds OR filters over every tenant attribute. Both read
 * the properties at call time, so setGroupProperties affects later calls.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphGroupProperties;
import com.jalvibex.microsoft.graph.api.GraphGroupTenantIdProvider;
import com.jalvibex.microsoft.graph.api.filter.Filter;
import com.jalvibex.microsoft.graph.impl.GraphUtils;
import com.jalvibex.microsoft.graph.impl.filter.EqualsFilter;
import com.jalvibex.microsoft.graph.impl.filter.OrFilter;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultGraphGroupTenantIdProvider implements GraphGroupTenantIdProvider {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    protected DesignGraphGroupProperties groupProperties;

    public DefaultGraphGroupTenantIdProvider(DesignGraphGroupProperties groupProperties) {
        this.groupProperties = groupProperties;
    }

    @Override
    public String determineTenantId(JsonNode valueNode) {
        Collection<String> tenantIdProperties = groupProperties.getMappings().getTenantId();
        logger.debug("Determining tenant id using {} attributes", tenantIdProperties);
        
        String tenantId = GraphUtils.getStringAttribute(tenantIdProperties, valueNode);
        if (StringUtils.isNotEmpty(tenantId)) {
            // Unmapped raw values become the tenant id as they are. With {"raw-a"->"acme"},
            // "raw-a" gives "acme" and "raw-b" gives "raw-b".
            return groupProperties.getMappings().getValueTenantId().getOrDefault(tenantId, tenantId);
            
        } else {
            logger.debug("No value found for tenant id {} attributes, returning default tenant id", tenantIdProperties);
            // Taken when the attributes yield a null or empty string.
            return groupProperties.getMappings().getDefaultTenantId();
        }
    }
    
    @Override
    public Optional<Filter> createTenantIdFilter(String queryTenantId) {
        DesignGraphGroupProperties.Mappings mappings = getGroupProperties().getMappings();
        // This map is iterated below without a null check, so the mappings must supply one.
        Map<String, String> valueTenantIdMap = mappings.getValueTenantId();
        Collection<String> tenantIdMappings = mappings.getTenantId();
        
        // If config is missing, no tenant id query possible
        if (tenantIdMappings == null || tenantIdMappings.isEmpty()) {
            // An empty result means no tenant restriction for groups, whereas the user provider
            // throws in the same case.
            return Optional.empty();
        }
        
        // Otherwise, create an or filter with each tenant id property.
        OrFilter tenantIdFilter = new OrFilter();
        boolean foundMapping = false;
        // Several raw values may map to one tenant id, and each adds its own branch. With
        // {"r1"->"acme","r2"->"acme"}, query "acme" and attributes [a,b], the filter is (a=r1 or
        // b=r1) or (a=r2 or b=r2).
        for (Map.Entry<String, String> entry : valueTenantIdMap.entrySet()) {
            // If the query tenant id matches a mapped value, then we includes the raw tenant id values to filter too.
            if (Objects.equals(queryTenantId, entry.getValue())) {
                foundMapping = true;
                tenantIdFilter.or(createFilter(tenantIdMappings, entry.getKey()));
            }
        }
        
        // If no match has been found, it could be a raw database tenant id value instead, so filter on the raw value too.
        if (!foundMapping) {
            // For query "r3", which is no mapped value, the filter becomes (a=r3 or b=r3).
            tenantIdFilter.or(createFilter(tenantIdMappings, queryTenantId));
        }
        
        return Optional.of(tenantIdFilter);
    }
    
    /**
     * Builds one EqualsFilter per attribute name, so a group matches when any of its tenant
     * attributes holds the value.
     */
    protected OrFilter createFilter(Collection<String> tenantIdMappings, String tenantId) {
        OrFilter orFilter = new OrFilter();
        for (String attributeName : tenantIdMappings) {
            orFilter.or(new EqualsFilter(attributeName, tenantId));
        }
        return orFilter;
    }

    public DesignGraphGroupProperties getGroupProperties() {
        return groupProperties;
    }

    public void setGroupProperties(DesignGraphGroupProperties groupProperties) {
        this.groupProperties = groupProperties;
    }
    
}
