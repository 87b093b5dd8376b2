/*
 * Converts model references between an element's JSON properties and ModelReferenceInfo or JSON
 * objects, using the same steps as the form helper but for any model type. getModelReferenceInfo
 * resolves a key from a "-run" literal, an object reference, a text id looked up in the
 * ModelConversionContext, or a fallback key field, in that order. addModelInformationToJson does
 * the reverse and writes an {"id","key"} object, taking the id from the JsonConversionContext when
 * it knows the key.
 */
package com.jalvibex.editor.language.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.model.ModelInfo;
import com.jalvibex.editor.language.json.model.ModelReferenceInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;

public class BpmnModelUtil {

  /**
   * Example: if the reference field is the text "m7" and the context maps "m7" to a model with key
   * "invoice", the result has key "invoice" and staticValue false. If "m7" is unknown, the key
   * comes from jsonModelKeyField if that is non-empty.
   */
  public static ModelReferenceInfo getModelReferenceInfo(JsonNode elementNode, ModelConversionContext context, String jsonModelReferenceField,
                                                         String jsonModelKeyField) {

    ModelReferenceInfo modelReferenceInfo = new ModelReferenceInfo();

    JsonNode staticKeyNode = CommonJsonUtil.getProperty(jsonModelReferenceField + "-run", elementNode);
    // A non-empty "-run" value skips the reference field entirely and is taken as a static key.
    if (staticKeyNode != null && staticKeyNode.isNull() == false && StringUtils.isNotEmpty(staticKeyNode.asText())) {
      modelReferenceInfo.setStaticValue(true);
      modelReferenceInfo.setModelKey(staticKeyNode.asText());
      modelReferenceInfo.setModelReferenceObject(false);

    } else {
      JsonNode modelReferenceNode = CommonJsonUtil.getProperty(jsonModelReferenceField, elementNode);

      if (modelReferenceNode != null && modelReferenceNode.isNull() == false) {

        if (modelReferenceNode.isObject()) {
          modelReferenceInfo.setModelReferenceObject(true);

          JsonNode modelKeyNode = modelReferenceNode.get("key");
          if (modelKeyNode != null && modelKeyNode.isNull() == false) {
            modelReferenceInfo.setModelKey(modelKeyNode.asText());
          }

          JsonNode modelIdNode = modelReferenceNode.get("id");
          if (modelIdNode != null && modelIdNode.isNull() == false) {
            modelReferenceInfo.setModelId(modelIdNode.asText());
          }

          // A key with no id means the reference names a model only by key, so it is flagged
          // static.
          if (StringUtils.isNotEmpty(modelReferenceInfo.getModelKey()) && StringUtils.isEmpty(modelReferenceInfo.getModelId())) {
            modelReferenceInfo.setStaticValue(true);
          }

        } else if (StringUtils.isNotEmpty(modelReferenceNode.asText())) {

          // A plain text reference is treated as a model id and resolved through the context.

          ModelInfo modelInfoValue = lookupModelFromMap(modelReferenceNode, context);
          if (modelInfoValue != null) {
            modelReferenceInfo.setModelKey(modelInfoValue.getKey());
          }
        }
      }
    }

    // This is the last source tried; an empty result leaves the model key unset.
    if (StringUtils.isEmpty(modelReferenceInfo.getModelKey())) {
      // Fall back to the separate model key field

      String modelKeyValue = CommonJsonUtil.getPropertyValueAsString(jsonModelKeyField, elementNode);
      if (StringUtils.isNotEmpty(modelKeyValue)) {
        modelReferenceInfo.setModelKey(modelKeyValue);
      }
    }
    return modelReferenceInfo;
  }


  /**
   * A null node or null context, a node without a usable id, or an id unknown to the context all
   * give null.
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

  public static void addModelInformationToJson(BaseElement element, String modelKey, ModelType modelType,
                                               ObjectNode propertiesNode, String jsonFieldModelReference, JsonConversionContext context) {
    // An empty key writes nothing, so the reference field keeps whatever it already held.
    if (StringUtils.isNotEmpty(modelKey)) {

      if (context != null && context.hasModelInfoForKey(modelKey, modelType)) {
        String modelIdRefValue = context.getModelInfoByKey(modelKey, modelType).getId();
        // putObject replaces any existing value under this field name.
        ObjectNode modelRefNode = propertiesNode.putObject(jsonFieldModelReference);
        modelRefNode.put("id", modelIdRefValue);
        modelRefNode.put("key", modelKey);

      } else {
        ObjectNode modelRefNode = propertiesNode.putObject(jsonFieldModelReference);
        // With no matching model in the context, a placeholder id is built from the key; for
        // example, key "invoice" gives id "importId_invoice".
        modelRefNode.put("id", "importId_" + modelKey);
        modelRefNode.put("key", modelKey);
      }


    }
  }


}
