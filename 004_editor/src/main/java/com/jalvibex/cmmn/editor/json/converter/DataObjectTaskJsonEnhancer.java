/*
 * Rebuilds the editor's JSON properties for a data-object ServiceTask from its flowable extension
 * elements, mirroring what DataObjectTaskJsonConverter.convertJsonToElement writes. The type
 * attribute of the first dataObjectMapping element chooses which configuration object is created
 * under propertiesNode. The definition key, operation key, input parameters, input variable name
 * and delete flag go inside that object. The output variable name and transient flag go on
 * propertiesNode itself. A task without a mapping element, or with a mapping that has no
 * attributes, is left unchanged. A missing or unknown type throws FlowableIllegalStateException.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.ExtensionAttribute;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.common.engine.api.FlowableIllegalStateException;

public class DataObjectTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, EditorJsonConstants {

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        List<ExtensionElement> dataObjectMappingExtensions = extensionElements
                .getOrDefault(DataObjectTaskJsonConverter.ELEMENT_DATA_OBJECT_MAPPING, Collections.emptyList());

        // A task with no mapping element is not treated as a data-object task, so nothing is added
        // to the properties.
        if (dataObjectMappingExtensions.isEmpty()) {
            return;
        }

        ExtensionElement dataObjectMappingExtension = dataObjectMappingExtensions.get(0);
        // A mapping without attributes is also skipped silently. A mapping that has attributes but
        // lacks type is an error.
        if (dataObjectMappingExtension.getAttributes() == null) {
            return;
        }
        List<ExtensionAttribute> typeAttributes = dataObjectMappingExtension.getAttributes()
                .get(DataObjectTaskJsonConverter.ATTRIBUTE_TYPE);
        if (typeAttributes == null || typeAttributes.isEmpty()) {
            throw new FlowableIllegalStateException(
                    "Data Object Service task " + serviceTask.getId() + " must have a type");
        }

        ObjectNode configurationNode;
        // The type text is copied verbatim into operationType. For example, "Create" selects
        // createdataobjectconfiguration and stores operationType "Create".
        String type = typeAttributes.get(0).getValue();
        if (DataObjectTaskJsonConverter.TYPE_CREATE.equalsIgnoreCase(type)) {
            // putObject replaces any existing property of that name with a new empty object.
            configurationNode = propertiesNode.putObject(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_CREATE_CONFIGURATION);

        } else if (DataObjectTaskJsonConverter.TYPE_DELETE.equalsIgnoreCase(type)) {
            configurationNode = propertiesNode.putObject(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_DELETE_CONFIGURATION);

        } else if (DataObjectTaskJsonConverter.TYPE_UPDATE.equalsIgnoreCase(type)) {
            configurationNode = propertiesNode.putObject(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_UPDATE_CONFIGURATION);

        } else if (DataObjectTaskJsonConverter.TYPE_LOOKUP.equalsIgnoreCase(type)) {
            configurationNode = propertiesNode.putObject(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_LOOKUP_CONFIGURATION);

        } else if (DataObjectTaskJsonConverter.TYPE_SEARCH.equalsIgnoreCase(type)) {
            configurationNode = propertiesNode.putObject(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_SEARCH_CONFIGURATION);

        } else {
            throw new FlowableIllegalStateException(
                    "Data Object Service task " + serviceTask.getId() + " has an unknown type " + type);
        }

        configurationNode.put(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_OPERATION_TYPE, type);

        List<ExtensionAttribute> definitionKeyAttributes = dataObjectMappingExtension.getAttributes()
                .get(DataObjectTaskJsonConverter.ATTRIBUTE_DEFINITION_KEY);
        // The definition key is copied only when the first attribute is non-empty, so the
        // configuration may lack a key.
        if (definitionKeyAttributes != null && !definitionKeyAttributes.isEmpty()) {
            String definitionKey = definitionKeyAttributes.get(0).getValue();
            if (StringUtils.isNotEmpty(definitionKey)) {
                configurationNode.put(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_KEY, definitionKey);
            }
        }
        
        List<ExtensionAttribute> operationKeyAttributes = dataObjectMappingExtension.getAttributes()
                .get(DataObjectTaskJsonConverter.ATTRIBUTE_OPERATION_KEY);
        if (operationKeyAttributes != null && !operationKeyAttributes.isEmpty()) {
            // This local holds the operation key value, which is written only when non-empty.
            String definitionKey = operationKeyAttributes.get(0).getValue();
            if (StringUtils.isNotEmpty(definitionKey)) {
                configurationNode.put(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_OPERATION_KEY, definitionKey);
            }
        }

        // Unlike the other elements, every inputParameter element is copied, in stored order, into
        // one array.
        List<ExtensionElement> inputParameterExtensionElements = extensionElements
                .getOrDefault(DataObjectTaskJsonConverter.ELEMENT_INPUT_PARAMETER, Collections.emptyList());
        if (!inputParameterExtensionElements.isEmpty()) {
            ArrayNode inputParameters = configurationNode.putArray(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_INPUT_PARAMETERS);
            for (ExtensionElement inputParameterExtensionElement : inputParameterExtensionElements) {
                // Attributes are read with a null namespace. If one is absent, ObjectNode.put with
                // a null string stores a JSON null.
                String name = inputParameterExtensionElement.getAttributeValue(null, "name");
                String value = inputParameterExtensionElement.getAttributeValue(null, "value");
                
                ObjectNode inputParameter = inputParameters.addObject();
                inputParameter.put("name", name);
                inputParameter.put("value", value);
            }
        }
        List<ExtensionElement> inputDataObjectVariableNameExtensionElements = extensionElements
                .getOrDefault(DataObjectTaskJsonConverter.ELEMENT_DATA_INPUT_VARIABLE_NAME, Collections.emptyList());
        // Only the first element's text is used, and it is written only when non-empty.
        if (!inputDataObjectVariableNameExtensionElements.isEmpty()) {
            ExtensionElement inputDataObjectVariableNameExtensionElement = inputDataObjectVariableNameExtensionElements.get(0);
            String inputDataObjectVariableName = inputDataObjectVariableNameExtensionElement.getElementText();
            if (StringUtils.isNotEmpty(inputDataObjectVariableName)) {
                configurationNode.put(DataObjectTaskJsonConverter.PROPERTY_INPUT_DATA_OBJECT_VARIABLE_NAME, inputDataObjectVariableName);
            }
        }
        
        List<ExtensionElement> outputVariableNameExtensionElements = extensionElements
                .getOrDefault(DataObjectTaskJsonConverter.ELEMENT_OUTPUT_VARIABLE_NAME, Collections.emptyList());
        if (!outputVariableNameExtensionElements.isEmpty()) {
            ExtensionElement outputVariableNameExtensionElement = outputVariableNameExtensionElements.get(0);
            String text = outputVariableNameExtensionElement.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                // Written beside the configuration object, not inside it, matching where the
                // converter reads the output settings from.
                propertiesNode.put(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_OUTPUT_VARIABLE_NAME, text);
            }
        }
        
        List<ExtensionElement> outputVariableNameTransientExtensionElements = extensionElements.getOrDefault(DataObjectTaskJsonConverter.ELEMENT_STORE_OUTPUT_VARIABLE_AS_TRANSIENT, Collections.emptyList());
        if (!outputVariableNameTransientExtensionElements.isEmpty()) {
            ExtensionElement outputVariableNameTransientExtensionElement = outputVariableNameTransientExtensionElements.get(0);
            String text = outputVariableNameTransientExtensionElement.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                // Stored as the raw element text, for example "true", rather than as a JSON
                // boolean.
                propertiesNode.put(DataObjectTaskJsonConverter.PROPERTY_DATA_OBJECT_STORE_OUTPUT_VARIABLE_AS_TRANSIENT, text);
            }
        }
        
        // Flag on whether to delete the input variable; defaults to true when the element has no text
        List<ExtensionElement> deleteInputDataObjectVariableExtensionElements = extensionElements
                .getOrDefault(DataObjectTaskJsonConverter.ELEMENT_DELETE_INPUT_DATA_OBJECT_VARIABLE, Collections.emptyList());
        // This flag is read for any type that has the element, not just delete.
        // Boolean.parseBoolean ignores case, so "TRUE" gives true and text such as "yes" gives
        // false.
        if (!deleteInputDataObjectVariableExtensionElements.isEmpty()) {
            ExtensionElement deleteVariable = deleteInputDataObjectVariableExtensionElements.get(0);
            String text = deleteVariable.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                configurationNode.put(DataObjectTaskJsonConverter.PROPERTY_DELETE_INPUT_DATA_OBJECT_VARIABLE, Boolean.parseBoolean(text));
            } else {
                configurationNode.put(DataObjectTaskJsonConverter.PROPERTY_DELETE_INPUT_DATA_OBJECT_VARIABLE, true);
            }
        }
    }
}
