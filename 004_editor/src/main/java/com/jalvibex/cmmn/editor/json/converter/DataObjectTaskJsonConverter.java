/*
 * Turns the editor's JSON for five data-object task stencils into a CMMN ServiceTask that calls
 * the `${dataObjectServiceTask}` delegate expression, and records the operation as flowable
 * extension elements. The operation type and its settings come from the first of five
 * configuration properties found, checked in the order create, delete, update, lookup, search. A
 * mapping element holds the definition key, operation key and type. Separate elements hold the
 * input parameters, the input variable name, the delete flag and the output variable settings.
 * getStencilId goes the other way: it reads the mapping's type attribute back to pick a stencil
 * id. DataObjectTaskJsonEnhancer reads the same elements to rebuild the JSON.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionAttribute;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;

public class DataObjectTaskJsonConverter extends BaseCmmnJsonConverter {

    /**
     * Name of the extension element whose attributes carry definitionKey, operationKey and type.
     * getStencilId and the enhancer look only at the first element stored under this name.
     */
    public static String ELEMENT_DATA_OBJECT_MAPPING = "dataObjectMapping";
    /**
     * Used as the extension element name. It has the same text as
     * PROPERTY_INPUT_DATA_OBJECT_VARIABLE_NAME, so the element and the JSON property share one
     * spelling.
     */
    public static String ELEMENT_DATA_INPUT_VARIABLE_NAME = "inputDataObjectVariableName";
    
    public static String ATTRIBUTE_DEFINITION_KEY = "definitionKey";
    public static String ATTRIBUTE_OPERATION_KEY = "operationKey";
    public static String ATTRIBUTE_TYPE = "type";
    
    /**
     * These lowercase values are written into the type attribute and compared with equals inside
     * convertJsonToElement. Readers of a stored model compare them ignoring case.
     */
    public static String TYPE_CREATE = "create";
    public static String TYPE_UPDATE = "update";
    public static String TYPE_DELETE = "delete";
    public static String TYPE_SEARCH = "search";
    public static String TYPE_LOOKUP = "lookup";
    
    public static String ELEMENT_INPUT_PARAMETER = "inputParameter";
    /**
     * addOutputVariable writes the element names "outputVariableName" and
     * "storeOutputVariableAsTransient" as literals, so those literals must stay equal to these two
     * constants for the enhancer to find the elements.
     */
    public static String ELEMENT_OUTPUT_VARIABLE_NAME = "outputVariableName";
    public static String ELEMENT_STORE_OUTPUT_VARIABLE_AS_TRANSIENT = "storeOutputVariableAsTransient";
    public static String ELEMENT_DELETE_INPUT_DATA_OBJECT_VARIABLE = "deleteInputDataObjectVariable";
    
    /**
     * Top-level design properties this converter consumes. It is filled once by the static block
     * and consulted by isHandledDesignProperty. Keys nested inside a configuration object, such as
     * key or inputParameters, are not listed because they are not top-level properties.
     */
    protected static final Set<String> KNOWN_DESIGN_PROPERTIES = new HashSet<>();
    
    /**
     * Read straight from the element JSON rather than from the configuration object, and applied
     * only to non-delete operations.
     */
    public static final String PROPERTY_DATA_OBJECT_OUTPUT_VARIABLE_NAME = "outputvariablename";
    public static final String PROPERTY_DATA_OBJECT_STORE_OUTPUT_VARIABLE_AS_TRANSIENT = "storeoutputvariableastransient";
    /**
     * Exactly one of these five properties is expected to be present. Which one is present decides
     * the operation type.
     */
    public static final String PROPERTY_DATA_OBJECT_CREATE_CONFIGURATION = "createdataobjectconfiguration";
    public static final String PROPERTY_DATA_OBJECT_DELETE_CONFIGURATION = "deletedataobjectconfiguration";
    public static final String PROPERTY_DATA_OBJECT_UPDATE_CONFIGURATION = "updatedataobjectconfiguration";
    public static final String PROPERTY_DATA_OBJECT_LOOKUP_CONFIGURATION = "lookupdataobjectconfiguration";
    public static final String PROPERTY_DATA_OBJECT_SEARCH_CONFIGURATION = "searchdataobjectconfiguration";
    
    /**
     * Keys read inside the chosen configuration object, not on the element itself.
     */
    public static final String PROPERTY_DATA_OBJECT_KEY = "key";
    public static final String PROPERTY_DATA_OBJECT_OPERATION_KEY = "operationKey";
    public static final String PROPERTY_DATA_OBJECT_OPERATION_TYPE = "operationType";
    public static final String PROPERTY_DATA_OBJECT_INPUT_PARAMETERS = "inputParameters";
    public static final String PROPERTY_INPUT_DATA_OBJECT_VARIABLE_NAME = "inputDataObjectVariableName";
    public static final String PROPERTY_DELETE_INPUT_DATA_OBJECT_VARIABLE = "deleteInputDataObjectVariable";
    
    static {
        KNOWN_DESIGN_PROPERTIES.add(PROPERTY_DATA_OBJECT_CREATE_CONFIGURATION);
        KNOWN_DESIGN_PROPERTIES.add(PROPERTY_DATA_OBJECT_DELETE_CONFIGURATION);
        KNOWN_DESIGN_PROPERTIES.add(PROPERTY_DATA_OBJECT_UPDATE_CONFIGURATION);
        KNOWN_DESIGN_PROPERTIES.add(PROPERTY_DATA_OBJECT_LOOKUP_CONFIGURATION);
        KNOWN_DESIGN_PROPERTIES.add(PROPERTY_DATA_OBJECT_SEARCH_CONFIGURATION);
        KNOWN_DESIGN_PROPERTIES.add(PROPERTY_DATA_OBJECT_OUTPUT_VARIABLE_NAME);
        KNOWN_DESIGN_PROPERTIES.add(PROPERTY_DATA_OBJECT_STORE_OUTPUT_VARIABLE_AS_TRANSIENT);
    }
  
    /**
     * Registers this converter in both lookup directions. The JSON map receives five stencil ids,
     * while the model-class map receives nothing.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    /**
     * The map passed here is the one fillTypes receives as convertersToCmmnMap. Each of the five
     * stencil ids routes JSON-to-model conversion to this class.
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("DataObjectCreateTask", DataObjectTaskJsonConverter.class);
        convertersToBpmnMap.put("DataObjectUpdateTask", DataObjectTaskJsonConverter.class);
        convertersToBpmnMap.put("DataObjectDeleteTask", DataObjectTaskJsonConverter.class);
        convertersToBpmnMap.put("DataObjectLookupTask", DataObjectTaskJsonConverter.class);
        convertersToBpmnMap.put("DataObjectSearchTask", DataObjectTaskJsonConverter.class);
    }

    /**
     * The body is empty, so no BaseElement class is mapped to this converter for model-to-JSON
     * lookups.
     */
    public static void fillCmmnTypes(
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        // Only the first dataObjectMapping element is used. It yields null when there is no
        // mapping, it has no attributes, it has no type, or the type is unknown. For example, a
        // type of "Update" matches TYPE_UPDATE ignoring case and gives "DataObjectUpdateTask".
        List<ExtensionElement> dataObjectMappings = baseElement.getExtensionElements()
                .get(DataObjectTaskJsonConverter.ELEMENT_DATA_OBJECT_MAPPING);
        if (dataObjectMappings != null && !dataObjectMappings.isEmpty()) {
            ExtensionElement dataObjectMapping =  dataObjectMappings.get(0);
            if (dataObjectMapping.getAttributes() != null) {
                List<ExtensionAttribute> typeAttributes = dataObjectMapping.getAttributes().get(ATTRIBUTE_TYPE);
                if (typeAttributes != null && !typeAttributes.isEmpty()) {
                    ExtensionAttribute typeAttribute = typeAttributes.get(0);

                    if (TYPE_CREATE.equalsIgnoreCase(typeAttribute.getValue())) {
                        return "DataObjectCreateTask";

                    } else if (TYPE_DELETE.equalsIgnoreCase(typeAttribute.getValue())) {
                        return "DataObjectDeleteTask";

                    } else if (TYPE_UPDATE.equalsIgnoreCase(typeAttribute.getValue())) {
                        return "DataObjectUpdateTask";

                    } else if (TYPE_LOOKUP.equalsIgnoreCase(typeAttribute.getValue())) {
                        return "DataObjectLookupTask";
                        
                    } else if (TYPE_SEARCH.equalsIgnoreCase(typeAttribute.getValue())) {
                        return "DataObjectSearchTask";
                    }
                }
            }
        }
        // Reached when no mapping or type attribute exists, or when the type is none of the five
        // operations.
        return null;
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode,
            ActivityProcessor processor, BaseElement baseElement, CmmnModel cmmnModel, 
            JsonConversionContext context) {
        // Any model-to-JSON call reaching this converter fails at once with an
        // IllegalStateException.
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, 
            BaseElement parentElement, Map<String, JsonNode> shapeMap, CmmnModel cmmnModel,
            CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        // Every stencil handled here yields the same ServiceTask setup. The operation differs only
        // in the extension elements added below.
        ServiceTask task = new ServiceTask();
        task.setType("java");
        task.setImplementationType("delegateExpression");
        task.setImplementation("${dataObjectServiceTask}");
        task.addExtensionElement(
                CmmnJsonConverterUtil.createFlowableExtensionElement("serviceTaskType", "data-object"));

        // A null result means none of the five configuration properties exists. The task is then
        // returned with just the delegate setup and the serviceTaskType element.
        Pair<String, JsonNode> dataObjectServiceOperationTypeAndConfiguration = getDataObjectServiceOperationTypeAndConfiguration(elementNode);
        if (dataObjectServiceOperationTypeAndConfiguration != null) {
            
            String type = dataObjectServiceOperationTypeAndConfiguration.getLeft();
            JsonNode operationConfigurationJsonNode = dataObjectServiceOperationTypeAndConfiguration.getRight();
            
            // Both helpers read from the configuration object. The mapping is skipped entirely
            // when its key is empty, and without a mapping getStencilId on the resulting task
            // returns null.
            addDataObjectMapping(task, type, operationConfigurationJsonNode);
            addInputParameters(task, operationConfigurationJsonNode);
            
            // Input data object variable name (not for lookup and search)
            if (operationConfigurationJsonNode.has("inputDataObjectVariableName") && 
                    (TYPE_CREATE.equals(type) || TYPE_UPDATE.equals(type) || TYPE_DELETE.equals(type))) {
                String inputDataObjectVariableName = operationConfigurationJsonNode.get("inputDataObjectVariableName").asText();
                if (StringUtils.isNotEmpty(inputDataObjectVariableName)) {
                    ExtensionElement inputDataObjectVariableNameExtensionElement = new ExtensionElement();
                    inputDataObjectVariableNameExtensionElement.setNamespace("http://flowable.org/cmmn");
                    inputDataObjectVariableNameExtensionElement.setNamespacePrefix("flowable");
                    inputDataObjectVariableNameExtensionElement.setName(ELEMENT_DATA_INPUT_VARIABLE_NAME);
                    inputDataObjectVariableNameExtensionElement.setElementText(inputDataObjectVariableName);
                    task.addExtensionElement(inputDataObjectVariableNameExtensionElement);
                }
            }

            // If the operation is a deletion, add the flag on whether to remove the variable
            if (type.equals(TYPE_DELETE)) {
                // path returns a missing node when the property is absent, so asBoolean falls back
                // to true. For example, an absent flag is stored as "true" and a false flag as
                // "false".
                boolean deleteInputDataObjectVariable = operationConfigurationJsonNode.path("deleteInputDataObjectVariable").asBoolean(true);
                ExtensionElement deleteVariableExtensionElement = new ExtensionElement();
                deleteVariableExtensionElement.setNamespace("http://flowable.org/cmmn");
                deleteVariableExtensionElement.setNamespacePrefix("flowable");
                deleteVariableExtensionElement.setName(ELEMENT_DELETE_INPUT_DATA_OBJECT_VARIABLE);
                // Concatenating with an empty string stores the boolean as the text "true" or
                // "false". The enhancer parses it back with Boolean.parseBoolean.
                deleteVariableExtensionElement.setElementText(deleteInputDataObjectVariable + "");
                task.addExtensionElement(deleteVariableExtensionElement);
            }
            
            // Output variable settings are read from the element JSON itself, not from the
            // configuration object. Delete operations never get them.
            if (!type.equals(TYPE_DELETE)) {
                addOutputVariable(task, elementNode);
            }
            
        }
        
        return task;
    }

    /**
     * Writes nothing when the definition key is empty, so an operation key alone is never stored.
     * Attributes are added in the order definitionKey, operationKey, type. The first local
     * variable, despite its name, carries the definition key.
     */
    protected void addDataObjectMapping(ServiceTask task, String type, JsonNode operationConfigurationJsonNode) {
        String dataObjectDefinitionKey = CommonJsonUtil.getPropertyValueAsString(PROPERTY_DATA_OBJECT_KEY, operationConfigurationJsonNode);
        if (StringUtils.isNotEmpty(dataObjectDefinitionKey)) {
            ExtensionElement dataObjectMappingExtensionElement = new ExtensionElement();
            dataObjectMappingExtensionElement.setNamespace("http://flowable.org/cmmn");
            dataObjectMappingExtensionElement.setNamespacePrefix("flowable");
            dataObjectMappingExtensionElement.setName(ELEMENT_DATA_OBJECT_MAPPING);
            task.addExtensionElement(dataObjectMappingExtensionElement);
            
            ExtensionAttribute typeAttribute = new ExtensionAttribute(ATTRIBUTE_DEFINITION_KEY);
            typeAttribute.setValue(dataObjectDefinitionKey);
            
            dataObjectMappingExtensionElement.addAttribute(typeAttribute);
            
            ExtensionAttribute definitionKeyAttribute = new ExtensionAttribute(ATTRIBUTE_OPERATION_KEY);
            definitionKeyAttribute.setValue(CommonJsonUtil.getPropertyValueAsString(PROPERTY_DATA_OBJECT_OPERATION_KEY, operationConfigurationJsonNode));
            
            dataObjectMappingExtensionElement.addAttribute(definitionKeyAttribute);
            
            ExtensionAttribute operationTypeAttribute = new ExtensionAttribute(ATTRIBUTE_TYPE);
            operationTypeAttribute.setValue(type);
            
            dataObjectMappingExtensionElement.addAttribute(operationTypeAttribute);
        }
    }
    
    /**
     * Each array entry with a non-empty value becomes one inputParameter element carrying name and
     * value attributes, in array order. A non-array or absent property adds nothing.
     */
    protected void addInputParameters(ServiceTask task, JsonNode operationConfigurationJsonNode) {
        JsonNode inputParametersNode = CommonJsonUtil.getProperty(PROPERTY_DATA_OBJECT_INPUT_PARAMETERS, operationConfigurationJsonNode);
        if (inputParametersNode != null && inputParametersNode.isArray()) {
            ArrayNode inputParametersArrayNode = (ArrayNode) inputParametersNode;
            for (JsonNode inputParameterNode : inputParametersArrayNode) {
                
                // A missing "value" gives null here, and an empty one fails the check. In both
                // cases the entry is skipped entirely, even if it has a name.
                String value = inputParameterNode.path("value").asText(null);
                if (StringUtils.isNotEmpty(value)) {
                    ExtensionElement inputParameterExtensionElement = new ExtensionElement();
                    inputParameterExtensionElement.setNamespace("http://flowable.org/cmmn");
                    inputParameterExtensionElement.setNamespacePrefix("flowable");
                    inputParameterExtensionElement.setName(ELEMENT_INPUT_PARAMETER);
                    task.addExtensionElement(inputParameterExtensionElement);
                    
                    ExtensionAttribute nameAttribute = new ExtensionAttribute("name");
                    // A missing "name" becomes an empty string, because asText on a missing node
                    // returns "".
                    nameAttribute.setValue(inputParameterNode.path("name").asText());
                    
                    inputParameterExtensionElement.addAttribute(nameAttribute);
                    
                    ExtensionAttribute valueAttribute = new ExtensionAttribute("value");
                    valueAttribute.setValue(value);
                    
                    inputParameterExtensionElement.addAttribute(valueAttribute);
                }
                
            }
        }
    }
    
    /**
     * Adds the output variable name only when it is non-empty. The transient flag is added only
     * when it is true.
     */
    private void addOutputVariable(ServiceTask task, JsonNode elementNode) {
        String outputVariableName = CommonJsonUtil.getPropertyValueAsString(PROPERTY_DATA_OBJECT_OUTPUT_VARIABLE_NAME, elementNode);
        if (StringUtils.isNotEmpty(outputVariableName)) {
            ExtensionElement outputVariableNameExtensionElement = new ExtensionElement();
            outputVariableNameExtensionElement.setNamespace("http://flowable.org/cmmn");
            outputVariableNameExtensionElement.setNamespacePrefix("flowable");
            outputVariableNameExtensionElement.setName("outputVariableName");
            outputVariableNameExtensionElement.setElementText(outputVariableName);
            task.addExtensionElement(outputVariableNameExtensionElement);
        }

        // Defaults to false, so a false or absent flag adds no element. When present, the element
        // text is always "true".
        boolean ouputVariableAsTransient = CommonJsonUtil.getPropertyValueAsBoolean(PROPERTY_DATA_OBJECT_STORE_OUTPUT_VARIABLE_AS_TRANSIENT, elementNode, false);
        if (ouputVariableAsTransient) {
            ExtensionElement outputVariableAsTransientExtensionElement = new ExtensionElement();
            outputVariableAsTransientExtensionElement.setNamespace("http://flowable.org/cmmn");
            outputVariableAsTransientExtensionElement.setNamespacePrefix("flowable");
            outputVariableAsTransientExtensionElement.setName("storeOutputVariableAsTransient");
            outputVariableAsTransientExtensionElement.setElementText("true");
            task.addExtensionElement(outputVariableAsTransientExtensionElement);
        }
    }

    /**
     * A property counts as handled if the parent class handles it or it appears in
     * KNOWN_DESIGN_PROPERTIES.
     */
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

    /**
     * The first configuration found wins, in the order create, delete, update, lookup, search. For
     * example, JSON carrying both an update and a create configuration is treated as create.
     * Returns null when none exists.
     */
    protected Pair<String, JsonNode> getDataObjectServiceOperationTypeAndConfiguration(JsonNode elementNode) {
        JsonNode createConfigurationJsonNode = CommonJsonUtil.getProperty(PROPERTY_DATA_OBJECT_CREATE_CONFIGURATION, elementNode);
        if (createConfigurationJsonNode != null) {
            return Pair.of(TYPE_CREATE, createConfigurationJsonNode);
        }
        
        JsonNode deleteConfigurationJsonNode = CommonJsonUtil.getProperty(PROPERTY_DATA_OBJECT_DELETE_CONFIGURATION, elementNode);
        if (deleteConfigurationJsonNode != null) {
            return Pair.of(TYPE_DELETE, deleteConfigurationJsonNode);
        }
        
        JsonNode updateConfigurationJsonNode = CommonJsonUtil.getProperty(PROPERTY_DATA_OBJECT_UPDATE_CONFIGURATION, elementNode);
        if (updateConfigurationJsonNode != null) {
            return Pair.of(TYPE_UPDATE, updateConfigurationJsonNode);
        }
        
        JsonNode lookupConfigurationJsonNode = CommonJsonUtil.getProperty(PROPERTY_DATA_OBJECT_LOOKUP_CONFIGURATION, elementNode);
        if (lookupConfigurationJsonNode != null) {
            return Pair.of(TYPE_LOOKUP, lookupConfigurationJsonNode);
        }
        
        JsonNode searchConfigurationJsonNode = CommonJsonUtil.getProperty(PROPERTY_DATA_OBJECT_SEARCH_CONFIGURATION, elementNode);
        if (searchConfigurationJsonNode != null) {
            return Pair.of(TYPE_SEARCH, searchConfigurationJsonNode);
        }
        
        return null;
    }
}
