/*
 * Holds the Graph connection settings (HTTP client, access token provider, user and group
 * properties) and builds the default helpers from them. The constructor creates the tenant id
 * providers and the group ids provider from the properties, then the value mappers, which receive
 * those providers. The user mapper also receives this configuration. The properties and tenant id
 * provider setters push the new object into whichever default helpers are still installed, so they
 * don't keep stale references. Custom replacements are stored but not updated.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphConfigurationApi;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphGroupProperties;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphUserProperties;
import com.jalvibex.microsoft.graph.api.GraphAccessTokenProvider;
import com.jalvibex.microsoft.graph.api.GraphGroupIdsProvider;
import com.jalvibex.microsoft.graph.api.GraphGroupTenantIdProvider;
import com.jalvibex.microsoft.graph.api.GraphUserTenantIdProvider;

import java.util.function.Function;

import org.flowable.http.common.api.client.FlowableHttpClient;

public class DesignGraphConfiguration implements DesignGraphConfigurationApi {

    protected FlowableHttpClient flowableHttpClient;
    protected GraphAccessTokenProvider graphAccessTokenProvider;
    protected DesignGraphUserProperties userProperties;

    protected GraphUserTenantIdProvider userTenantIdProvider;
    protected GraphGroupTenantIdProvider groupTenantIdProvider;
    protected GraphGroupIdsProvider groupIdsProvider;

    protected Function<JsonNode, DesignUser> userValueMapper;
    protected Function<JsonNode, DesignGroup> groupValueMapper;
    protected DesignGraphGroupProperties groupProperties;

    public DesignGraphConfiguration(FlowableHttpClient flowableHttpClient, GraphAccessTokenProvider graphAccessTokenProvider, DesignGraphUserProperties userProperties,
            DesignGraphGroupProperties groupProperties) {
        this.flowableHttpClient = flowableHttpClient;
        this.graphAccessTokenProvider = graphAccessTokenProvider;
        this.userProperties = userProperties;
        this.groupProperties = groupProperties;

        this.userTenantIdProvider = new DesignDefaultGraphUserTenantIdProvider(userProperties);
        this.groupTenantIdProvider = new DefaultGraphGroupTenantIdProvider(groupProperties);
        this.groupIdsProvider = new DefaultDesignGraphGroupIdsProvider(groupProperties);
        this.userValueMapper = new DesignUserGraphValueMapper(userProperties, this, userTenantIdProvider);
        this.groupValueMapper = new DesignGroupGraphValueMapper(groupProperties, groupTenantIdProvider);
    }

    public DesignGraphUserProperties getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(DesignGraphUserProperties userProperties) {
        this.userProperties = userProperties;

        // Only the default mapper type can be updated. A mapper installed through
        // setUserValueMapper keeps whatever properties it had.
        if (this.userValueMapper instanceof DesignUserGraphValueMapper) {
            ((DesignUserGraphValueMapper) this.userValueMapper).setUserProperties(userProperties);
        }

        // The default user tenant id provider reads its mappings from the user properties, so it
        // must see the new ones as well.
        if (this.userTenantIdProvider instanceof DesignDefaultGraphUserTenantIdProvider) {
            ((DesignDefaultGraphUserTenantIdProvider) this.userTenantIdProvider).setUserProperties(userProperties);
        }
    }

    public GraphUserTenantIdProvider getUserTenantIdProvider() {
        return userTenantIdProvider;
    }

    public void setUserTenantIdProvider(GraphUserTenantIdProvider userTenantIdProvider) {
        this.userTenantIdProvider = userTenantIdProvider;
        // The default user mapper captured the provider at construction, so without this it would
        // go on using the old provider.
        if (this.userValueMapper instanceof DesignUserGraphValueMapper) {
            ((DesignUserGraphValueMapper) this.userValueMapper).setTenantIdProvider(userTenantIdProvider);
        }
    }

    public DesignGraphGroupProperties getGroupProperties() {
        return groupProperties;
    }

    public void setGroupProperties(DesignGraphGroupProperties groupProperties) {
        // Group properties are shared by three default helpers: the value mapper, the group ids
        // provider and the tenant id provider. Each one still of its default type is updated here.
        this.groupProperties = groupProperties;

        if (this.groupValueMapper instanceof DesignGroupGraphValueMapper) {
            ((DesignGroupGraphValueMapper) this.groupValueMapper).setGroupProperties(groupProperties);
        }

        if (this.groupIdsProvider instanceof DefaultDesignGraphGroupIdsProvider) {
            ((DefaultDesignGraphGroupIdsProvider) this.groupIdsProvider).setGroupProperties(groupProperties);
        }
        if (this.groupTenantIdProvider instanceof DefaultGraphGroupTenantIdProvider) {
            ((DefaultGraphGroupTenantIdProvider) this.groupTenantIdProvider).setGroupProperties(groupProperties);
        }
    }

    public GraphGroupTenantIdProvider getGroupTenantIdProvider() {
        return groupTenantIdProvider;
    }

    public void setGroupTenantIdProvider(GraphGroupTenantIdProvider groupTenantIdProvider) {
        this.groupTenantIdProvider = groupTenantIdProvider;

        // The group mapper holds its own provider reference from construction, so it is updated
        // here too.
        if (this.groupValueMapper instanceof DesignGroupGraphValueMapper) {
            ((DesignGroupGraphValueMapper) this.groupValueMapper).setTenantIdProvider(groupTenantIdProvider);
        }
    }

    public GraphGroupIdsProvider getGroupIdsProvider() {
        return groupIdsProvider;
    }

    public Function<JsonNode, DesignUser> getUserValueMapper() {
        return userValueMapper;
    }

    public Function<JsonNode, DesignGroup> getGroupValueMapper() {
        return groupValueMapper;
    }

    /**
     * Nothing else here holds the group ids provider, so replacing it needs no propagation.
     */
    public void setGroupIdsProvider(GraphGroupIdsProvider groupIdsProvider) {
        this.groupIdsProvider = groupIdsProvider;
    }

    /**
     * After replacement, setUserProperties and setUserTenantIdProvider reach this mapper only if
     * it is a DesignUserGraphValueMapper.
     */
    public void setUserValueMapper(Function<JsonNode, DesignUser> userValueMapper) {
        this.userValueMapper = userValueMapper;
    }

    /**
     * The same rule holds for groups: later property or provider changes reach it only if it is a
     * DesignGroupGraphValueMapper.
     */
    public void setGroupValueMapper(Function<JsonNode, DesignGroup> groupValueMapper) {
        this.groupValueMapper = groupValueMapper;
    }

    public FlowableHttpClient getFlowableHttpClient() {
        return flowableHttpClient;
    }

    /**
     * The HTTP client is only stored and exposed here. No helper built in this class receives it.
     */
    public void setFlowableHttpClient(FlowableHttpClient flowableHttpClient) {
        this.flowableHttpClient = flowableHttpClient;
    }

    public GraphAccessTokenProvider getGraphAccessTokenProvider() {
        return graphAccessTokenProvider;
    }

    /**
     * Like the HTTP client, this is not passed to any helper created in the constructor.
     */
    public void setGraphAccessTokenProvider(GraphAccessTokenProvider graphAccessTokenProvider) {
        this.graphAccessTokenProvider = graphAccessTokenProvider;
    }

}
