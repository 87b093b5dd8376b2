/*
 * Shared helpers for JSON-based model exporters. Each extension helper writes under
 * extension.design of the given node and creates the nested objects on demand. Subclasses call
 * these helpers while building a node and then serialize it with jsonAsBytes through the
 * configuration's object mapper.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;

public abstract class BaseWorkModelExporter implements ScopedModelExporter {

    protected final DesignEngineConfiguration configuration;

    protected BaseWorkModelExporter(DesignEngineConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void addModelTemplateAsExtension(ObjectNode node, ModelContext modelContext) {
        if (modelContext.isModelTemplate()) {
            node.withObjectProperty("extension")
                    .withObjectProperty("design")
                    .put("template", true);
        }
    }

    protected void addWorkspaceInfoAsExtension(ObjectNode node, ModelContext modelContext, Context context) {
        String modelWorkspaceKey = modelContext.getWorkspaceKey();
        String workspaceKey = context.getWorkspaceKey();

        // A model from a different workspace than the export is marked shared, including the case
        // where only one key is null. appName is written only together with an appKey.
        if (!StringUtils.equals(modelWorkspaceKey, workspaceKey)) {
            ObjectNode workspaceNode = node.withObjectProperty("extension")
                    .withObjectProperty("design")
                    .withObjectProperty("workspace");

            workspaceNode.put("shared", true);

            if (StringUtils.isNotEmpty(modelContext.getAppKey())) {
                workspaceNode.put("appKey", modelContext.getAppKey());

                if (StringUtils.isNotEmpty(modelContext.getAppName())) {
                    workspaceNode.put("appName", modelContext.getAppName());
                }
            }
        }
    }

    /**
     * A null or empty tag collection adds nothing; otherwise putArray replaces any earlier tags
     * array.
     */
    protected void addTagsAsExtension(ObjectNode node, Collection<String> tags) {
        if (tags != null && !tags.isEmpty()) {
            ArrayNode tagsNode = node.withObjectProperty("extension")
                    .withObjectProperty("design")
                    .putArray("tags");

            for (String tag : tags) {
                tagsNode.add(tag);
            }
        }
    }

    /**
     * A serialization failure surfaces as a FlowableException that keeps the cause.
     */
    protected byte[] jsonAsBytes(JsonNode node) {
        try {
            return configuration.getObjectMapper().writeValueAsBytes(node);

        } catch (JsonProcessingException e) {
            throw new FlowableException("Failed to read bytes for json", e);
        }
    }
}
