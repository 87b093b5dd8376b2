/*
 * Exports a knowledge-base model as several assets. The first is its JSON with name, key,
 * description and extension data added. When the JSON names a file resource, that file's bytes and
 * a metadata JSON describing the file are added as well. getModelBytes is unsupported, so callers
 * must use exportModelAssets, which relies on helpers inherited from BaseWorkModelExporter for the
 * extensions and for jsonAsBytes.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelResource;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class KnowledgeBaseModelExporter extends BaseWorkModelExporter {

    public KnowledgeBaseModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public byte[] getModelBytes(ModelContext exportContext, Context context) {
        // Always throws, because this model type is exported only as several assets through
        // exportModelAssets.
        throw new UnsupportedOperationException("Knowledgebase models do not have a single export");
    }

    @Override
    public void exportModelAssets(ModelContext exportContext, Context context) {
        BaseModel model = exportContext.getModel();
        String modelId = model.getKey();

        // export knowledgeBase json
        ObjectMapper objectMapper = configuration.getObjectMapper();
        JsonNode modelJsonNode = exportContext.getModelJsonNode();
        // Without JSON, nothing is exported, not even the file resource.
        if (modelJsonNode == null) {
            return;
        }

        // The deep copy keeps the context's JSON unchanged while name, key and description are
        // overwritten.
        ObjectNode knowledgeBaseNode = (ObjectNode) exportContext.getModelJsonNode().deepCopy();
        knowledgeBaseNode.put("name", model.getName());
        knowledgeBaseNode.put("key", model.getKey());
        knowledgeBaseNode.put("description", model.getDescription());
        addModelTemplateAsExtension(knowledgeBaseNode, exportContext);
        addWorkspaceInfoAsExtension(knowledgeBaseNode, exportContext, context);
        addTagsAsExtension(knowledgeBaseNode, exportContext.getTags());

        try {
            // The JSON is written as UTF-8 bytes, so key "faq" gives the asset
            // "faq.knowledgeBase".
            context.addAsset(modelId + ".knowledgeBase", objectMapper.writeValueAsString(knowledgeBaseNode).getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        //export knowledgeBase file
        String modelResourceId = modelJsonNode.path("fileResourceId").asText();
        // Prefixing with the model key keeps names unique per model; model "faq" and resource "r1"
        // give "faq-r1".
        String modelResourceIdInExport = modelId + "-" + modelResourceId;
        if (StringUtils.isNotEmpty(modelResourceId)) {
            // The resource is looked up by the model id, not its key, together with the resource
            // id taken from the JSON.
            ModelResource modelResource = configuration.getKnowledgeModelService().getKnowledgeModelResource(exportContext.getModel().getId(), modelResourceId);
            context.addAsset(modelResourceIdInExport + ".knowledgeBase-file", modelResource.getResourceBytes());
            String metaDataResourceName = modelResourceIdInExport + ".knowledgeBase-metadata";
            // The metadata's id is the metadata asset's own name, for example
            // "faq-r1.knowledgeBase-metadata".
            context.addAsset(metaDataResourceName, jsonAsBytes(createTemplateFileMetaDataJson(modelResource, metaDataResourceName)));
        }
    }

    /**
     * Builds a metadata node holding the given id plus the resource's name, type and resourceType.
     */
    protected ObjectNode createTemplateFileMetaDataJson(ModelResource modelResource, String id) {
        ObjectNode fileMetaDataJsonNode = configuration.getObjectMapper().createObjectNode();
        fileMetaDataJsonNode.put("id", id);
        fileMetaDataJsonNode.put("name", modelResource.getName());
        fileMetaDataJsonNode.put("type", modelResource.getType());
        fileMetaDataJsonNode.put("resourceType", modelResource.getResourceType());
        return fileMetaDataJsonNode;
    }

}
