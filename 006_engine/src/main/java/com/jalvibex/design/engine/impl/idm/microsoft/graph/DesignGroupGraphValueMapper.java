/*
 * Converts a Microsoft Graph group JSON node into a DesignGraphGroup. The id is always read from
 * the "id" attribute, while key, name and type come from the configured mappings and the tenant id
 * comes from the tenant provider. Id and key fill in for each other when one is missing, and the
 * key can be uppercased. Mappings are read on every call, so setGroupProperties affects later
 * conversions.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphGroupProperties;
import com.jalvibex.microsoft.graph.api.GraphGroupTenantIdProvider;
import com.jalvibex.microsoft.graph.impl.GraphUtils;

import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class DesignGroupGraphValueMapper implements Function<JsonNode, DesignGroup> {

    protected DesignGraphGroupProperties groupProperties;
    protected GraphGroupTenantIdProvider tenantIdProvider;

    public DesignGroupGraphValueMapper(DesignGraphGroupProperties groupProperties, GraphGroupTenantIdProvider tenantIdProvider) {
        this.groupProperties = groupProperties;
        this.tenantIdProvider = tenantIdProvider;
    }

    public DesignGroup mapFromValue(JsonNode valueNode) {
        DesignGraphGroup group = new DesignGraphGroup();
        DesignGraphGroupProperties.Mappings mappings = groupProperties.getMappings();

        group.setId(GraphUtils.getStringAttribute("id", valueNode));
        group.setKey(GraphUtils.getStringAttribute(mappings.getKey(), valueNode));
        group.setName(GraphUtils.getStringAttribute(mappings.getName(), valueNode));
        group.setType(GraphUtils.getStringAttribute(mappings.getType(), valueNode));
        group.setTenantId(getTenantId(valueNode));

        // The key falls back to the id first, then the id falls back to the key, and both stay
        // null only when neither attribute is present. Example: id "g1" with no key attribute
        // gives key "g1", which becomes "G1" when uppercasing is on, while the id stays "g1".
        if (group.getKey() == null) {
            group.setKey(group.getId());
        }

        if (group.getId() == null) {
            group.setId(group.getKey());
        }
        
        if (groupProperties.isConvertToUppercase()) {
            // Locale.ROOT keeps the uppercasing independent of the default locale's case rules.
            group.setKey(StringUtils.upperCase(group.getKey(), Locale.ROOT));
        }

        return group;
    }


    protected String getTenantId(JsonNode valueNode) {
        return tenantIdProvider.determineTenantId(valueNode);
    }

    public DesignGraphGroupProperties getGroupProperties() {
        return groupProperties;
    }

    /**
     * Also passes the properties on to the tenant provider, but only when it is the
     * DefaultGraphGroupTenantIdProvider. Any other provider keeps its own configuration.
     */
    public void setGroupProperties(DesignGraphGroupProperties groupProperties) {
        this.groupProperties = groupProperties;
        if (tenantIdProvider instanceof DefaultGraphGroupTenantIdProvider) {
            ((DefaultGraphGroupTenantIdProvider) tenantIdProvider).setGroupProperties(groupProperties);
        }
    }

    public GraphGroupTenantIdProvider getTenantIdProvider() {
        return tenantIdProvider;
    }

    /**
     * The provider set here is not given the group properties; only setGroupProperties does that,
     * for the default provider.
     */
    public void setTenantIdProvider(GraphGroupTenantIdProvider tenantIdProvider) {
        this.tenantIdProvider = tenantIdProvider;
    }

    /**
     * Entry point used through the Function interface; it delegates to mapFromValue.
     */
    @Override
    public DesignGroup apply(JsonNode jsonNode) {
        return mapFromValue(jsonNode);
    }
}
