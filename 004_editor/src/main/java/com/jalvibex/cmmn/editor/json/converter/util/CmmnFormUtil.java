/*
 * Resolves form references between editor JSON properties and CMMN elements. getFormInfo picks the
 * form key using a priority order. A non-empty "-run" property wins first, then an object
 * reference with key and id, then a plain text id looked up in the conversion context, and finally
 * a separate key field. The copy methods move the text of the first extension element with a given
 * name into a JSON property, but only when that property is not yet set. Boolean-looking text is
 * written as a JSON boolean.
 */
package com.jalvibex.cmmn.editor.json.converter.util;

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
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.ExtensionElement;

public class CmmnFormUtil {

    /**
     * Returns the formInfo from the given elementNode
     */
    public static FormInfo getFormInfo(JsonNode elementNode, ModelConversionContext context, String jsonFormReferenceField, String jsonFormKeyField) {
        FormInfo formInfo = new FormInfo();

        // A non-empty "-run" property wins outright: it marks the value static and not an object
        // reference, and the reference field itself is then not read.
        JsonNode staticKeyNode = CommonJsonUtil.getProperty(jsonFormReferenceField + "-run", elementNode);
        if (staticKeyNode != null && !staticKeyNode.isNull() && StringUtils.isNotEmpty(staticKeyNode.asText())) {
            // if the value is set in the static field, we are done.
            formInfo.setStaticValue(true);
            formInfo.setFormKey(staticKeyNode.asText());
            formInfo.setFormReferenceObject(false);

        } else {

            // Reached when the "-run" property is missing, null or empty; an object reference
            // reads key and id, and any other non-empty value is treated as a model id.
            JsonNode formReferenceNode = CommonJsonUtil.getProperty(jsonFormReferenceField, elementNode);
            if (formReferenceNode != null && !formReferenceNode.isNull()) {
                if (formReferenceNode.isObject()) {
                    formInfo.setFormReferenceObject(true);

                    // since we are dealing with an object, the formKey could be present
                    JsonNode formKeyNode = formReferenceNode.get("key");
                    if (formKeyNode != null && !formKeyNode.isNull()) {
                        formInfo.setFormKey(formKeyNode.asText());
                    }

                    // the formId could be present as well
                    JsonNode formIdNode = formReferenceNode.get("id");
                    if (formIdNode != null && !formIdNode.isNull()) {
                        formInfo.setFormId(formIdNode.asText());
                    }
                    if (StringUtils.isNotEmpty(formInfo.getFormKey()) && StringUtils.isEmpty(formInfo.getFormId())) {
                        // when only the formKey is present, the value is static.
                        formInfo.setStaticValue(true);
                    }
                } else if (StringUtils.isNotEmpty(formReferenceNode.asText())) {

                    // a plain text reference is looked up as a model id in the conversion context
                    ModelInfo formInfoValue = lookupFormFromMap(formReferenceNode, context);
                    // A text reference the context does not know leaves the form key unset, which
                    // lets the fallback below supply it.
                    if (formInfoValue != null) {
                        formInfo.setFormKey(formInfoValue.getKey());
                    }
                }
            }
        }

        // Runs after every branch; for example, an unresolved text id or an object with only an id
        // leaves the key empty, so the value of jsonFormKeyField is used.
        if (StringUtils.isEmpty(formInfo.getFormKey())) {
            // The formKey may also be stored on it's own. We do want to use this, if available
            String formKeyValue = CommonJsonUtil.getPropertyValueAsString(jsonFormKeyField, elementNode);
            if (StringUtils.isNotEmpty(formKeyValue)) {
                formInfo.setFormKey(formKeyValue);
            }
        }

        return formInfo;
    }

    /**
     * Returns null when the node or context is null or the context holds no model for the derived
     * value; text nodes use their text, other nodes their "id" child.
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

    /**
     * Adds the form reference for the given formKey to the JSON properties.
     */
    public static void addFormInformationToJson(BaseElement element, String formKey, ObjectNode propertiesNode, String jsonFieldFormReference, JsonConversionContext context) {
        // Delegates with ModelType.form, so the reference is resolved against form models in the
        // context.
        CommonJsonUtil.addModelInformationToJson(ModelType.form, formKey, propertiesNode, jsonFieldFormReference, context);
    }

    /**
     * Add extension element to the JSON structure if not already present. The name of the extension is used.
     */
    public static void copyExtensionFieldToJson(BaseElement element, ObjectNode propertiesNode, String jsonFieldFormReference, String extensionElementName) {

        // Leaves an existing property untouched, so a value written earlier takes precedence over
        // the extension element.
        if (!propertiesNode.has(jsonFieldFormReference)) {
            List<ExtensionElement> formReferenceElements = element.getExtensionElements().get(extensionElementName);
            if (formReferenceElements != null) {
                // Uses only the first element with that name; later elements of the same name are
                // ignored.
                ExtensionElement referenceElement = formReferenceElements.get(0);

                String formElementId = referenceElement.getElementText();
                if (StringUtils.isNotEmpty(formElementId)) {
                    propertiesNode.put(jsonFieldFormReference, formElementId);
                }
            }
        }
    }

    public static void copyBooleanExtensionFieldToJson(BaseElement element, ObjectNode propertiesNode, String jsonFieldFormReference, String extensionElementName) {

        // Same precedence rule as copyExtensionFieldToJson: an existing property is never
        // overwritten.
        if (!propertiesNode.has(jsonFieldFormReference)) {
            List<ExtensionElement> formReferenceElements = element.getExtensionElements().get(extensionElementName);
            if (formReferenceElements != null) {
                ExtensionElement referenceElement = formReferenceElements.get(0);

                String elementText = referenceElement.getElementText();

                if (StringUtils.isNotEmpty(elementText)) {
                    // For example, "TRUE" becomes the JSON boolean true, while "yes" is kept as
                    // the string "yes".
                    if (isBooleanType(elementText)) {
                        propertiesNode.put(jsonFieldFormReference, Boolean.valueOf(elementText));
                    } else {
                        propertiesNode.put(jsonFieldFormReference, elementText);
                    }
                }
            }
        }
    }

    /**
     * The check ignores case and accepts only the words true and false; null yields false because
     * equalsIgnoreCase rejects it.
     */
    public static boolean isBooleanType(String value) {
        boolean isBoolean = false;
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            isBoolean = true;
        }
        return isBoolean;
    }
}
