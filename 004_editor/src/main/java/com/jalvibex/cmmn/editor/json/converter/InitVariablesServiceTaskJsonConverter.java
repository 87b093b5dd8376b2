/*
 * Builds the CMMN model from the editor's "VariableActivity" shape. The result is a Java
 * ServiceTask that calls the `${initVariablesService}` delegate expression, with the overwrite
 * flag and each named variable mapping stored as Flowable extension elements. Only JSON-to-CMMN
 * conversion is registered here, and the element-to-JSON method throws if called. The properties
 * this class reads are reported as handled design properties, as are the ones its base class and
 * ServiceTaskJsonConverter handle.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;

public class InitVariablesServiceTaskJsonConverter extends BaseCmmnJsonConverter {

    /**
     * These names serve both as editor JSON property keys and as extension attribute or element
     * names, and InitVariablesJsonEnhancer uses the same constants to read them back.
     */
    public static final String PROPERTY_INIT_VARIABLE_MAP = "initvariablemap";
    public static final String PROPERTY_OVERWRITE = "overwrite";
    public static final String PROPERTY_TARGET = "target";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VALUE_TYPE = "valueType";
    public static final String PROPERTY_VALUE = "value";
    public static final String PROPERTY_VALUE_EXPRESSION = "valueExpression";
    public static final String PROPERTY_VALUE_DATA_DICTIONARY_MODEL_KEY = "dataDictionaryModelKey";
    public static final String PROPERTY_VALUE_DATA_DICTIONARY_TYPE_NAME = "dataDictionaryTypeName";
    public static final String ELEMENT_VARIABLE_MAPPING = "variableMapping";

    /**
     * Filled once in the static block below and only read after that, in isHandledDesignProperty.
     */
    private static final Set<String> INIT_VARIABLES_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        INIT_VARIABLES_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("resultvariable");
        INIT_VARIABLES_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("delegateexpression");

        INIT_VARIABLES_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add(InitVariablesServiceTaskJsonConverter.PROPERTY_OVERWRITE);
        INIT_VARIABLES_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add(InitVariablesServiceTaskJsonConverter.PROPERTY_INIT_VARIABLE_MAP);
    }

    /**
     * Registers this converter in both lookup maps by calling the two methods below in turn.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
        Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        // The key matches getStencilId, so a shape with this stencil id is sent to this converter.
        convertersToBpmnMap.put("VariableActivity", InitVariablesServiceTaskJsonConverter.class);
    }

    /**
     * Left empty on purpose: no element class is mapped to this converter, so conversion to JSON
     * is never sent here through this map.
     */
    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {}

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "VariableActivity";
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor,
        BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        // Any call fails at once; turning a ServiceTask into JSON goes through the service task
        // path instead.
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement,
        Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        ServiceTask task = new ServiceTask();
        task.setType("java");
        task.setImplementationType("delegateExpression");
        task.setImplementation("${initVariablesService}");
        // The serviceTaskType extension marks the task as init-variables; every other field set
        // above is shared with ordinary delegate-expression tasks.
        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("serviceTaskType", "init-variables"));

        // The result variable is set only when it is non-empty, so an empty string never replaces
        // the task's default.
        if (StringUtils.isNotEmpty(CommonJsonUtil.getPropertyValueAsString("resultvariable", elementNode))) {
            task.setResultVariableName(CommonJsonUtil.getPropertyValueAsString("resultvariable", elementNode));
        }

        // The overwrite value is stored as a string; the enhancer later reads it back from the
        // first overwrite extension element.
        CmmnJsonConverterUtil.addFlowableExtensionElement(task, PROPERTY_OVERWRITE, CommonJsonUtil.getPropertyValueAsString(PROPERTY_OVERWRITE, elementNode));

        JsonNode initVariableMap = CommonJsonUtil.getProperty(PROPERTY_INIT_VARIABLE_MAP, elementNode);
        // A missing map or a JSON null map produces a task with no variable mappings.
        if (initVariableMap != null && !initVariableMap.isNull()) {

            JsonNode itemsNode = initVariableMap.get("items");
            if (itemsNode != null && itemsNode.isArray()) {
                for (JsonNode itemNode : itemsNode) {
                    String variableName = CommonJsonUtil.getValueAsString(PROPERTY_NAME, itemNode);
                    // Items without a name are skipped entirely. For example, three items of which
                    // one has no name give two extension elements, and the enhancer then reports a
                    // totalCount of 2.
                    if (StringUtils.isNotEmpty(variableName)) {
                        ExtensionElement variableMapping = CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_VARIABLE_MAPPING, null);
                        CmmnJsonConverterUtil.addExtensionAttribute(variableMapping, PROPERTY_TARGET, CommonJsonUtil.getValueAsString(PROPERTY_TARGET, itemNode));
                        CmmnJsonConverterUtil.addExtensionAttribute(variableMapping, PROPERTY_NAME, variableName);

                        String valueType = CommonJsonUtil.getValueAsString(PROPERTY_VALUE_TYPE, itemNode);
                        CmmnJsonConverterUtil.addExtensionAttribute(variableMapping, PROPERTY_VALUE_TYPE, valueType);
                        // The value is always stored as text, whatever its type; the enhancer uses
                        // valueType to parse it back into a number or boolean.
                        CmmnJsonConverterUtil.addExtensionAttribute(variableMapping, PROPERTY_VALUE, CommonJsonUtil.getValueAsString(PROPERTY_VALUE, itemNode));
                        CmmnJsonConverterUtil.addExtensionAttribute(variableMapping, PROPERTY_VALUE_EXPRESSION, CommonJsonUtil.getValueAsString(PROPERTY_VALUE_EXPRESSION, itemNode));

                        // The type reference is copied only when both modelKey and typeName are
                        // present and non-null; their asText form is stored.
                        if ("dataDictionary".equalsIgnoreCase(valueType) && itemNode.hasNonNull("typeReference")) {
                            JsonNode typeReferenceNode = itemNode.get("typeReference");
                            if (typeReferenceNode.hasNonNull("modelKey") && typeReferenceNode.hasNonNull("typeName")) {
                                CmmnJsonConverterUtil.addExtensionAttribute(variableMapping, PROPERTY_VALUE_DATA_DICTIONARY_MODEL_KEY, typeReferenceNode.get("modelKey").asText());
                                CmmnJsonConverterUtil.addExtensionAttribute(variableMapping, PROPERTY_VALUE_DATA_DICTIONARY_TYPE_NAME, typeReferenceNode.get("typeName").asText());
                            }
                        }

                        task.addExtensionElement(variableMapping);
                    }
                }
            }
        }

        return task;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A property counts as handled if the base class, this class's set, or the shared service
        // task set knows it.
        return super.isHandledDesignProperty(propertyName)
            || INIT_VARIABLES_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName)
            || ServiceTaskJsonConverter.SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
