/*
 * Builds a CMMN service task that delegates to the serviceRegistryService expression and carries
 * the service registry settings as Flowable extension elements. Every task gets the delegate setup
 * and a serviceTaskType marker. When ServiceRegistryDesignInfo parses the shape, the task also
 * gets a serviceMapping element, one element per usable input, output or error parameter, a
 * transient flag and an output variable name. Export to JSON always throws and points to the
 * service task converter. Handled design properties combine this class's set with the service task
 * converter's set.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.serviceregistry.ServiceRegistryDesignInfo;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;

public class ServiceRegistryTaskJsonConverter extends BaseCmmnJsonConverter {

    /**
     * Attribute name used on the serviceMapping element for the operation key.
     */
    public static final String PROPERTY_OPERATION_KEY = "operationKey";

    public static final String PROPERTY_INPUT_PARAMETERS = "inputParameters";
    public static final String PROPERTY_OUTPUT_PARAMETERS = "outputParameters";
    public static final String PROPERTY_ERROR_OUTPUT_PARAMETERS = "errorOutputParameters";
    
    /**
     * Attribute names written on each parameter element by addParameterElements.
     */
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VALUE = "value";
    public static final String PROPERTY_PARAMETER_TRANSIENT = "transient";
    /**
     * Attribute name for the fail status codes on the serviceMapping element.
     */
    public static final String PROPERTY_FAIL_STATUS_CODES = "failStatusCodes";

    /**
     * Parent extension element that holds the model key, the operation key, the deployment flag
     * and the status codes.
     */
    public static final String ELEMENT_SERVICE_MAPPING = "serviceMapping";
    public static final String ELEMENT_INPUT_PARAMETER = "inputParameter";
    public static final String ELEMENT_OUTPUT_PARAMETER = "outputParameter";
    public static final String ELEMENT_ERROR_OUTPUT_PARAMETER = "errorOutputParameter";
    
    /**
     * JSON design property keys are lowercase, while the matching extension element names below
     * are camel case.
     */
    public static final String PROPERTY_TRANSIENT = "storeoutputvariableastransient";
    public static final String ELEMENT_TRANSIENT = "storeOutputVariableAsTransient";
    public static final String PROPERTY_OUTPUT_VARIABLE_NAME = "outputvariablename";
    public static final String ELEMENT_OUTPUT_VARIABLE_NAME = "outputVariableName";
    
    /**
     * Only read by isHandledDesignProperty, together with the service task converter's set.
     */
    private static final Set<String> SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.add("servicemodel");
        SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_TRANSIENT);
        SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_OUTPUT_VARIABLE_NAME);
    }

    public static void fillTypes(
            Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap
    ) {
        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(
            Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap
    ) {
        convertersToBpmnMap.put("ServiceRegistryTask", ServiceRegistryTaskJsonConverter.class);
    }

    /**
     * Registers nothing for the CMMN-to-JSON direction.
     */
    public static void fillCmmnTypes(
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap
    ) {
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "ServiceRegistryTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode,
            ActivityProcessor processor, BaseElement baseElement, CmmnModel cmmnModel,
            JsonConversionContext context
    ) {
        // Always throws, so this converter cannot be used for JSON export.
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }

    @Override
    protected BaseElement convertJsonToElement(
            JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
            BaseElement parentElement, Map<String, JsonNode> shapeMap,
            CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper,
            ModelConversionContext context
    ) {

        ServiceTask task = new ServiceTask();

        // These three settings are fixed for every task regardless of the JSON, so execution
        // always goes through the serviceRegistryService delegate expression.
        task.setType("java");
        task.setImplementationType("delegateExpression");
        task.setImplementation("${serviceRegistryService}");

        // Added before the design info is parsed, so even a task without registry settings carries
        // the service-registry marker.
        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(
                "serviceTaskType",
                "service-registry"
        ));

        // A null result skips all registry-specific elements, including the transient flag and the
        // output variable name read further down.
        ServiceRegistryDesignInfo registryInfo = ServiceRegistryDesignInfo.fromJson(elementNode, context);
        if (registryInfo != null) {

            String serviceModelKey = registryInfo.getServiceModelKey();
            // Without a model key, no serviceMapping element and no parameter elements are added,
            // but the transient flag and output variable name are still processed.
            if (StringUtils.isNotEmpty(serviceModelKey)) {
                
                ExtensionElement serviceMappingElement = CmmnJsonConverterUtil.createFlowableExtensionElement(
                        ELEMENT_SERVICE_MAPPING,
                        null
                );
                // The model key is stored as an attribute of the mapping element, not as its text
                // value.
                CmmnJsonConverterUtil.addExtensionAttribute(
                        serviceMappingElement,
                        "serviceModelKey",
                        serviceModelKey
                );
                
                String operationKey = registryInfo.getOperationKey();
                if (StringUtils.isNotEmpty(operationKey)) {
                    CmmnJsonConverterUtil.addExtensionAttribute(
                            serviceMappingElement,
                            PROPERTY_OPERATION_KEY,
                            operationKey
                    );
                }

                // The attribute is written only when true; a false value is left out rather than
                // written as false.
                if (registryInfo.isSameDeployment()) {
                    CmmnJsonConverterUtil.addExtensionAttribute(
                            serviceMappingElement, 
                            "sameDeployment",
                            "true"
                    );
                }
                
                // Unlike the operation key and sameDeployment, status codes are added without
                // any emptiness check.
                CmmnJsonConverterUtil.addExtensionAttribute(
                        serviceMappingElement,
                        "handleStatusCodes",
                        registryInfo.getHandleStatusCodes()
                );
                // Fail status codes are likewise written without an emptiness check.
                CmmnJsonConverterUtil.addExtensionAttribute(
                        serviceMappingElement,
                        PROPERTY_FAIL_STATUS_CODES,
                        registryInfo.getFailStatusCodes()
                );
                
                // Added only after all its attributes are set, and before the parameter elements,
                // which fixes their order among the extensions.
                task.addExtensionElement(serviceMappingElement);
                
                // Inputs, outputs and error outputs are added in this order, each under its own
                // element name.
                addParameterElements(ELEMENT_INPUT_PARAMETER, registryInfo.getInputParameters(), task);
                addParameterElements(ELEMENT_OUTPUT_PARAMETER, registryInfo.getOutputParameters(), task);
                addParameterElements(ELEMENT_ERROR_OUTPUT_PARAMETER, registryInfo.getErrorParameters(), task);

            }

            // Read straight from the element node rather than from the design info.
            boolean storeAsTransientVariable = CommonJsonUtil.getPropertyValueAsBoolean(PROPERTY_TRANSIENT, elementNode);
            if (storeAsTransientVariable) {
                ExtensionElement transientExtensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement(
                        ELEMENT_TRANSIENT,
                        Boolean.toString(storeAsTransientVariable)
                );
                task.addExtensionElement(transientExtensionElement);
            }

            // Also read directly from the element node; an empty name adds nothing.
            String outputVariableName = CommonJsonUtil.getPropertyValueAsString(PROPERTY_OUTPUT_VARIABLE_NAME, elementNode);
            if (StringUtils.isNotEmpty(outputVariableName)) {
                ExtensionElement outputVariableNameExtensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement(
                    ELEMENT_OUTPUT_VARIABLE_NAME,
                    outputVariableName
                );
                task.addExtensionElement(outputVariableNameExtensionElement);
            }
        }

        return task;
    }

    /**
     * Adds one extension element per parameter whose name and value are both non-empty; a null or
     * empty collection adds nothing. For example, id with value ${caseId} and x with an empty
     * value yield one element with name id and value ${caseId}.
     */
    protected void addParameterElements(String elementName, Collection<ServiceRegistryDesignInfo.Parameter> parameters, ServiceTask task) {
        if (parameters != null && !parameters.isEmpty()) {
            for (ServiceRegistryDesignInfo.Parameter parameter : parameters) {
                String parameterName = parameter.getName();
                String parameterValue = parameter.getValue();
                if (StringUtils.isNotEmpty(parameterName) && StringUtils.isNotEmpty(parameterValue)){
                    // Although the variable is named for input parameters, the element name passed
                    // in decides whether it is an input, output or error output element.
                    ExtensionElement inputParameterElement = 
                            CmmnJsonConverterUtil.createFlowableExtensionElement(elementName, null);
                    CmmnJsonConverterUtil.addExtensionAttribute(inputParameterElement, PROPERTY_NAME, parameterName);
                    CmmnJsonConverterUtil.addExtensionAttribute(inputParameterElement, PROPERTY_VALUE, parameterValue);
                    // The transient attribute is written only for transient parameters and is
                    // otherwise omitted.
                    if (parameter.isTransient()) {
                        CmmnJsonConverterUtil.addExtensionAttribute(inputParameterElement, PROPERTY_PARAMETER_TRANSIENT, "true");
                    }
                    task.addExtensionElement(inputParameterElement);
                }
            }
        }
    }
    
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A property counts as handled if the base class, this converter's set or the plain
        // service task converter's set knows it.
        return super.isHandledDesignProperty(propertyName)
                || SERVICE_REGISTRY_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName)
                || ServiceTaskJsonConverter.SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
