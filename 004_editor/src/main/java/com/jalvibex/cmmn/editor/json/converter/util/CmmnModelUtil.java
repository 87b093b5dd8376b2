package com.jalvibex.cmmn.editor.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.model.ModelInfo;
import com.jalvibex.editor.language.json.model.ModelReferenceInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;

/**
 * Resolves generic model references from editor JSON, and writes model references back with the
 * design-side id when the model is known.
 */
public class CmmnModelUtil {

    public static ModelReferenceInfo getModelReferenceInfo(JsonNode elementNode, ModelConversionContext context, String jsonModelReferenceField, String jsonModelKeyField) {
        ModelReferenceInfo modelReferenceInfo = new ModelReferenceInfo();

        // A non-empty "-run" field takes precedence and marks the key as static, not as an object
        // reference.
        JsonNode staticKeyNode = CommonJsonUtil.getProperty(jsonModelReferenceField + "-run", elementNode);
        if (staticKeyNode != null && !staticKeyNode.isNull() && StringUtils.isNotEmpty(staticKeyNode.asText())) {
            // if the value is set in the static field, we are done.
            modelReferenceInfo.setStaticValue(true);
            modelReferenceInfo.setModelKey(staticKeyNode.asText());
            modelReferenceInfo.setModelReferenceObject(false);

        } else {

            JsonNode modelReferenceNode = CommonJsonUtil.getProperty(jsonModelReferenceField, elementNode);
            if (modelReferenceNode != null && !modelReferenceNode.isNull()) {
                if (modelReferenceNode.isObject()) {
                    modelReferenceInfo.setModelReferenceObject(true);

                    // since we are dealing with an object, the modelKey could be present
                    JsonNode modelKeyNode = modelReferenceNode.get("key");
                    if (modelKeyNode != null && !modelKeyNode.isNull()) {
                        modelReferenceInfo.setModelKey(modelKeyNode.asText());
                    }

                    // the modelId could be present as well
                    JsonNode modelIdNode = modelReferenceNode.get("id");
                    if (modelIdNode != null && !modelIdNode.isNull()) {
                        modelReferenceInfo.setModelId(modelIdNode.asText());
                    }
                    // A key without an id counts as static. An id keeps the reference non-static.
                    if (StringUtils.isNotEmpty(modelReferenceInfo.getModelKey()) && StringUtils.isEmpty(modelReferenceInfo.getModelId())) {
                        // when only the modelKey is present, the value is static.
                        modelReferenceInfo.setStaticValue(true);
                    }
                } else if (StringUtils.isNotEmpty(modelReferenceNode.asText())) {

                    // a plain text reference is looked up as a model id in the conversion context
                    ModelInfo modelInfoValue = lookupModelFromMap(modelReferenceNode, context);
                    if (modelInfoValue != null) {
                        modelReferenceInfo.setModelKey(modelInfoValue.getKey());
                    }
                }
            }
        }

        // This fallback applies only when no key was found above, so it never overrides an earlier
        // result.
        if (StringUtils.isEmpty(modelReferenceInfo.getModelKey())) {
            // The modelKey may also be stored on it's own. We do want to use this, if available
            String modelKeyValue = CommonJsonUtil.getPropertyValueAsString(jsonModelKeyField, elementNode);
            if (StringUtils.isNotEmpty(modelKeyValue)) {
                modelReferenceInfo.setModelKey(modelKeyValue);
            }
        }

        return modelReferenceInfo;
    }
    
    
    /**
     * Returns null when either argument is null or the context has no model with that id.
     */
    protected static ModelInfo lookupModelFromMap(JsonNode modelReferenceNode, ModelConversionContext context) {
        if (modelReferenceNode != null && context != null) {
            String modelReferenceValue = null;
            if (modelReferenceNode.isTextual()) {
                modelReferenceValue = modelReferenceNode.asText();
            } else if (modelReferenceNode.get("id") != null) {
                modelReferenceValue = modelReferenceNode.get("id").asText();
            }

            if (context.hasModelInfoForId(modelReferenceValue)) {
                return context.getModelInfoForId(modelReferenceValue);
            }
        }

        return null;
    }

    /**
     * Adds the complete modelId, as it can be found in the flowable-design application.
     * If the model is not found, "importId_" followed by the modelKey is set for the id value, but the modelKey is left untouched.
     */
    public static void addModelInformationToJson(BaseElement element, String modelKey, ModelType modelType, ObjectNode propertiesNode, String jsonFieldModelReference, JsonConversionContext context) {
        // An unknown key, or a null context, gives an import placeholder id. For example, key
        // "orderCase" becomes {"id": "importId_orderCase", "key": "orderCase"}. An empty key
        // writes nothing, and putObject replaces any existing field.
        if (StringUtils.isNotEmpty(modelKey)) {

            if (context != null && context.hasModelInfoForKey(modelKey, modelType)) {
                String modelIdRefValue = context.getModelInfoByKey(modelKey, modelType).getId();
                ObjectNode modelRefNode = propertiesNode.putObject(jsonFieldModelReference);
                modelRefNode.put("id", modelIdRefValue);
                modelRefNode.put("key", modelKey);

            } else {
                ObjectNode modelRefNode = propertiesNode.putObject(jsonFieldModelReference);
                modelRefNode.put("id", "importId_" + modelKey);
                modelRefNode.put("key", modelKey);
            }
        }
    }
}
