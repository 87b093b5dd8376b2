/*
 * Records one reference from a plugin task model: its taskType names the ModelType of the
 * referenced model, and its referenceKey field holds the key, which is passed to the inherited add
 * helper.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

import org.apache.commons.lang3.StringUtils;

public class PluginTaskReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    @Override
    public void extractReferences(Model model, Context context) {
        JsonNode modelNode = model.getModelJsonNode();
        String taskType = modelNode.path("taskType").asText(null);
        if (StringUtils.isNotEmpty(taskType)) {
            extractAndAddModelReference(modelNode, ModelType.valueOf(taskType), "referenceKey", context);
        }
    }
}
