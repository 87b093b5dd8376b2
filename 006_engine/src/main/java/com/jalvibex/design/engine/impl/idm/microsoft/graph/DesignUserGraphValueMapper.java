/*
 * Converts a Microsoft Graph user JSON node into a DesignGraphUser. Each field is read from the
 * attribute named in the user property mappings, and the tenant id comes from the tenant provider.
 * Unlike the group mapper, the id is taken from the mapped attribute and nothing fills in for a
 * missing value. Mappings are read on every call, so setUserProperties affects later conversions.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphUserProperties;
import com.jalvibex.microsoft.graph.api.GraphUserTenantIdProvider;
import com.jalvibex.microsoft.graph.impl.GraphUtils;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignUserGraphValueMapper implements Function<JsonNode, DesignUser> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected DesignGraphConfiguration graphConfiguration;
    protected DesignGraphUserProperties userProperties;
    protected GraphUserTenantIdProvider tenantIdProvider;

    public DesignUserGraphValueMapper(DesignGraphUserProperties userProperties, DesignGraphConfiguration graphConfiguration, GraphUserTenantIdProvider tenantIdProvider) {
        this.graphConfiguration = graphConfiguration;
        this.userProperties = userProperties;
        this.tenantIdProvider = tenantIdProvider;
    }

    /**
     * Builds a new user for every node. Whatever GraphUtils.getStringAttribute returns for an
     * absent attribute is stored unchanged.
     */
    public DesignUser mapFromValue(JsonNode valueNode) {
        DesignGraphUser user = new DesignGraphUser();
        DesignGraphUserProperties.Mappings mappings = userProperties.getMappings();

        user.setId(GraphUtils.getStringAttribute(mappings.getId(), valueNode));
        user.setFirstName(GraphUtils.getStringAttribute(mappings.getFirstName(), valueNode));
        user.setLastName(GraphUtils.getStringAttribute(mappings.getLastName(), valueNode));
        user.setDisplayName(getDisplayName(valueNode));
        user.setEmail(GraphUtils.getStringAttribute(mappings.getEmail(), valueNode));
        user.setTenantId(getTenantId(valueNode));

        return user;
    }

    /**
     * Kept as its own method, so overriding it changes only how the display name is derived.
     */
    protected String getDisplayName(JsonNode valueNode) {
        return GraphUtils.getStringAttribute(userProperties.getMappings().getDisplayName(), valueNode);
    }

    /**
     * The tenant id depends entirely on the configured provider.
     */
    protected String getTenantId(JsonNode valueNode) {
        return tenantIdProvider.determineTenantId(valueNode);
    }

    public DesignGraphUserProperties getUserProperties() {
        return userProperties;
    }

    /**
     * Also passes the properties on to the tenant provider, but only when it is the
     * DesignDefaultGraphUserTenantIdProvider. Other providers keep their own configuration.
     */
    public void setUserProperties(DesignGraphUserProperties userProperties) {
        this.userProperties = userProperties;
        if (tenantIdProvider instanceof DesignDefaultGraphUserTenantIdProvider) {
            ((DesignDefaultGraphUserTenantIdProvider) tenantIdProvider).setUserProperties(userProperties);
        }
    }

    public GraphUserTenantIdProvider getTenantIdProvider() {
        return tenantIdProvider;
    }

    /**
     * The provider set here is not given the user properties; only setUserProperties does that,
     * for the default provider.
     */
    public void setTenantIdProvider(GraphUserTenantIdProvider tenantIdProvider) {
        this.tenantIdProvider = tenantIdProvider;
    }

    /**
     * Entry point used through the Function interface; it delegates to mapFromValue.
     */
    @Override
    public DesignUser apply(JsonNode jsonNode) {
        return mapFromValue(jsonNode);
    }
}
