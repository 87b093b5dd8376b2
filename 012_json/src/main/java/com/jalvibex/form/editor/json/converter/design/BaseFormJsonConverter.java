/*
 * Shared helpers that copy values from an editor shape's properties node into a runtime model
 * node, skipping missing or empty values so the output carries only keys that are set. String,
 * typed and translated values each have a helper. The translated path writes the base value first
 * and then a nested i18n object keyed by language code, with one extra entry for the translation
 * key. Subclasses call these helpers while processing shapes.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.form.editor.json.constants.EditorJsonConstants;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseFormJsonConverter implements EditorJsonConstants {

    /**
     * Copies the text at editorPropertyName into node under propertyName; a missing or JSON null
     * value reads as null through asText(null) and is not written.
     */
    protected void addStringProperty(String propertyName,
                                     String editorPropertyName,
                                     JsonNode properties,
                                     ObjectNode node) {
        String value = properties.path(editorPropertyName).asText(null);
        putValueIfNotEmpty(propertyName,
                           value,
                           node);
    }

    /**
     * Writes the plain value, then looks for a suffixed property for every secondary language of
     * the model context. Example: propertyName "label", editor name "label" and languages [de]
     * read "label_de" into i18n.de.label and "label_i18n-key" into i18n.key.label.
     */
    protected void addI18nStringTranslatableProperty(String propertyName,
                                                     String editorPropertyName,
                                                     JsonNode properties,
                                                     ObjectNode node,
                                                     FormDesignStencilJsonConverter.ShapeConversionContext context) {
        addStringProperty(propertyName,
                          editorPropertyName,
                          properties,
                          node);
        String value = properties.path(editorPropertyName).asText(null);
        putValueIfNotEmpty(propertyName,
                           value,
                           node);
        ModelConversionContext modelContext = context.modelContext();
        for (String langCode : modelContext.getSecondaryLanguageCodes()) {
            addI18nStringProperty(propertyName,
                                  editorPropertyName,
                                  properties,
                                  node,
                                  langCode);
        }
        addI18nStringProperty(propertyName,
                              editorPropertyName,
                              properties,
                              node,
                              "i18n-key");
    }

    /**
     * Reads editorPropertyName_langCode and nests it under i18n; the code "i18n-key" is stored
     * under the object name "key" instead. The intermediate objects are created only after a
     * non-empty value is found, so a language with no value leaves no empty object behind.
     */
    protected void addI18nStringProperty(String propertyName,
                                         String editorPropertyName,
                                         JsonNode properties,
                                         ObjectNode node,
                                         String langCode) {
        if (StringUtils.isNotEmpty(langCode)) {
            String value = properties.path(editorPropertyName + "_" + langCode).asText(null);
            if (StringUtils.isNotEmpty(value)) {
                node.withObjectProperty(I18N)
                    .withObjectProperty(langCode.equals("i18n-key") ? "key" : langCode)
                    .put(propertyName,
                         value);
            }
        }
    }

    protected void putValueIfNotEmpty(String key,
                                      String value,
                                      ObjectNode node) {
        if (StringUtils.isNotEmpty(value)) {
            node.put(key,
                     value);
        }
    }

    /**
     * Keeps the JSON type where it can: booleans stay boolean, int and long become long, doubles
     * stay double, and arrays and objects are attached as the same node. Anything else is written
     * as text only when non-empty, so missing and null nodes add nothing.
     */
    protected void putValueIfNotEmpty(String key,
                                      JsonNode value,
                                      ObjectNode node) {
        if (value.isBoolean()) {
            node.put(key,
                     value.asBoolean());
        } else if (value.isInt() || value.isLong()) {
            node.put(key,
                     value.asLong());
        } else if (value.isDouble()) {
            node.put(key,
                     value.asDouble());
        } else if (value.isArray() || value.isObject()) {
            node.set(key,
                     value);
        } else {
            String textValue = value.asText(null);
            putValueIfNotEmpty(key, 
                               textValue,
                               node);
        }
    }

    /**
     * Looks up propertyId and, when it is absent, its lower-case form, so "dataModel" also matches
     * "datamodel". If neither exists, a missing node is returned, never null.
     */
    protected JsonNode getPropertyValue(String propertyId,
                                        JsonNode properties) {
        JsonNode propertyValue = properties.path(propertyId);
        if (propertyValue.isMissingNode()) {
            // fall back to the lower-case variant of the property name
            propertyValue = properties.path(propertyId.toLowerCase(Locale.ROOT));
        }
        return propertyValue;
    }
}
