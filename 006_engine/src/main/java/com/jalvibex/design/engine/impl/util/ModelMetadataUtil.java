/*
 * Keeps a model entity's name, description, key and dates in step with the JSON stored as its
 * model node, branching on model type. Liquibase models hold plain text, and only their logical
 * file path is rewritten to the key. Palette-based models keep metadata under a properties object,
 * while dmn, palette and other types keep it at the top level. The flags choose direction: by
 * default values go from entity to node, and with a copy flag off, bpmn, cmmn, action and document
 * models read name or description back into the entity.
 */
package com.jalvibex.design.engine.impl.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ModelMetadataUtil {

    /**
     * Group 1 captures the quoted logicalFilePath value, and the greedy .* runs to the last quote
     * on the same line.
     */
    public static Pattern LIQUIBASE_LOGICAL_FILE_PATH_PATTERN = Pattern.compile("logicalFilePath=\"(.*)\"");
    
    private static final Collection<ModelType> PALETTE_BASED_MODELS = EnumSet.of(
            ModelType.bpmn, 
            ModelType.cmmn, 
            ModelType.form, 
            ModelType.page, 
            ModelType.decisionService
    );
    
    /**
     * bpmn keeps its description under documentation, and the other palette-based types keep it
     * under description.
     */
    private static String BPMN_DESCRIPTION_PROPERTY_FIELD = "documentation";
    private static String NON_BPMN_DESCRIPTION_PROPERTY_FIELD = "description";
    
    public static void syncMetadataModelAndModelNode(ModelEntity model) {
        syncMetadataModelAndModelNode(model, false, true, true);
    }
    
    /**
     * Syncs the metadata shared between the model and its JSON model node (name, description, key, dates).
     * Depending on the flags, values are copied from the model into the model node, or, for some model types,
     * read back from the model node into the model.
     * 
     * @param model the model whose metadata and model node are synced
     */
    public static void syncMetadataModelAndModelNode(ModelEntity model, boolean changeKey, boolean copyNameFromModel, boolean copyDescriptionFromModel) {
        JsonNode modelNode = model.getModelJsonNode();
        if (modelNode == null) return;

        ModelType modelType = model.getModelType();

        if (modelType == ModelType.liquibase) {
            if (changeKey) {
                // textValue() yields null when the node is not a text node, and the result
                // replaces the node as a new TextNode.
                String jsonText = modelNode.textValue();
                String updatedValue = replaceLiquibaseLogicalFilePathWithKey(jsonText, model.getKey());
                model.setModelJsonNode(TextNode.valueOf(updatedValue));
            }

            return;
        }

        if (PALETTE_BASED_MODELS.contains(modelType)) {
            JsonNode properties = modelNode.path("properties");
            // Without a properties object, a palette-based model is left untouched, key included.
            if (properties.isObject()) {
                ObjectNode propertiesObject = (ObjectNode) properties;
                
                // Dates are always overwritten from the entity, as ISO-8601 UTC text, or as JSON
                // null when unset.
                propertiesObject.put("creationdate", getDateForJson(model.getCreated()));
                propertiesObject.put("modificationdate", getDateForJson(model.getLastUpdated()));

                if (copyNameFromModel) {
                    propertiesObject.put("name", model.getName());

                } else if (modelType == ModelType.bpmn || modelType == ModelType.cmmn) {
                    // A non-empty node name is taken into the entity, and a missing, null or empty
                    // one is filled from the entity instead. Other palette-based types keep both
                    // unchanged.
                    String propertyNameValue = propertiesObject.path("name").asText(null);
                    if (StringUtils.isNotEmpty(propertyNameValue)) {
                        model.setName(propertyNameValue);
                    } else { // name is missing or empty in the model node
                        propertiesObject.put("name", model.getName());
                    }
                }

                if (copyDescriptionFromModel) {
                    // The strings null and ${description}, in any case, are written as JSON null
                    // rather than as text.
                    propertiesObject.put(modelType == ModelType.bpmn ? BPMN_DESCRIPTION_PROPERTY_FIELD : NON_BPMN_DESCRIPTION_PROPERTY_FIELD,
                            model.getDescription() != null && !model.getDescription().equalsIgnoreCase("null") && !model.getDescription().equalsIgnoreCase("${description}") ? model.getDescription() : null);

                } else if (modelType == ModelType.bpmn || modelType == ModelType.cmmn) {
                    // A missing node, JSON null or the text null clears the entity description,
                    // and any other value, even empty, is copied.
                    JsonNode descriptionNode = propertiesObject.path(
                            modelType == ModelType.bpmn ? BPMN_DESCRIPTION_PROPERTY_FIELD : NON_BPMN_DESCRIPTION_PROPERTY_FIELD);
                    if (descriptionNode.isMissingNode() || descriptionNode.isNull() || "null".equalsIgnoreCase(descriptionNode.asText())) {
                        model.setDescription(null);
                    } else {
                        model.setDescription(descriptionNode.asText());
                    }
                }

                if (changeKey) {
                    if (ModelType.decisionService == modelType) {
                        // The definition id is definition_ plus the key, so key approve gives
                        // definition_approve, and the first child shape gets the bare key.
                        propertiesObject.put("id", "definition_" + model.getKey());
                        propertiesObject.put("key", model.getKey());

                        JsonNode childProperties = modelNode.path("childShapes").path(0).path("properties");
                        if (childProperties.isObject()) {
                            ObjectNode decisionServiceNode = (ObjectNode) childProperties;

                            decisionServiceNode.put("id", model.getKey());
                            decisionServiceNode.put("name", model.getName());
                        }
                        
                    } else {
                        propertiesObject.put("id", model.getKey());
                    }
                }
            }

        } else if (modelType == ModelType.dmn) {
            // The dmn name and description are always pushed, and a null description becomes JSON
            // null. The key is replaced only if a key field already exists.
            if (modelNode.isObject()) {
                ObjectNode modelObjectNode = (ObjectNode) modelNode;
                modelObjectNode.put("name", model.getName());
                modelObjectNode.put("description", model.getDescription());

                if (changeKey) {
                    if (modelObjectNode.has("key")) {
                        modelObjectNode.put("key", model.getKey());
                    }
                }
            }

        } else if (modelType == ModelType.palette) {
            if (modelNode.isObject()) {
                ObjectNode modelObjectNode = (ObjectNode) modelNode;
                // A palette names itself by title, and a null description removes the field
                // instead of storing null.
                modelObjectNode.put("title", model.getName());
                String description = model.getDescription();
                if (description != null) {
                    modelObjectNode.put("description", description);
                } else {
                    modelObjectNode.remove("description");
                }
                if (changeKey) {
                    if (modelObjectNode.has("Palette-Id")) {
                        modelObjectNode.put("Palette-Id", model.getKey());
                    }
                }
            }

        } else {
            if (modelNode.isObject()) {
                ObjectNode modelObjectNode = (ObjectNode) modelNode;

                if (changeKey) {
                    if (modelObjectNode.has("key")) {
                        modelObjectNode.put("key", model.getKey());
                    }
                }

                // The name is pushed only if the node already has one, except for action and
                // document, which gain a name when the entity's name is non-empty.
                if (copyNameFromModel) {
                    if (modelObjectNode.has("name")) {
                        modelObjectNode.put("name", model.getName());
                    } else if ((modelType == ModelType.action) || (modelType == ModelType.document)) {
                        if (StringUtils.isNotEmpty(model.getName())) {
                            modelObjectNode.put("name", model.getName());
                        }
                    }

                } else if ((modelType == ModelType.action) || (modelType == ModelType.document)) {
                    // A non-empty node name wins; otherwise a non-empty entity name is written
                    // into the node, and if both are empty nothing changes.
                    String propertyNameValue = modelNode.path("name").asText(null);
                    if (StringUtils.isNotEmpty(propertyNameValue)) {
                        model.setName(propertyNameValue);
                    } else if (StringUtils.isNotEmpty(model.getName())) {
                        modelObjectNode.put("name", model.getName());
                    }
                }

                // The sub type is re-derived on every sync: template defaults to document when
                // templateType is absent or null, and pluginTask and agent default to null.
                if (modelType == ModelType.template) {
                    model.setModelSubType(modelObjectNode.path("templateType").asText("document"));

                } else if (modelType == ModelType.pluginTask) {
                    model.setModelSubType(modelObjectNode.path("taskType").asText(null));
                    
                } else if (modelType == ModelType.agent) {
                    model.setModelSubType(modelObjectNode.path("type").asText(null));
                }
            }
        }
    }

    protected static String getDateForJson(Date date) {
        if (date != null) {
            // Instant.toString gives ISO-8601 in UTC with a trailing Z.
            return date.toInstant()
                    .truncatedTo(ChronoUnit.MILLIS)
                    .toString();
        }
        return null;
    }

    protected static String replaceLiquibaseLogicalFilePathWithKey(String liquibaseModelValue, String newKey) {
        return LiquibaseModelUtil.replaceLogicalFilePath(liquibaseModelValue, newKey);
    }
}
