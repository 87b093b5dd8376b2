/*
 * Converts a "ServiceRegistryTask" JSON shape into a BPMN ServiceTask, using the base custom
 * service-task converter's hooks for the delegate expression, type and extension id.
 * setCustomProperties reads the design info from the element JSON. When a service model key is
 * present, it adds a serviceMapping extension element followed by one element for each usable
 * input, output and error-output parameter. The transient flag and output variable name are added
 * independently of that key. Only the JSON-to-BPMN registration is made here.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.serviceregistry.ServiceRegistryDesignInfo;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.ServiceTask;

public class ServiceRegistryTaskJsonConverter extends BaseCustomServiceTaskJsonConverter {

    /**
     * Property names used in the JSON, paired below with the element names they become as BPMN
     * extension elements.
     */
    public static final String PROPERTY_OPERATION_KEY = "operationKey";
    public static final String PROPERTY_INPUT_PARAMETERS = "inputParameters";
    public static final String PROPERTY_OUTPUT_PARAMETERS = "outputParameters";
    public static final String PROPERTY_ERROR_OUTPUT_PARAMETERS = "errorOutputParameters";

    public static final String ELEMENT_SERVICE_MAPPING = "serviceMapping";
    public static final String ELEMENT_INPUT_PARAMETER = "inputParameter";
    public static final String ELEMENT_OUTPUT_PARAMETER = "outputParameter";
    public static final String ELEMENT_ERROR_OUTPUT_PARAMETER = "errorOutputParameter";

    /**
     * The design property is lower-case, while the extension element written for it is camel-case.
     */
    public static final String PROPERTY_TRANSIENT = "storeoutputvariableastransient";
    public static final String ELEMENT_TRANSIENT = "storeOutputVariableAsTransient";
    
    public static final String PROPERTY_PARAMETER_TRANSIENT = "transient";

    public static final String PROPERTY_OUTPUT_VARIABLE_NAME = "outputvariablename";
    public static final String ELEMENT_OUTPUT_VARIABLE_NAME = "outputVariableName";
    
    /**
     * Design property names this converter consumes; isHandledDesignProperty adds them to those of
     * the base class.
     */
    private static final Set<String> SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.add("servicemodel");
        SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_TRANSIENT);
        SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_OUTPUT_VARIABLE_NAME);
    }

    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("ServiceRegistryTask", ServiceRegistryTaskJsonConverter.class);
    }

    /**
     * Registers nothing, so this class adds no entry to the BPMN-to-JSON map.
     */
    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "ServiceRegistryTask";
    }

    @Override
    protected String getDelegateExpression() {
        return "${serviceRegistryService}";
    }

    @Override
    protected String getType() {
        return "service-registry";
    }

    @Override
    protected String getExtensionId() {
        return "ServiceRegistryTask";
    }

    @Override
    protected void setCustomProperties(ServiceTask task, JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap, ModelConversionContext context) {

        // If no design info can be read, only the transient flag and output variable name below
        // are considered.
        ServiceRegistryDesignInfo registryInfo = ServiceRegistryDesignInfo.fromJson(elementNode, context);
        if (registryInfo != null) {
            String serviceModelKey = registryInfo.getServiceModelKey();
            // Without a service model key, neither the mapping element nor any parameter elements
            // are written, even if parameters exist.
            if (StringUtils.isNotEmpty(serviceModelKey)) {

                ExtensionElement serviceMappingElement = BpmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_SERVICE_MAPPING, null);

                BpmnJsonConverterUtil.addExtensionAttribute(serviceMappingElement, "serviceModelKey", serviceModelKey);

                String operationKey = registryInfo.getOperationKey();
                if (StringUtils.isNotEmpty(operationKey)) {
                    BpmnJsonConverterUtil.addExtensionAttribute(serviceMappingElement, "operationKey", operationKey);
                }

                if (registryInfo.isSameDeployment()) {
                    BpmnJsonConverterUtil.addExtensionAttribute(serviceMappingElement, "sameDeployment", "true");
                }

                // The status-code attributes are passed on whatever their value, unlike
                // operationKey and sameDeployment, which are added only when set.
                BpmnJsonConverterUtil.addExtensionAttribute(serviceMappingElement, "handleStatusCodes", registryInfo.getHandleStatusCodes());
                BpmnJsonConverterUtil.addExtensionAttribute(serviceMappingElement, "failStatusCodes", registryInfo.getFailStatusCodes());

                // Extension elements are added in this order: the mapping element first, then
                // input, output and error-output parameters.
                task.addExtensionElement(serviceMappingElement);

                addParameterElements(ELEMENT_INPUT_PARAMETER, registryInfo.getInputParameters(), task);
                addParameterElements(ELEMENT_OUTPUT_PARAMETER, registryInfo.getOutputParameters(), task);
                addParameterElements(ELEMENT_ERROR_OUTPUT_PARAMETER, registryInfo.getErrorParameters(), task);
            }
        }

        // The element is created only when the flag is true, so its text is always "true".
        boolean storeAsTransientVariable = CommonJsonUtil.getPropertyValueAsBoolean(PROPERTY_TRANSIENT, elementNode);
        if (storeAsTransientVariable) {
            ExtensionElement transientExtension = BpmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_TRANSIENT, Boolean.toString(storeAsTransientVariable));
            task.addExtensionElement(transientExtension);
        }

        String outputVariableName = CommonJsonUtil.getPropertyValueAsString(PROPERTY_OUTPUT_VARIABLE_NAME, elementNode);
        if (StringUtils.isNotEmpty(outputVariableName)) {
            ExtensionElement outputVariableNameExtensionElement = BpmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_OUTPUT_VARIABLE_NAME, outputVariableName);
            task.addExtensionElement(outputVariableNameExtensionElement);
        }
    }
    
    /**
     * Adds one extension element named elementName for each parameter that has both a non-empty
     * name and a non-empty value. Others are skipped silently. mappingName and transient are
     * optional attributes. For example, name "id", value "${x}" with transient set yields name,
     * value and transient="true" attributes.
     */
    protected void addParameterElements(String elementName, Collection<ServiceRegistryDesignInfo.Parameter> parameters, ServiceTask task) {

        if (parameters == null || parameters.isEmpty()) {
            return;
        }

        for (ServiceRegistryDesignInfo.Parameter parameter : parameters) {

            String parameterName = parameter.getName();
            String parameterValue = parameter.getValue();

            if (StringUtils.isNotEmpty(parameterName) && StringUtils.isNotEmpty(parameterValue)) {

                ExtensionElement parameterElement = BpmnJsonConverterUtil.createFlowableExtensionElement(elementName, null);

                BpmnJsonConverterUtil.addExtensionAttribute(parameterElement, "name", parameterName);
                BpmnJsonConverterUtil.addExtensionAttribute(parameterElement, "value", parameterValue);

                String mappingName = parameter.getMappingName();
                if (StringUtils.isNotEmpty(mappingName)) {
                    BpmnJsonConverterUtil.addExtensionAttribute(parameterElement, "mappingName", mappingName);
                }
                
                if (parameter.isTransient()) {
                	BpmnJsonConverterUtil.addExtensionAttribute(parameterElement, "transient", "true");
                }
                
                task.addExtensionElement(parameterElement);
            }
        }
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // The base class is checked first, and then this converter's own known names.
        return super.isHandledDesignProperty(propertyName) || SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
    
}
