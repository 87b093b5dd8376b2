/*
 * Turns the service-registry extension elements of a CMMN service task into properties on the
 * editor's JSON node. createServiceRegistryDesignInfo reads the first serviceMapping element, plus
 * any parameter elements, into a ServiceRegistryDesignInfo. enhanceJson then does one of two
 * things. For a custom stencil, it maps those values onto stencil properties whose path starts
 * with "service". Otherwise, it builds a nested servicemodel object through addServiceModel and
 * addParametersNode. In both cases, the output variable name and transient-output extensions are
 * copied afterwards, and every write goes into the given propertiesNode.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.CmmnStencilConstants;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.serviceregistry.ServiceRegistryDesignInfo;
import com.jalvibex.json.common.converter.serviceregistry.ServiceRegistryDesignInfo.Parameter;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;

public class ServiceRegistryTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, EditorJsonConstants, CmmnStencilConstants {
    
    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        ServiceRegistryDesignInfo registryInfo = createServiceRegistryDesignInfo(serviceTask);
        // Null means there is no serviceMapping element or its serviceModelKey is empty.
        if (registryInfo == null) {
            return;
        }

        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();

        String customStencilId = CmmnModelJsonConverterUtil.getCustomStencilId(serviceTask);
        Stencil stencil = CmmnModelJsonConverterUtil.determineStencil(customStencilId, serviceTask, context);
        // Only a resolved stencil whose id is not ServiceRegistryTask (case-insensitive) gets
        // flat, per-property values. A null stencil or the ServiceRegistryTask stencil falls
        // through to the nested servicemodel form.
        if (stencil != null && !StringUtils.equalsIgnoreCase(stencil.getId(), "ServiceRegistryTask")) {
            Map<String, Property> stencilProperties = CommonJsonUtil.getStencilProperties(stencil, context);
            for (Property property : stencilProperties.values()) {
                String propertyPath = property.getPath();
                if (StringUtils.isEmpty(propertyPath)) { // No sense to process property without path
                    continue;
                }
                // The path is split on literal dots. For example,
                // "service.parameters.input.customerId" gives four elements: type "input" and name
                // "customerId".
                String[] elements = propertyPath.split("\\.");
                if (!elements[0].equals("service")) { // We are interested in `service` property only
                    continue;
                }

                // Every flat property is keyed by its stencil id in lower case; Locale.ROOT keeps
                // the lowercasing independent of the default locale.
                String propertyId = property.getId().toLowerCase(Locale.ROOT);
                // "service.key" receives the service model key and "service.operationKey" receives
                // the operation key. Any other two-part service path is ignored.
                if (elements.length == 2) { // Processing key or operationKey path
                    if (elements[1].equals("key")) {
                        propertiesNode.put(propertyId, registryInfo.getServiceModelKey());
                    } else if (elements[1].equals("operationKey")) {
                        propertiesNode.put(propertyId, registryInfo.getOperationKey());
                    }
                } else if (elements.length == 4 && elements[1].equals("parameters")) {
                    String parameterType = elements[2];
                    String parameterName = elements[3];

                    Parameter parameter;
                    switch (parameterType) {
                        case "input":
                            parameter = registryInfo.getInputParameter(parameterName);
                            break;
                        case "output":
                            parameter = registryInfo.getOutputParameter(parameterName);
                            break;
                        case "error":
                            parameter = registryInfo.getErrorParameter(parameterName);
                            break;
                        default:
                            parameter = null;
                    }
                    // An unknown parameter type, or a name with no matching parameter, leaves the
                    // property unset.
                    if (parameter != null) {
                        propertiesNode.put(propertyId, parameter.getValue());
                    }
                } else if (elements.length == 3 && elements[1].equals("parameters")) {
                    String parameterType = elements[2];

                    Collection<Parameter> parameters;
                    switch (parameterType) {
                        case "input":
                            parameters = registryInfo.getInputParameters();
                            break;
                        case "output":
                            parameters = registryInfo.getOutputParameters();
                            break;
                        case "error":
                            parameters = registryInfo.getErrorParameters();
                            break;
                        default:
                            parameters = Collections.emptyList();
                    }

                    // With no parameters of that type, no array is written, so the property stays
                    // absent rather than empty. Unlike addParametersNode, entries are not filtered
                    // by name here, and transient flags are not written.
                    if (!parameters.isEmpty()) {
                        ArrayNode parameterArrayNode = propertiesNode.putArray(propertyId);
                        for (Parameter parameter : parameters) {
                            parameterArrayNode.addObject().put("name", parameter.getName()).put("value", parameter.getValue());
                        }
                    }
                }
            }
        } else {
            addServiceModel(propertiesNode, registryInfo, context);
        }


        // Only the first extension element of each name is used, and empty text is skipped. These
        // two keys are written in lower case, like the flat stencil properties.
        List<ExtensionElement> transientExtensions = extensionElements.getOrDefault("storeOutputVariableAsTransient", Collections.emptyList());
        if (!transientExtensions.isEmpty()) {
            ExtensionElement transientExtension = transientExtensions.get(0);
            String transientText = transientExtension.getElementText();
            if (StringUtils.isNotEmpty(transientText)) {
                propertiesNode.put("storeoutputvariableastransient", transientText);
            }
        }

        List<ExtensionElement> outputVariableNameExtensions = extensionElements.getOrDefault("outputVariableName", Collections.emptyList());
        if (!outputVariableNameExtensions.isEmpty()) {
            ExtensionElement outputVariableNameExtension = outputVariableNameExtensions.get(0);
            String outptVariableName = outputVariableNameExtension.getElementText();
            if (StringUtils.isNotEmpty(outptVariableName)) {
                propertiesNode.put("outputvariablename", outptVariableName);
            }
        }
    }
    
    /**
     * Does nothing when the service model key is empty. The operation key and parameters are added
     * only when an operation key is also present.
     */
    protected void addServiceModel(ObjectNode propertiesNode, ServiceRegistryDesignInfo registryInfo, JsonConversionContext context) {
        String serviceModelKey = registryInfo.getServiceModelKey();
        if (StringUtils.isNotEmpty(serviceModelKey)) {
            ObjectNode serviceModelNode = propertiesNode.putObject("servicemodel");
            serviceModelNode.put("serviceModelKey", serviceModelKey);

            // The model id is added only when a context is given and it knows a service model with
            // this key; a null context is allowed.
            if (context != null && context.hasModelInfoForKey(serviceModelKey, ModelType.service)) {
                serviceModelNode.put("serviceModelId", context.getModelInfoByKey(serviceModelKey, ModelType.service).getId());
            }
            
            // The same-deployment flag goes on propertiesNode itself, while the status codes sit
            // inside the servicemodel object.
            propertiesNode.put("samedeployment", registryInfo.isSameDeployment());
            addProperty(serviceModelNode, registryInfo.getHandleStatusCodes(), "handleStatusCodes");
            addProperty(serviceModelNode, registryInfo.getFailStatusCodes(), "failStatusCodes");
            
            String operationKey = registryInfo.getOperationKey();
            // This matches createServiceRegistryDesignInfo, which reads parameters only when an
            // operation key exists, so without one the parameter lists are normally empty anyway.
            if (StringUtils.isNotEmpty(operationKey)) {
                serviceModelNode.put("operationKey", operationKey);

                addParametersNode("inputParameters", serviceModelNode, registryInfo.getInputParameters());
                addParametersNode("outputParameters", serviceModelNode, registryInfo.getOutputParameters());
                addParametersNode("errorOutputParameters", serviceModelNode, registryInfo.getErrorParameters());
            }
        }
    }

    /**
     * Writes no array for a null or empty collection. Parameters with an empty name are skipped,
     * so the array can still end up empty if every name is blank. Value and transient are written
     * only when set.
     */
    protected void addParametersNode(String propertyName, ObjectNode serviceModelNode, Collection<Parameter> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            ArrayNode parametersNode = serviceModelNode.putArray(propertyName);
            for (Parameter parameter : parameters) {
                String parameterName = parameter.getName();
                if (StringUtils.isNotEmpty(parameterName)) {
                    ObjectNode parameterNode = parametersNode.addObject();
                    parameterNode.put("name", parameterName);

                    String parameterValue = parameter.getValue();
                    if (StringUtils.isNotEmpty(parameterValue)) {
                        parameterNode.put("value", parameterValue);
                    }

                    if (parameter.isTransient()) {
                        parameterNode.put("transient", true);
                    }
                }
            }
        }
    }

    /**
     * Skips only null; an empty string is still written as a property.
     */
    protected void addProperty(ObjectNode propertiesNode, String value, String propertyName) {
        if (value != null) {
            propertiesNode.put(propertyName, value);
        }
    }

    /**
     * Returns null for a missing mapping or an empty serviceModelKey, which enhanceJson treats as
     * nothing to convert. Only the first serviceMapping element is read.
     */
    protected static ServiceRegistryDesignInfo createServiceRegistryDesignInfo(ServiceTask serviceTask) {
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        List<ExtensionElement> serviceMappingExtensions = extensionElements.getOrDefault("serviceMapping", Collections.emptyList());
        if (serviceMappingExtensions.isEmpty()) {
            return null;
        }

        ExtensionElement serviceMappingElement = serviceMappingExtensions.get(0);
        String serviceModelKey = serviceMappingElement.getAttributeValue(null, "serviceModelKey");
        if (StringUtils.isEmpty(serviceModelKey)) {
            return null;
        }

        ServiceRegistryDesignInfo model = new ServiceRegistryDesignInfo(serviceModelKey);
        // Boolean.parseBoolean yields true only for "true" in any case; a missing attribute gives
        // false.
        model.setSameDeployment(Boolean.parseBoolean(serviceMappingElement.getAttributeValue(null, "sameDeployment")));
        // Status code strings are stored unparsed and may be null, which addProperty later skips.
        model.setHandleStatusCodes(serviceMappingElement.getAttributeValue(null, "handleStatusCodes"));
        model.setFailStatusCodes(serviceMappingElement.getAttributeValue(null, "failStatusCodes"));

        String operationKey = serviceMappingElement.getAttributeValue(null, "operationKey");
        if (StringUtils.isNotEmpty(operationKey)) {
            model.setOperationKey(operationKey);

            // Input parameters are read without mapping name or transient flag. Output and error
            // parameters also take those two attributes.
            processParameters("inputParameter", extensionElements, false, model::addInputParameter);
            processParameters("outputParameter", extensionElements, true, model::addOutputParameter);
            processParameters("errorOutputParameter", extensionElements, true, model::addErrorParameter);
        }

        return model;
    }

    /**
     * Builds one Parameter per element of the given name, in list order, and hands each to the
     * consumer. Elements with an empty name attribute are dropped silently.
     */
    protected static void processParameters(String elementName, Map<String, List<ExtensionElement>> extensionElements, boolean includeMappingName, Consumer<Parameter> parameterConsumer) {
        List<ExtensionElement> parameterExtensions = extensionElements.getOrDefault(elementName, Collections.emptyList());
        if (!parameterExtensions.isEmpty()) {
            for (ExtensionElement parameterElement : parameterExtensions) {
                String parameterName = parameterElement.getAttributeValue(null, "name");
                if (StringUtils.isNotEmpty(parameterName)) {
                    Parameter parameter = new Parameter();
                    parameter.setName(parameterName);

                    String parameterValue = parameterElement.getAttributeValue(null, "value");
                    // An empty value attribute leaves the parameter's value at whatever default
                    // Parameter has.
                    if (StringUtils.isNotEmpty(parameterValue)) {
                        parameter.setValue(parameterValue);
                    }

                    if (includeMappingName) {
                        String parameterMappingName = parameterElement.getAttributeValue(null, "mappingName");
                        if (StringUtils.isNotEmpty(parameterMappingName)) {
                            parameter.setMappingName(parameterMappingName);
                        }

                        String transientValue = parameterElement.getAttributeValue(null,"transient");
                        // Only the text "true", in any case, marks a parameter transient; any
                        // other value, or none, leaves the default.
                        if ("true".equalsIgnoreCase(transientValue)) {
                            parameter.setTransient(true);
                        }
                    }

                    parameterConsumer.accept(parameter);
                }
            }
        }
    }
}
