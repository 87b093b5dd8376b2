/*
 * Handles resources whose name ends in ".plugin". It deserialises the bytes as JSON into a
 * PluginModel, tags the resource with the plugin type and the model key as its reference, and
 * hands the model to the parse context for the installer.
 */
package com.jalvibex.design.engine.impl.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.ModelType;

import java.io.IOException;

import org.flowable.common.engine.api.FlowableException;

public class PluginModelResourceParser implements PluginResourceParser {


    protected final ObjectMapper objectMapper;

    public PluginModelResourceParser(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean canParse(String resourceName) {
        // The suffix check is case-sensitive, so a name ending in ".PLUGIN" is not accepted.
        return resourceName.endsWith(".plugin");
    }

    @Override
    public void parseResource(PluginParseContext context) {
        PluginParseContext.Content content = context.getContent();
        PluginModel pluginModel = asPluginModel(content);

        // The type and reference are written onto the resource through the content and are stored
        // with it when it is inserted.
        content.setType(ModelType.plugin.name());
        content.setReference(pluginModel.getKey());

        context.setPluginModel(pluginModel);
    }

    /**
     * Deserialisation errors become a FlowableException naming the resource.
     */
    protected PluginModel asPluginModel(PluginParseContext.Content content) {
        try {
            return objectMapper.readValue(content.asByteArray(), PluginModel.class);

        } catch (IOException e) {
            throw new FlowableException("Failed to read resource " + content.getResourceName(), e);

        }
    }
}
