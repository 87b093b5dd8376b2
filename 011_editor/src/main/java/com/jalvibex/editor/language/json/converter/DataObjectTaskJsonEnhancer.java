/*
 * Copies the data object settings of a ServiceTask back into the editor's JSON properties,
 * mirroring DataObjectTaskJsonConverter. Nothing is written when there is no dataObjectMapping
 * element or it has no attributes. A missing or unrecognised type attribute throws
 * IllegalStateException. One configuration object is created, named after the type, and filled
 * with the operation type, keys, input parameters, input variable name and delete flag. The output
 * variable name and transient flag go straight onto the properties node, where the converter reads
 * them.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.constants.NamespaceConstants;
import com.jalvibex.editor.constants.StencilConstants;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.ServiceTask;

public class DataObjectTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, NamespaceConstants, StencilConstants {

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();

        // getOrDefault with an empty list lets an absent key take the same early return as an
        // empty list.
        List<ExtensionElement> dataObjectMappingExtensions = extensionElements.getOrDefault(DataObjectTaskJsonConverter.ELEMENT_DATA_OBJECT_MAPPING, Collections.emptyList());
        if (dataObjectMappingExtensions.isEmpty()) {
            return;
        }

        // Only the first mapping element is used; any further ones are ignored.
        ExtensionElement dataObjectMappingExtension = dataObjectMappingExtensions.get(0);

        if (dataObjectMappingExtension.getAttributes() == null) {
            return;
        }

        List<ExtensionAttribute> typeAttributes = dataObjectMappingExtension.getAttributes().get(DataObjectTaskJsonConverter.ATTRIBUTE_TYPE);
        if (typeAttributes != null && !typeAttributes.isEmpty()) {
            // The type is matched ignoring case but stored as found, so "Create" lands in
            // createdataobjectconfiguration with operationType "Create".
            String type = typeAttributes.get(0).getValue();

            ObjectNode configurationNode = null;
            if (DataObjectTaskJsonConverter.TYPE_CREATE.equalsIgnoreCase(type)) {
                configurationNode = propertiesNode.putObject("createdataobjectconfiguration");
            } else if (DataObjectTaskJsonConverter.TYPE_DELETE.equalsIgnoreCase(type)) {
                configurationNode = propertiesNode.putObject("deletedataobjectconfiguration");
            } else if (DataObjectTaskJsonConverter.TYPE_UPDATE.equalsIgnoreCase(type)) {
                configurationNode = propertiesNode.putObject("updatedataobjectconfiguration");
            } else if (DataObjectTaskJsonConverter.TYPE_LOOKUP.equalsIgnoreCase(type)) {
                configurationNode = propertiesNode.putObject("lookupdataobjectconfiguration");
            } else if (DataObjectTaskJsonConverter.TYPE_SEARCH.equalsIgnoreCase(type)) {
                configurationNode = propertiesNode.putObject("searchdataobjectconfiguration");
            } else {
                // Any other value, such as "merge", aborts the conversion with the task id in the
                // message.
                throw new IllegalStateException("Data Object Service task " + serviceTask.getId() + " has an unknown type " + type);
            }

            configurationNode.put("operationType", type);

            // The key and operation key are copied only when non-empty, so an empty operation key
            // written by the converter does not reappear here.
            List<ExtensionAttribute> definitionKeyAttributes = dataObjectMappingExtension.getAttributes().get(DataObjectTaskJsonConverter.ATTRIBUTE_DEFINITION_KEY);
            if (definitionKeyAttributes != null && !definitionKeyAttributes.isEmpty()) {
                String definitionKey = definitionKeyAttributes.get(0).getValue();
                if (StringUtils.isNotEmpty(definitionKey)) {
                    configurationNode.put("key", definitionKey);
                }
            }

            List<ExtensionAttribute> operationKeyAttributes = dataObjectMappingExtension.getAttributes().get(DataObjectTaskJsonConverter.ATTRIBUTE_OPERATION_KEY);
            if (operationKeyAttributes != null && !operationKeyAttributes.isEmpty()) {
                String definitionKey = operationKeyAttributes.get(0).getValue();
                if (StringUtils.isNotEmpty(definitionKey)) {
                    configurationNode.put("operationKey", definitionKey);
                }
            }

            // Every inputParameter element becomes a {name, value} object, with no filtering of
            // empty values as the converter does.
            List<ExtensionElement> inputParameterExtensionElements = extensionElements.getOrDefault(DataObjectTaskJsonConverter.ELEMENT_INPUT_PARAMETER, Collections.emptyList());
            if (!inputParameterExtensionElements.isEmpty()) {
                ArrayNode inputParameters = configurationNode.putArray("inputParameters");
                for (ExtensionElement inputParameterExtensionElement : inputParameterExtensionElements) {
                    String name = inputParameterExtensionElement.getAttributeValue(null, "name");
                    String value = inputParameterExtensionElement.getAttributeValue(null, "value");

                    ObjectNode inputParameter = inputParameters.addObject();
                    inputParameter.put("name", name);
                    inputParameter.put("value", value);
                }
            }

            // Copied whatever the operation type, using the text of the first element only.
            List<ExtensionElement> inputDataObjectVariableNameExtensionElements = extensionElements.getOrDefault(
                            DataObjectTaskJsonConverter.ELEMENT_DATA_INPUT_VARIABLE_NAME, Collections.emptyList());
            if (!inputDataObjectVariableNameExtensionElements.isEmpty()) {
                ExtensionElement inputDataObjectVariableNameExtensionElement = inputDataObjectVariableNameExtensionElements.get(0);
                String inputDataObjectVariableName = inputDataObjectVariableNameExtensionElement.getElementText();
                if (StringUtils.isNotEmpty(inputDataObjectVariableName)) {
                    configurationNode.put("inputDataObjectVariableName", inputDataObjectVariableName);
                }
            }

            // The first element's text is used, and an empty text writes nothing.
            List<ExtensionElement> outputVariableNameExtensionElements = extensionElements.getOrDefault(DataObjectTaskJsonConverter.ELEMENT_OUTPUT_VARIABLE_NAME,
                            Collections.emptyList());
            if (!outputVariableNameExtensionElements.isEmpty()) {
                ExtensionElement outputVariableNameExtensionElement = outputVariableNameExtensionElements.get(0);
                String text = outputVariableNameExtensionElement.getElementText();
                if (StringUtils.isNotEmpty(text)) {
                    // Stored on the properties node, not on the configuration node
                    propertiesNode.put("outputvariablename", text);
                }
            }

            // The transient flag is copied as text, not parsed into a boolean like the delete flag
            // below.
            List<ExtensionElement> outputVariableNameTransientExtensionElements = extensionElements
                            .getOrDefault(DataObjectTaskJsonConverter.ELEMENT_STORE_OUTPUT_VARIABLE_AS_TRANSIENT, Collections.emptyList());
            if (!outputVariableNameTransientExtensionElements.isEmpty()) {
                ExtensionElement outputVariableNameTransientExtensionElement = outputVariableNameTransientExtensionElements.get(0);
                String text = outputVariableNameTransientExtensionElement.getElementText();
                if (StringUtils.isNotEmpty(text)) {
                    propertiesNode.put("storeoutputvariableastransient", text);
                }
            }

            // An absent element writes no property. Empty text gives true, and other text goes
            // through Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false.
            List<ExtensionElement> deleteInputDataObjectVariableExtensionElements = extensionElements
                            .getOrDefault(DataObjectTaskJsonConverter.ELEMENT_DELETE_INPUT_DATA_OBJECT_VARIABLE, Collections.emptyList());
            if (!deleteInputDataObjectVariableExtensionElements.isEmpty()) {
                ExtensionElement deleteVariable = deleteInputDataObjectVariableExtensionElements.get(0);
                String text = deleteVariable.getElementText();
                if (StringUtils.isNotEmpty(text)) {
                    configurationNode.put("deleteInputDataObjectVariable", Boolean.parseBoolean(text));
                } else {
                    configurationNode.put("deleteInputDataObjectVariable", true);
                }
            }

        } else {
            throw new IllegalStateException("Data Object Service task " + serviceTask.getId() + " must have a type");
        }
    }

}
