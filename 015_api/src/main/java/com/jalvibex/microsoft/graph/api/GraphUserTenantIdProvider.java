package com.jalvibex.microsoft.graph.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.microsoft.graph.api.filter.Filter;

import java.util.Optional;

/**
 * Provides different methods for retrieving the correct tenant id when retrieving entities from Graph API
 * This will return the tenant id for a user based on the given graph representation of the user
 *
 */
public interface GraphUserTenantIdProvider {

    /**
     * Provides the tenant id for a given user
     * @param userNode
     */
    String determineTenantId(JsonNode userNode);

    /**
     * Allows to have the filtering support on tenant id for a user
     *
     * @param tenantId
     */
    Optional<? extends Filter> createTenantIdFilter(String tenantId);
}
