/*
 * Reads a plugin task resource from JSON into a PluginTaskModel and marks the parse context's
 * content as a pluginTask whose reference is the model key. It then hands the model to the first
 * typed parser that accepts it. The concrete model class Jackson produces decides which typed
 * parser applies.
 */
package com.jalvibex.design.engine.impl.plugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.plugin.PluginParseContext;
import com.jalvibex.design.engine.impl.plugin.PluginParseContext.Content;
import com.jalvibex.design.engine.impl.plugin.PluginResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.flowable.common.engine.api.FlowableException;

public class PluginTaskResourceParser implements PluginResourceParser {

    protected final ObjectMapper objectMapper;
    protected final Collection<PluginTaskTypedResourceParser> typedResourceParsers;

    public PluginTaskResourceParser(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.typedResourceParsers = new ArrayList<>();
        // The list is checked in insertion order and the first match wins, so the order of
        // registration matters once more parsers are added.
        typedResourceParsers.add(new ServicePluginTaskTypedResourceParser());
    }

    @Override
    public boolean canParse(String resourceName) {
        return resourceName.endsWith(".pluginTask");
    }

    @Override
    public void parseResource(PluginParseContext context) {
        Content content = context.getContent();
        PluginTaskModel pluginTaskModel = asPluginTaskModel(content);

        // Type and reference are set before any typed parser runs, so they are present even when
        // no typed parser accepts the model.
        content.setType(ModelType.pluginTask.name());
        content.setReference(pluginTaskModel.getKey());

        for (PluginTaskTypedResourceParser typedResourceParser : typedResourceParsers) {
            if (typedResourceParser.canParse(pluginTaskModel)) {
                typedResourceParser.parse(pluginTaskModel, context);
                // Stops after the first matching parser so that a model is never parsed twice.
                break;
            }
        }
    }
    
    protected PluginTaskModel asPluginTaskModel(Content content) {
        try {
            return objectMapper.readValue(content.asByteArray(), PluginTaskModel.class);
        } catch (IOException e) {
            // Read and mapping failures surface as a FlowableException naming the resource, with
            // the original IOException as cause.
            throw new FlowableException("Failed to read resource " + content.getResourceName(), e);
        }
    }
}
