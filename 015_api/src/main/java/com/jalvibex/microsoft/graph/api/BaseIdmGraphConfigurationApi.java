package com.jalvibex.microsoft.graph.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.function.Function;

import org.flowable.http.common.api.client.FlowableHttpClient;

/**
 * Provides the collaborators used by the Microsoft Graph IDM integration.
 */
public interface BaseIdmGraphConfigurationApi<U, G> {

    /**
     * Return the instance of the HttpClient to be used when making REST calls
     */
    FlowableHttpClient getFlowableHttpClient();

    /**
     * Groups and users each get their own tenant id provider.
     */
    GraphGroupTenantIdProvider getGroupTenantIdProvider();

    GraphUserTenantIdProvider getUserTenantIdProvider();

    GraphGroupIdsProvider getGroupIdsProvider();

    /**
     * Turns a Graph JSON node into the user type U of this configuration; the group mapper below
     * yields G instead.
     */
    Function<JsonNode, U> getUserValueMapper();

    Function<JsonNode, G> getGroupValueMapper();

    /**
     * Returns the {@link GraphAccessTokenProvider} to be used for obtaining an access token.
     */
    GraphAccessTokenProvider getGraphAccessTokenProvider();

}
