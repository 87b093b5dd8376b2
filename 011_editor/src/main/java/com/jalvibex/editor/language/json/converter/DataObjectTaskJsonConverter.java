/*
 * Turns the editor's JSON for a data object service task into Flowable extension elements on a
 * ServiceTask, and maps an existing task back to the stencil id the editor should show.
 * setCustomProperties picks the first operation configuration present on the shape and passes it
 * to helpers. The helpers add a dataObjectMapping element, the input parameters, and then the
 * input variable, delete flag and output variable elements where the operation type allows them.
 * getStencilId reads the type attribute of that mapping to choose one of five stencil ids.
 * KNOWN_DESIGN_PROPERTIES lists the shape properties read here, so isHandledDesignProperty reports
 * them as handled.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.ServiceTask;

public class DataObjectTaskJsonConverter extends BaseCustomServiceTaskJsonConverter
{
    /**
     * Name of the extension element that holds the definition key, operation key and type;
     * getStencilId and DataObjectTaskJsonEnhancer both look it up by this name.
     */
    public static String ELEMENT_DATA_OBJECT_MAPPING = "dataObjectMapping";
    public static String ELEMENT_DATA_INPUT_VARIABLE_NAME = "inputDataObjectVariableName";

    public static String ATTRIBUTE_DEFINITION_KEY = "definitionKey";
    public static String ATTRIBUTE_OPERATION_KEY = "operationKey";
    public static String ATTRIBUTE_TYPE = "type";
    /**
     * Operation type values, written in lower case into the type attribute. getStencilId and the
     * enhancer match them ignoring case, while setCustomProperties uses exact equals, which holds
     * because its type always comes from getDataObjectServiceOperationTypeAndConfiguration.
     */
    public static String TYPE_CREATE = "create";
    public static String TYPE_UPDATE = "update";
    public static String TYPE_DELETE = "delete";
    public static String TYPE_SEARCH = "search";
    public static String TYPE_LOOKUP = "lookup";

    public static String ELEMENT_INPUT_PARAMETER = "inputParameter";
    public static String ELEMENT_OUTPUT_VARIABLE_NAME = "outputVariableName";
    public static String ELEMENT_STORE_OUTPUT_VARIABLE_AS_TRANSIENT = "storeOutputVariableAsTransient";
    public static String ELEMENT_DELETE_INPUT_DATA_OBJECT_VARIABLE = "deleteInputDataObjectVariable";

    /**
     * Lower-case shape property names read by this converter; isHandledDesignProperty checks them
     * with an exact, case-sensitive lookup.
     */
    protected static final Set<String> KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        KNOWN_DESIGN_PROPERTIES.add("createdataobjectconfiguration");
        KNOWN_DESIGN_PROPERTIES.add("deletedataobjectconfiguration");
        KNOWN_DESIGN_PROPERTIES.add("updatedataobjectconfiguration");
        KNOWN_DESIGN_PROPERTIES.add("lookupdataobjectconfiguration");
        KNOWN_DESIGN_PROPERTIES.add("searchdataobjectconfiguration");
        KNOWN_DESIGN_PROPERTIES.add("outputvariablename");
        KNOWN_DESIGN_PROPERTIES.add("storeoutputvariableastransient");
    }

    /**
     * Registers this converter under its stencil ids; fillBpmnTypes adds no entries, so the
     * BPMN-to-JSON map gains nothing from this class.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap, 
                    Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }
    
    /**
     * All five stencil ids map to the same class, so the operation is not taken from the stencil
     * id but from whichever configuration property the shape carries.
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("DataObjectCreateTask", DataObjectTaskJsonConverter.class);
        convertersToBpmnMap.put("DataObjectUpdateTask", DataObjectTaskJsonConverter.class);
        convertersToBpmnMap.put("DataObjectDeleteTask", DataObjectTaskJsonConverter.class);
        convertersToBpmnMap.put("DataObjectLookupTask", DataObjectTaskJsonConverter.class);
        convertersToBpmnMap.put("DataObjectSearchTask", DataObjectTaskJsonConverter.class);
    }
    
    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        // Only the first dataObjectMapping element and its first type attribute count. A missing
        // mapping, a missing attribute map, no type attribute or an unknown value all lead to
        // null; for example type "Update" matches ignoring case and gives "DataObjectUpdateTask".
        List<ExtensionElement> dataObjectMappings = baseElement.getExtensionElements().get(ELEMENT_DATA_OBJECT_MAPPING);
        if (dataObjectMappings != null && !dataObjectMappings.isEmpty()) {
            ExtensionElement dataObjectMapping = dataObjectMappings.get(0);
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
        
        return null;
    }

    @Override
    protected String getDelegateExpression() {
        // Fixed delegate expression and type for every data object task, whatever its operation.
        return "${dataObjectServiceTask}";
    }

    @Override
    protected String getType() {
        return "data-object";
    }

    @Override
    protected String getExtensionId() {
        return null;
    }

    @Override
    protected void setCustomProperties(ServiceTask task, JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
                    ModelConversionContext context) {
        // When the shape holds none of the five configuration properties, no extension elements
        // are added at all.
        Pair<String, JsonNode> dataObjectServiceOperationTypeAndConfiguration = getDataObjectServiceOperationTypeAndConfiguration(elementNode);
        if (dataObjectServiceOperationTypeAndConfiguration != null) {
            String type = dataObjectServiceOperationTypeAndConfiguration.getLeft();
            JsonNode operationConfigurationJsonNode = dataObjectServiceOperationTypeAndConfiguration.getRight();

            addDataObjectMapping(task, type, operationConfigurationJsonNode);
            addInputParameters(task, operationConfigurationJsonNode);

            // The input variable name is written only for create, update and delete; a lookup or
            // search configuration carrying it is ignored.
            if (operationConfigurationJsonNode.has("inputDataObjectVariableName")
                            && (TYPE_CREATE.equals(type) || TYPE_UPDATE.equals(type) || TYPE_DELETE.equals(type))) {
                String inputDataObjectVariableName = operationConfigurationJsonNode.get("inputDataObjectVariableName").asText();
                if (StringUtils.isNotEmpty(inputDataObjectVariableName)) {
                    ExtensionElement inputDataObjectVariableNameExtensionElement = new ExtensionElement();
                    inputDataObjectVariableNameExtensionElement.setNamespace("http://flowable.org/bpmn");
                    inputDataObjectVariableNameExtensionElement.setNamespacePrefix("flowable");
                    inputDataObjectVariableNameExtensionElement.setName(ELEMENT_DATA_INPUT_VARIABLE_NAME);
                    inputDataObjectVariableNameExtensionElement.setElementText(inputDataObjectVariableName);
                    task.addExtensionElement(inputDataObjectVariableNameExtensionElement);
                }

            }

            if (type.equals(TYPE_DELETE)) {
                // path returns a missing node when the property is absent, and asBoolean(true)
                // then yields true, so every delete task gets this element, with "true" unless the
                // configuration says otherwise.
                boolean deleteInputDataObjectVariable = operationConfigurationJsonNode.path(ELEMENT_DELETE_INPUT_DATA_OBJECT_VARIABLE).asBoolean(true);
                ExtensionElement deleteVariableExtensionElement = new ExtensionElement();
                deleteVariableExtensionElement.setNamespace("http://flowable.org/bpmn");
                deleteVariableExtensionElement.setNamespacePrefix("flowable");
                deleteVariableExtensionElement.setName(ELEMENT_DELETE_INPUT_DATA_OBJECT_VARIABLE);
                // Concatenation with an empty string turns the boolean into the text "true" or
                // "false".
                deleteVariableExtensionElement.setElementText("" + deleteInputDataObjectVariable);
                task.addExtensionElement(deleteVariableExtensionElement);
            }
            
            // Output variable settings come from the shape's own properties rather than from the
            // operation configuration, and delete tasks never get them.
            if (!type.equals(TYPE_DELETE)) {
                addOutputVariable(task, elementNode);
            }
        }
    }

    /**
     * Writes nothing when the configuration has no non-empty "key", so such a task has no mapping
     * and getStencilId later returns null for it.
     */
    protected void addDataObjectMapping(ServiceTask task, String type, JsonNode operationConfigurationJsonNode) {
        String dataObjectDefinitionKey = CommonJsonUtil.getPropertyValueAsString("key", operationConfigurationJsonNode);
        if (StringUtils.isNotEmpty(dataObjectDefinitionKey)) {

            ExtensionElement dataObjectMappingExtensionElement = new ExtensionElement();
            dataObjectMappingExtensionElement.setNamespace("http://flowable.org/bpmn");
            dataObjectMappingExtensionElement.setNamespacePrefix("flowable");
            dataObjectMappingExtensionElement.setName(DataObjectTaskJsonConverter.ELEMENT_DATA_OBJECT_MAPPING);
            // The element is attached to the task first and filled afterwards; the attributes are
            // added to the same object, so the order has no effect on the result.
            task.addExtensionElement(dataObjectMappingExtensionElement);

            // The three attributes hold, in order, the definition key, the operation key and the
            // type, whatever their local variable names say.
            ExtensionAttribute typeAttribute = new ExtensionAttribute(DataObjectTaskJsonConverter.ATTRIBUTE_DEFINITION_KEY);
            typeAttribute.setValue(dataObjectDefinitionKey);
            dataObjectMappingExtensionElement.addAttribute(typeAttribute);

            ExtensionAttribute definitionKeyAttribute = new ExtensionAttribute(DataObjectTaskJsonConverter.ATTRIBUTE_OPERATION_KEY);
            // The operation key is added even when it is empty or absent, unlike the definition
            // key.
            definitionKeyAttribute.setValue(CommonJsonUtil.getPropertyValueAsString("operationKey", operationConfigurationJsonNode));
            dataObjectMappingExtensionElement.addAttribute(definitionKeyAttribute);

            ExtensionAttribute operationTypeAttribute = new ExtensionAttribute(DataObjectTaskJsonConverter.ATTRIBUTE_TYPE);
            operationTypeAttribute.setValue(type);
            dataObjectMappingExtensionElement.addAttribute(operationTypeAttribute);
        }
    }

    protected void addInputParameters(ServiceTask task, JsonNode operationConfigurationJsonNode) {
        // Only an array value is processed; any other shape of "inputParameters", or its absence,
        // adds no elements.
        JsonNode inputParametersNode = CommonJsonUtil.getProperty("inputParameters", operationConfigurationJsonNode);
        if (inputParametersNode != null && inputParametersNode.isArray()) {

            ArrayNode inputParametersArrayNode = (ArrayNode) inputParametersNode;
            for (JsonNode inputParameterNode : inputParametersArrayNode) {
                // Only save configured input parameters
                String value = inputParameterNode.path("value").asText(null);
                if (StringUtils.isNotEmpty(value)) {
                    ExtensionElement inputParameterExtensionElement = new ExtensionElement();
                    inputParameterExtensionElement.setNamespace("http://flowable.org/bpmn");
                    inputParameterExtensionElement.setNamespacePrefix("flowable");
                    inputParameterExtensionElement.setName(DataObjectTaskJsonConverter.ELEMENT_INPUT_PARAMETER);
                    task.addExtensionElement(inputParameterExtensionElement);

                    ExtensionAttribute nameAttribute = new ExtensionAttribute("name");
                    // A missing name gives an empty string here, since asText() without a default
                    // is used.
                    nameAttribute.setValue(inputParameterNode.path("name").asText());
                    inputParameterExtensionElement.addAttribute(nameAttribute);

                    ExtensionAttribute valueAttribute = new ExtensionAttribute("value");
                    valueAttribute.setValue(value);
                    inputParameterExtensionElement.addAttribute(valueAttribute);
                }
            }
        }
    }

    private void addOutputVariable(ServiceTask task, JsonNode elementNode) {
        // Both settings are read from the shape node; the name is written only when non-empty.
        String outputVariableName = CommonJsonUtil.getPropertyValueAsString("outputvariablename", elementNode);
        if (StringUtils.isNotEmpty(outputVariableName)) {

            ExtensionElement outputVariableNameExtensionElement = new ExtensionElement();
            outputVariableNameExtensionElement.setNamespace("http://flowable.org/bpmn");
            outputVariableNameExtensionElement.setNamespacePrefix("flowable");
            outputVariableNameExtensionElement.setName(DataObjectTaskJsonConverter.ELEMENT_OUTPUT_VARIABLE_NAME);
            outputVariableNameExtensionElement.setElementText(outputVariableName);
            task.addExtensionElement(outputVariableNameExtensionElement);
        }
        
        // Defaults to false when the property is absent, and only a true value produces an
        // element, so a "false" element is never written.
        boolean ouputVariableAsTransient = CommonJsonUtil.getPropertyValueAsBoolean("storeoutputvariableastransient", elementNode, false);
        if (ouputVariableAsTransient) {
            ExtensionElement outputVariableAsTransientExtensionElement = new ExtensionElement();
            outputVariableAsTransientExtensionElement.setNamespace("http://flowable.org/bpmn");
            outputVariableAsTransientExtensionElement.setNamespacePrefix("flowable");
            outputVariableAsTransientExtensionElement.setName(DataObjectTaskJsonConverter.ELEMENT_STORE_OUTPUT_VARIABLE_AS_TRANSIENT);
            outputVariableAsTransientExtensionElement.setElementText("true");
            task.addExtensionElement(outputVariableAsTransientExtensionElement);
        }
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // True when either the superclass handles the name or it is one of the lower-case names in
        // KNOWN_DESIGN_PROPERTIES.
        return super.isHandledDesignProperty(propertyName) || KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

    protected Pair<String, JsonNode> getDataObjectServiceOperationTypeAndConfiguration(JsonNode elementNode) {
        // Checks run in a fixed order, create, delete, update, lookup, search, and the first
        // present wins; a shape carrying both create and update configurations is treated as
        // create. Returns null when none is present.
        JsonNode createConfigurationJsonNode = CommonJsonUtil.getProperty("createdataobjectconfiguration", elementNode);
        if (createConfigurationJsonNode != null) {
            return Pair.of(TYPE_CREATE, createConfigurationJsonNode);
        }

        JsonNode deleteConfigurationJsonNode = CommonJsonUtil.getProperty("deletedataobjectconfiguration", elementNode);
        if (deleteConfigurationJsonNode != null) {
            return Pair.of(TYPE_DELETE, deleteConfigurationJsonNode);
        }

        JsonNode updateConfigurationJsonNode = CommonJsonUtil.getProperty("updatedataobjectconfiguration", elementNode);
        if (updateConfigurationJsonNode != null) {
            return Pair.of(TYPE_UPDATE, updateConfigurationJsonNode);
        }

        JsonNode lookupConfigurationJsonNode = CommonJsonUtil.getProperty("lookupdataobjectconfiguration", elementNode);
        if (lookupConfigurationJsonNode != null) {
            return Pair.of(TYPE_LOOKUP, lookupConfigurationJsonNode);
        }

        JsonNode searchConfigurationJsonNode = CommonJsonUtil.getProperty("searchdataobjectconfiguration", elementNode);
        if (searchConfigurationJsonNode != null) {
            return Pair.of(TYPE_SEARCH, searchConfigurationJsonNode);
        }

        return null;
    }

}
