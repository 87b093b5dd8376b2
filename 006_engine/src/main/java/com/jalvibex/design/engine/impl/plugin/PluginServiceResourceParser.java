/*
 * Handles resources whose names end in .service. It reads each one as JSON, marks it with the
 * service model type and takes its key field as the reference.
 */
package com.jalvibex.design.engine.impl.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;

public class PluginServiceResourceParser implements PluginResourceParser {

    @Override
    public boolean canParse(String resourceName) {
        return resourceName.endsWith(".service");
    }

    @Override
    public void parseResource(PluginParseContext context) {
        PluginParseContext.Content content = context.getContent();
        JsonNode serviceNode = content.asJson();

        content.setType(ModelType.service.name());
        // When the key field is missing or JSON null, asText(null) yields null, so the reference
        // is null rather than empty text.
        content.setReference(serviceNode.path("key").asText(null));
    }
}
