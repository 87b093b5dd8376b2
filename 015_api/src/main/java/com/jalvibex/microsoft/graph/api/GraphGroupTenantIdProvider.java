package com.jalvibex.microsoft.graph.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.microsoft.graph.api.filter.Filter;

import java.util.Optional;

/**
 * Provides different methods for retrieving the correct tenant id when retrieving entities from Graph API
 * This will return the tenant id for a group based on the given graph representation of the group
 *
 */
public interface GraphGroupTenantIdProvider {

    /**
     * Provides the tenant id for a given group
     * @param groupNode
     */
    String determineTenantId(JsonNode groupNode);

    /**
     * Allows to have the filtering support on tenant id for a group
     *
     * @param tenantId
     */
    Optional<? extends Filter> createTenantIdFilter(String tenantId);

}
