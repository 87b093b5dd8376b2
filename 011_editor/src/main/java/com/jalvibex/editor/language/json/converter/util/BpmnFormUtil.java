/*
 * Reads a form reference from an element's JSON properties into a FormInfo and writes form
 * references back into JSON properties. getFormInfo checks three places in order: a "-run"
 * property holding a literal key, then the reference field as an object or as a text id, then a
 * separate key field. A text id is resolved to a key through the ModelConversionContext.
 * copyFormKeyFieldFromExtensionElements fills the reference field from an element's extension
 * elements when the JSON lacks it.
 */
package com.jalvibex.editor.language.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.model.FormInfo;
import com.jalvibex.editor.language.json.model.ModelInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.ExtensionElement;

public class BpmnFormUtil {

  /**
   * A non-empty "-run" property wins outright and marks the key static. Otherwise the reference
   * field is read, and the key field is consulted only if no key came out. Example: a reference of
   * {"key":"approve"} with no id yields key "approve" with staticValue true.
   */
  public static FormInfo getFormInfo(JsonNode elementNode, ModelConversionContext context, String jsonFormReferenceField, String jsonFormKeyField) {

    FormInfo formInfo = new FormInfo();

    JsonNode staticFormKeyNode = CommonJsonUtil.getProperty(jsonFormReferenceField + "-run", elementNode);
    // A JSON null or an empty text here does not count, so control falls through to the reference
    // field.
    if (staticFormKeyNode != null && staticFormKeyNode.isNull() == false && StringUtils.isNotEmpty(staticFormKeyNode.asText())) {
      formInfo.setStaticValue(true);
      formInfo.setFormKey(staticFormKeyNode.asText());
      formInfo.setFormReferenceObject(false);

    } else {
      JsonNode formReferenceNode = CommonJsonUtil.getProperty(jsonFormReferenceField, elementNode);

      if (formReferenceNode != null && formReferenceNode.isNull() == false) {

        // An object reference supplies the key and id directly, with no lookup in the context.
        if (formReferenceNode.isObject()) {
          formInfo.setFormReferenceObject(true);

          JsonNode formKeyNode = formReferenceNode.get("key");
          if (formKeyNode != null && formKeyNode.isNull() == false) {
            formInfo.setFormKey(formKeyNode.asText());
          }

          JsonNode formIdNode = formReferenceNode.get("id");
          if (formIdNode != null && formIdNode.isNull() == false) {
            formInfo.setFormId(formIdNode.asText());
          }

          // A key without an id is taken as a literal key, not one tied to a known form model.
          if (StringUtils.isNotEmpty(formInfo.getFormKey()) && StringUtils.isEmpty(formInfo.getFormId())) {
            formInfo.setStaticValue(true);
          }

        } else if (StringUtils.isNotEmpty(formReferenceNode.asText())) {

          // A plain text reference is treated as a form id and resolved through the context.

          ModelInfo formModelValue = lookupFormFromMap(formReferenceNode, context);
          // If the context has no model for the id, the key stays empty and the fallback below is
          // tried.
          if (formModelValue != null) {
            formInfo.setFormKey(formModelValue.getKey());
          }
        }
      }
    }

    // This also runs after the "-run" and object branches, but by then a key is usually set.
    if (StringUtils.isEmpty(formInfo.getFormKey())) {
      // Fall back to the separate form key field

      String formKeyValue = CommonJsonUtil.getPropertyValueAsString(jsonFormKeyField, elementNode);
      if (StringUtils.isNotEmpty(formKeyValue)) {
        formInfo.setFormKey(formKeyValue);
      }
    }
    return formInfo;
  }

  /**
   * Accepts either a text node holding the id or an object carrying an "id" field. It returns null
   * when either argument is null or the context has no model for that id.
   */
  protected static ModelInfo lookupFormFromMap(JsonNode formReferenceNode, ModelConversionContext context) {

    if (formReferenceNode != null && context != null) {
      String formReferenceValue = null;

      if (formReferenceNode.isTextual()) {
        formReferenceValue = formReferenceNode.asText();
      } else if (formReferenceNode.get("id") != null) {
        formReferenceValue = formReferenceNode.get("id").asText();
      }

      if (context.hasModelInfoForId(formReferenceValue)) {
        return context.getModelInfoForId(formReferenceValue);
      }
    }
    return null;
  }

  public static void addFormInformationToJson(BaseElement element, String formKey, ObjectNode propertiesNode,
                                              String jsonFieldFormReference, JsonConversionContext context) {

    CommonJsonUtil.addModelInformationToJson(ModelType.form, formKey, propertiesNode, jsonFieldFormReference, context);
  }

  /**
   * Existing JSON values are never overwritten; only a missing field is filled.
   */
  public static void copyFormKeyFieldFromExtensionElements(BaseElement element, ObjectNode propertiesNode, String jsonFieldFormReference) {
    if (propertiesNode.has(jsonFieldFormReference) == false) {

      // Copy the field from the extension elements so that it is present in the json.

      List<ExtensionElement> formReferenceElements = element.getExtensionElements().get(jsonFieldFormReference);

      if (formReferenceElements != null) {
        // Only the first extension element with that name is used; an empty element text leaves
        // the JSON unchanged.
        ExtensionElement referenceElement = formReferenceElements.get(0);
        String formElementId = referenceElement.getElementText();
        if (StringUtils.isNotEmpty(formElementId)) {
          propertiesNode.put(jsonFieldFormReference, formElementId);
        }
      }
    }
  }
}
