/*
 * Copies variable-initialisation settings from a service task into the editor's JSON properties:
 * an "overwrite" flag and an "initvariablemap" table. Each setting is looked up first among
 * extension elements and, when none exist, among field extensions. Variable mapping elements
 * become items whose value is converted according to the item's valueType. A map found as a field
 * extension is handed to CommonJsonUtil as an expression value tagged "Complex".
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.constants.NamespaceConstants;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.ServiceTask;

public class InitVariablesJsonEnhancer implements CustomServiceTaskJsonEnhancer, NamespaceConstants {
    
    /**
     * The switch below matches these names case-sensitively, so "Integer" or "LONG" fall to the
     * default branch and keep the value as text.
     */
    private static final String VALUE_TYPE_INTEGER = "integer";
    private static final String VALUE_TYPE_LONG = "long";
    private static final String VALUE_TYPE_DOUBLE = "double";
    private static final String VALUE_TYPE_BOOLEAN = "boolean";
    private static final String VALUE_TYPE_JSON_ARRAY = "jsonArray";
    
    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        
        List<ExtensionElement> overwriteExtensions = extensionElements.getOrDefault("overwrite", Collections.emptyList());
        String overwrite;
        if (!overwriteExtensions.isEmpty()) {
            overwrite = overwriteExtensions.get(0).getElementText();
        } else {
            // This is the fallback when no "overwrite" element exists. It takes a field extension
            // named exactly "overwrite", prefers its expression over its string value, and skips
            // blank ones. If none qualifies, overwrite stays null and no property is written.
            overwrite = serviceTask.getFieldExtensions().stream() 
                .filter(field -> "overwrite".equals(field.getFieldName()))
                .map(extension -> StringUtils.defaultIfBlank(extension.getExpression(), extension.getStringValue()))
                .filter(StringUtils::isNotBlank)
                .findAny()
                .orElse(null);
        }
        
        if (overwrite != null) {
            // "true" or "false" in any case become JSON booleans, so "TRUE" gives true. Any other
            // text, such as an expression, is kept as a string.
            if ("true".equalsIgnoreCase(overwrite) || "false".equalsIgnoreCase(overwrite)) {
                propertiesNode.put("overwrite", Boolean.valueOf(overwrite));
            } else {
                propertiesNode.put("overwrite", overwrite);
            }
        }
        
        List<ExtensionElement> variableMappingExtensions = extensionElements.getOrDefault("variableMapping", Collections.emptyList());
        if (!variableMappingExtensions.isEmpty()) {
            ObjectNode initVariableMapNode = propertiesNode.putObject("initvariablemap");
            
            // totalCount equals the number of mapping elements, and therefore the number of items,
            // because the loop adds exactly one item per element.
            initVariableMapNode.put("totalCount", variableMappingExtensions.size());
            
            ArrayNode itemsNode = initVariableMapNode.putArray("items");
            
            for (ExtensionElement variableMappingExtension : variableMappingExtensions) {
                // Attributes are read with a null namespace.
                String valueType = variableMappingExtension.getAttributeValue(null, "valueType");
                String value = variableMappingExtension.getAttributeValue(null, "value");
                
                ObjectNode itemNode = itemsNode.addObject();
                itemNode.put("target", variableMappingExtension.getAttributeValue(null, "target"))
                    .put("name", variableMappingExtension.getAttributeValue(null, "name"))
                    .put("valueType", valueType)
                    .put("valueExpression", variableMappingExtension.getAttributeValue(null, "valueExpression"));
                
                // A type reference is attached only for the "dataDictionary" valueType, compared
                // ignoring case, and only when both the model key and the type name are non-empty.
                if ("dataDictionary".equalsIgnoreCase(valueType)) {
                    String dataDictionaryModelKey = variableMappingExtension.getAttributeValue(null, "dataDictionaryModelKey");
                    String dataDictionaryTypeName = variableMappingExtension.getAttributeValue(null, "dataDictionaryTypeName");
                    
                    if (StringUtils.isNotEmpty(dataDictionaryModelKey) && StringUtils.isNotEmpty(dataDictionaryTypeName)) {
                        ObjectNode typeReferenceNode = itemNode.putObject("typeReference");
                        typeReferenceNode.put("modelKey", dataDictionaryModelKey);
                        typeReferenceNode.put("typeName", dataDictionaryTypeName);
                    }
                }
                
                if (StringUtils.isNotEmpty(value) && StringUtils.isNotEmpty(valueType)) {
                    
                    // The string switch is case-sensitive. "integer" and "long" both parse to a
                    // long, so "42" stores the number 42, and non-numeric text throws
                    // NumberFormatException out of this method. "boolean" gives false for anything
                    // but "true", while "jsonArray" and unknown types keep the text.
                    switch (valueType) {
                    case VALUE_TYPE_JSON_ARRAY:
                        itemNode.put("value", value);
                        break;
                    
                    case VALUE_TYPE_INTEGER:
                    case VALUE_TYPE_LONG:
                        itemNode.put("value", Long.parseLong(value));
                        break;
                    
                    case VALUE_TYPE_BOOLEAN:
                        itemNode.put("value", Boolean.parseBoolean(value));
                        break;
                    
                    case VALUE_TYPE_DOUBLE:
                        itemNode.put("value", Double.parseDouble(value));
                        break;
                        
                    default:
                        itemNode.put("value", value);
                        break;
                    }
                    
                } else {
                    // With an empty value or valueType the raw value is stored unconverted, and a
                    // missing value becomes a JSON null.
                    itemNode.put("value", value);
                }
            }
            
        } else {
            // This runs only when there are no variableMapping elements. Here the field name is
            // matched ignoring case, unlike the "overwrite" lookup above.
            String initVariableMap = serviceTask.getFieldExtensions().stream()
                .filter(field -> "initvariablemap".equalsIgnoreCase(field.getFieldName()))
                .map(extension -> StringUtils.defaultIfBlank(extension.getExpression(), extension.getStringValue()))
                .filter(StringUtils::isNotBlank)
                .findAny()
                .orElse(null);
            if (initVariableMap != null) {
                CommonJsonUtil.setPropertyExpressionValue("initvariablemap", initVariableMap, propertiesNode, "Complex");
            }
        }
    }
    
}
