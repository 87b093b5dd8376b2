/*
 * Collects and remaps the model references held in an agent definition's JSON. extractReferences
 * walks six sections in turn: document classification templates and content models, the knowledge
 * base, and a linked document agent. It then covers event references found through the palette
 * stencil of the external agent settings, and the tools and templates of each operation and of the
 * model itself. Every found key goes through the shared base helper, which swaps in the context's
 * mapped key inside the JSON and records it under its model type.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class AgentModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    /**
     * JSON field names and type values looked up in the agent model.
     */
    public static final String DOCUMENT_CLASSIFICATION = "documentClassification";
    public static final String DOCUMENT_CLASSIFICATIONS = "documentClassifications";

    public static final String FREEMARKER_TEMPLATE = "freemarkerTemplate";
    public static final String SYSTEM_MESSAGE_TEMPLATE = "systemMessageTemplate";
    public static final String USER_MESSAGE_TEMPLATE = "userMessageTemplate";
    public static final String BEHAVIOR = "behavior";
    public static final String TEMPLATE_KEY = "templateKey";
    public static final String CONTENT_MODEL = "contentModel";

    public static final String DOCUMENT_AGENT = "documentAgent";
    public static final String DOCUMENT_AGENT_MODEL = "documentAgentModel";

    public static final String EXTERNAL_AGENT_SETTINGS = "externalAgentSettings";

    public static final String KNOWLEDGE_BASE = "knowledgeBase";
    public static final String KNOWLEDGE_BASE_MODEL_REFERENCE = "knowledgeBaseModelReference";

    public static final String OPERATIONS = "operations";
    public static final String TOOLS = "tools";

    @Override
    public void extractReferences(Model model, Context context) {
        JsonNode modelNode = model.getModelJsonNode();
        extractReferencesFromDocumentClassification(modelNode, context);
        extractReferencesFromKnowledgeBase(modelNode, context);
        extractReferencesFromDocumentAgent(modelNode, context);
        extractReferencesFromExternalAgentSettings(model, modelNode, context);
        // Operation tools are read inside this call; the next call covers tools at the top level
        // of the model.
        extractModelReferencesFromOperations(context, modelNode);
        extractModelReferencesFromTools(context, modelNode);
    }

    /**
     * Skips everything unless documentClassification is a JSON object. Message templates count
     * only when the behavior type is freemarkerTemplate. Content models of the classification
     * entries are read whatever the behavior type, and a missing documentClassifications field
     * iterates as empty.
     */
    protected void extractReferencesFromDocumentClassification(JsonNode modelNode, Context context) {
        JsonNode documentClassification = modelNode.path(DOCUMENT_CLASSIFICATION);
        if (!documentClassification.isObject()) {
            return;
        }

        JsonNode behavior = documentClassification.path(BEHAVIOR);
        String operationBehaviorType = behavior.path("type").asText(null);
        if (Objects.equals(FREEMARKER_TEMPLATE, operationBehaviorType)) {
            JsonNode systemTemplateReference = behavior.path(SYSTEM_MESSAGE_TEMPLATE);
            // The has check keeps template nodes without a templateKey from being passed to the
            // helper.
            if (systemTemplateReference.has(TEMPLATE_KEY)) {
                extractAndAddModelReference(systemTemplateReference, ModelType.template, TEMPLATE_KEY, context);
            }

            JsonNode userTemplateReference = behavior.path(USER_MESSAGE_TEMPLATE);
            if (userTemplateReference.has(TEMPLATE_KEY)) {
                extractAndAddModelReference(userTemplateReference, ModelType.template, TEMPLATE_KEY, context);
            }
        }

        for (JsonNode document : documentClassification.path(DOCUMENT_CLASSIFICATIONS)) {
            JsonNode contentModelReference = document.path(CONTENT_MODEL);
            if (contentModelReference.has("key")) {
                extractAndAddModelReference(contentModelReference, ModelType.document, "key", context);
            }
        }
    }

    /**
     * An absent knowledgeBase or reference field yields a missing node without a key, so nothing
     * is recorded.
     */
    protected void extractReferencesFromKnowledgeBase(JsonNode modelNode, Context context) {
        JsonNode knowledgeBase = modelNode.path(KNOWLEDGE_BASE);
        JsonNode knowledgeBaseModelReference = knowledgeBase.path(KNOWLEDGE_BASE_MODEL_REFERENCE);
        if (knowledgeBaseModelReference != null && knowledgeBaseModelReference.has("key")) {
            extractAndAddModelReference(knowledgeBaseModelReference, ModelType.knowledgeBase, "key", context);
        }
    }

    /**
     * Follows the same pattern as the knowledge base: a documentAgentModel entry with a key is
     * recorded as an agent reference.
     */
    protected void extractReferencesFromDocumentAgent(JsonNode modelNode, Context context) {
        JsonNode documentAgent = modelNode.path(DOCUMENT_AGENT);
        JsonNode documentAgentModelReference = documentAgent.path(DOCUMENT_AGENT_MODEL);
        if (documentAgentModelReference != null && documentAgentModelReference.has("key")) {
            extractAndAddModelReference(documentAgentModelReference, ModelType.agent, "key", context);
        }
    }

    /**
     * The settings type names a stencil in the model's palette, which is looked up through the
     * current command context. For each stencil property whose type is inboundeventconfiguration,
     * the value stored under properties by that property's id is treated as an event reference
     * with a key field. Nothing happens when the type is empty, no palette is found or the stencil
     * is unknown.
     */
    protected void extractReferencesFromExternalAgentSettings(Model model, JsonNode modelNode, Context context) {
        JsonNode externalAgentSettings = modelNode.path(EXTERNAL_AGENT_SETTINGS);
        String aiVendor = externalAgentSettings.path("type").asText(null);
        if (StringUtils.isNotEmpty(aiVendor)) {
            PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, CommandContextUtil.getCommandContext());
            if (paletteModel == null) {
                return;
            }

            Stencil stencil = paletteModel.getStencil(aiVendor);
            if (stencil != null) {
                Map<String, Property> stencilProperties = paletteModel.getStencilProperties(stencil);
                for (Property property : stencilProperties.values()) {
                    if ("inboundeventconfiguration".equals(property.getType())) {
                        JsonNode propertyValue = externalAgentSettings.path("properties").path(property.getId());
                        extractAndAddModelReference(propertyValue, ModelType.event, "key", context);
                    }
                }
            }
        }
    }

    /**
     * For each operation, its own tools are handled first. Its system and user message templates
     * follow when its behavior type is freemarkerTemplate.
     */
    protected void extractModelReferencesFromOperations(Context context, JsonNode modelNode) {
        for (JsonNode operationNode : modelNode.path(OPERATIONS)) {
            JsonNode operationBehavior = operationNode.path(BEHAVIOR);

            extractModelReferencesFromTools(context, operationNode);

            // Get template references
            String operationBehaviorType = operationBehavior.path("type").asText(null);
            if (Objects.equals(FREEMARKER_TEMPLATE, operationBehaviorType)) {
                JsonNode systemTemplateReference = operationBehavior.path(SYSTEM_MESSAGE_TEMPLATE);
                if (systemTemplateReference.has(TEMPLATE_KEY)) {
                    extractAndAddModelReference(systemTemplateReference, ModelType.template, TEMPLATE_KEY, context);
                }

                JsonNode userTemplateReference = operationBehavior.path(USER_MESSAGE_TEMPLATE);
                if (userTemplateReference.has(TEMPLATE_KEY)) {
                    extractAndAddModelReference(userTemplateReference, ModelType.template, TEMPLATE_KEY, context);
                }
            }
        }
    }

    /**
     * Shared by the model root and by each operation. A tool counts only when it has both a
     * non-empty modelType and a key. modelType must be an exact ModelType constant name, so "form"
     * gives ModelType.form, while valueOf throws IllegalArgumentException for any other text.
     */
    protected void extractModelReferencesFromTools(Context context, JsonNode nodeWithTools) {
        for (JsonNode toolNode : nodeWithTools.path(TOOLS)) {
            String toolModelType = toolNode.path("modelType").asText(null);
            if (StringUtils.isNotEmpty(toolModelType) && toolNode.has("key")) {
                ModelType modelType = ModelType.valueOf(toolModelType);
                extractAndAddModelReference(toolNode, modelType, "key", context);
            }
        }
    }

}
