/*
 * Turns a CMMN ServiceTask's init-variables settings back into editor JSON by writing into the
 * given properties node. It runs in two parts. First it finds the overwrite setting, looking in
 * the extension elements and then in the field extensions. Then it looks for variable mappings:
 * each `variableMapping` extension element becomes one item under `initvariablemap`, and its value
 * is turned into a JSON number or boolean when its value type calls for it. If there are no such
 * elements, it falls back to an `initvariablemap` field extension, which is written as an
 * expression value.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;

public class InitVariablesJsonEnhancer implements CustomServiceTaskJsonEnhancer, EditorJsonConstants {

    /**
     * These value types are matched case-sensitively by the switch below; any other type, such as
     * dataDictionary, keeps its value as plain text.
     */
    private static final String VALUE_TYPE_INTEGER = "integer";
    private static final String VALUE_TYPE_LONG = "long";
    private static final String VALUE_TYPE_DOUBLE = "double";
    private static final String VALUE_TYPE_BOOLEAN = "boolean";
    private static final String VALUE_TYPE_JSON_ARRAY = "jsonArray";

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        // Only the first overwrite extension element is read; any later ones are ignored.
        List<ExtensionElement> overwriteExtensions = extensionElements.getOrDefault(InitVariablesServiceTaskJsonConverter.PROPERTY_OVERWRITE, Collections.emptyList());
        String overwrite;
        if (!overwriteExtensions.isEmpty()) {
            overwrite = overwriteExtensions.get(0).getElementText();

        } else {
            // Fallback: a field extension named exactly overwrite, using its expression when that
            // is non-blank and its string value otherwise; blank results are dropped.
            overwrite = serviceTask.getFieldExtensions().stream()
                .filter(field -> InitVariablesServiceTaskJsonConverter.PROPERTY_OVERWRITE.equals(field.getFieldName()))
                .map(extension -> StringUtils.defaultIfBlank(extension.getExpression(), extension.getStringValue()))
                .filter(StringUtils::isNotBlank)
                .findAny()
                .orElse(null);
        }
        if (overwrite != null) {
            // A value of "TRUE" or "false" becomes a JSON boolean, while something like "${flag}"
            // is kept as a string so the expression survives.
            if (!"true".equalsIgnoreCase(overwrite) && !"false".equalsIgnoreCase(overwrite)) {
                propertiesNode.put(InitVariablesServiceTaskJsonConverter.PROPERTY_OVERWRITE, overwrite);
                
            } else {
                propertiesNode.put(InitVariablesServiceTaskJsonConverter.PROPERTY_OVERWRITE, Boolean.valueOf(overwrite));
            }
        }

        List<ExtensionElement> variableMappingExtensions = extensionElements.getOrDefault(InitVariablesServiceTaskJsonConverter.ELEMENT_VARIABLE_MAPPING, Collections.emptyList());
        if (!variableMappingExtensions.isEmpty()) {
            ObjectNode initVariableMapNode = propertiesNode.putObject("initvariablemap");
            // Each mapping element becomes exactly one item below, so this count always equals the
            // length of items.
            initVariableMapNode.put("totalCount", variableMappingExtensions.size());

            ArrayNode itemsNode = initVariableMapNode.putArray("items");
            for (ExtensionElement variableMappingExtension : variableMappingExtensions) {

                // All mapping attributes are read with no namespace, to match how the converter
                // writes them.
                String valueType = variableMappingExtension.getAttributeValue(null, InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE_TYPE);
                String value = variableMappingExtension.getAttributeValue(null, InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE);
                ObjectNode itemNode = itemsNode.addObject();
                itemNode.put(InitVariablesServiceTaskJsonConverter.PROPERTY_TARGET, variableMappingExtension.getAttributeValue(null, InitVariablesServiceTaskJsonConverter.PROPERTY_TARGET))
                    .put(InitVariablesServiceTaskJsonConverter.PROPERTY_NAME, variableMappingExtension.getAttributeValue(null, InitVariablesServiceTaskJsonConverter.PROPERTY_NAME))
                    .put(InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE_TYPE, valueType)
                    .put(InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE_EXPRESSION, variableMappingExtension.getAttributeValue(null, InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE_EXPRESSION));

                if ("dataDictionary".equalsIgnoreCase(valueType)) {
                    String dataDictionaryModelKey = variableMappingExtension.getAttributeValue(null, InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE_DATA_DICTIONARY_MODEL_KEY);
                    String dataDictionaryTypeName = variableMappingExtension.getAttributeValue(null, InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE_DATA_DICTIONARY_TYPE_NAME);
                    // Both parts are needed; with only a model key, no typeReference object is
                    // written, which is the same rule the converter applies when reading it back.
                    if (StringUtils.isNotEmpty(dataDictionaryModelKey) && StringUtils.isNotEmpty(dataDictionaryTypeName)) {
                        ObjectNode typeReferenceNode = itemNode.putObject("typeReference");
                        typeReferenceNode.put("modelKey", dataDictionaryModelKey);
                        typeReferenceNode.put("typeName", dataDictionaryTypeName);
                    }
                }

                // A malformed number throws NumberFormatException here; for example, value "12a"
                // with type integer fails instead of being passed through.
                if (StringUtils.isNotEmpty(value) && StringUtils.isNotEmpty(valueType)) {
                    switch (valueType) {
                        case VALUE_TYPE_INTEGER:
                        case VALUE_TYPE_LONG:
                            // Both integer and long are parsed as long, so "42" becomes the JSON
                            // number 42 in either case.
                            itemNode.put(InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE, Long.parseLong(value));
                            break;

                        case VALUE_TYPE_JSON_ARRAY:
                            // The JSON array is kept as its raw text and is not parsed into a JSON
                            // node.
                            itemNode.put(InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE, value);
                            break;

                        case VALUE_TYPE_BOOLEAN:
                            // Any text other than a case-insensitive "true" becomes false; for
                            // example, "yes" gives false.
                            itemNode.put(InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE, Boolean.parseBoolean(value));
                            break;

                        case VALUE_TYPE_DOUBLE:
                            itemNode.put(InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE, Double.parseDouble(value));
                            break;

                        default:
                            itemNode.put(InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE, value);
                    }

                } else {
                    // If the value or the type is null or empty, the value is copied unchanged, so
                    // a missing value ends up as JSON null.
                    itemNode.put(InitVariablesServiceTaskJsonConverter.PROPERTY_VALUE, value);
                }

            }

        } else {
            // Unlike the overwrite lookup, the field name is matched without regard to case here.
            String initVariableMap = serviceTask.getFieldExtensions().stream()
                .filter(field -> InitVariablesServiceTaskJsonConverter.PROPERTY_INIT_VARIABLE_MAP.equalsIgnoreCase(field.getFieldName()))
                .map(extension -> StringUtils.defaultIfBlank(extension.getExpression(), extension.getStringValue()))
                .filter(StringUtils::isNotBlank)
                .findAny()
                .orElse(null);
            if (initVariableMap != null) {
                // The found text is stored through CommonJsonUtil as an expression property of
                // kind "Complex", not as an items list.
                CommonJsonUtil.setPropertyExpressionValue(InitVariablesServiceTaskJsonConverter.PROPERTY_INIT_VARIABLE_MAP, initVariableMap, propertiesNode, "Complex");
            }
        }
    }

}
