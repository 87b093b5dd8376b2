/*
 * Turns the service-registry mapping stored in a Flowable ServiceTask's extension elements into
 * editor JSON properties. enhanceJson first builds a ServiceRegistryDesignInfo through
 * createServiceRegistryDesignInfo, which reads the serviceMapping element and, when an operation
 * key is present, the parameter elements via processParameters. If there is no usable mapping,
 * nothing is written. Otherwise the values are either spread over the properties of a stencil
 * whose path starts with "service", or written as one nested servicemodel object through
 * addServiceModel, addProperty and addParametersNode. Two output-variable extension texts are then
 * copied in either case.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.constants.NamespaceConstants;
import com.jalvibex.editor.constants.StencilConstants;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.serviceregistry.ServiceRegistryDesignInfo;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.ServiceTask;

public class ServiceRegistryTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, NamespaceConstants, StencilConstants {

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {

        // Null when the task has no serviceMapping element or its serviceModelKey attribute is
        // empty. The early return then also skips the transient and output variable name copies
        // further down.
        ServiceRegistryDesignInfo serviceRegistryInfo = createServiceRegistryDesignInfo(serviceTask);
        if (serviceRegistryInfo == null) {
            return;
        }

        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();

        Stencil stencil = BpmnConverterUtil.determineStencil(
            BpmnConverterUtil.getCustomStencilId(serviceTask), serviceTask, context);

        // A stencil whose id differs from the task's extension id gets the values mapped onto its
        // own properties. With no stencil, or with a stencil whose id equals the extension id, the
        // generic servicemodel object is written instead.
        if (stencil != null && !Objects.equals(stencil.getId(), serviceTask.getExtensionId())) {

            Map<String, Property> stencilProperties = CommonJsonUtil.getStencilProperties(stencil, context);
            for (Property property : stencilProperties.values()) {
                String propertyPath = property.getPath();
                if (StringUtils.isEmpty(propertyPath)) {
                    continue;
                }
                // Paths are dot separated. For example, "service.key" splits into two elements and
                // writes the service model key, while "service.parameters.input.city" splits into
                // four elements and writes the value of the input parameter named city. Paths
                // whose first segment is not "service" are skipped.
                String[] elements = propertyPath.split("\\.");
                if (!elements[0].equals("service")) {
                    continue;
                }

                // Keys are lower-cased with Locale.ROOT so the JSON key does not depend on the
                // default locale.
                String propertyId = property.getId().toLowerCase(Locale.ROOT);
                if (elements.length == 2) {
                    if (elements[1].equals("key")) {
                        propertiesNode.put(propertyId, serviceRegistryInfo.getServiceModelKey());

                    } else if (elements[1].equals("operationKey")) {
                        // When the serviceMapping element had no operationKey attribute this can
                        // be null; Jackson then stores a JSON null under the key.
                        propertiesNode.put(propertyId, serviceRegistryInfo.getOperationKey());
                    }

                } else if (elements.length == 4 && elements[1].equals("parameters")) {
                    String parameterType = elements[2];
                    String parameterName = elements[3];
                    // An unrecognised parameter type in the third path segment yields null, so
                    // that property is simply not written.
                    ServiceRegistryDesignInfo.Parameter parameter = switch (parameterType) {
                        case "input" -> serviceRegistryInfo.getInputParameter(parameterName);
                        case "output" -> serviceRegistryInfo.getOutputParameter(parameterName);
                        case "error" -> serviceRegistryInfo.getErrorParameter(parameterName);
                        default -> null;
                    };

                    if (parameter != null) {
                        propertiesNode.put(propertyId, parameter.getValue());
                    }

                } else if (elements.length == 3 && elements[1].equals("parameters")) {
                    String parameterType = elements[2];
                    // A three-segment path such as "service.parameters.output" writes the whole
                    // group as an array of name/value objects. Unlike addParametersNode, mapping
                    // name and transient flag are not included here.
                    Collection<ServiceRegistryDesignInfo.Parameter> parameters = switch (parameterType) {
                        case "input" -> serviceRegistryInfo.getInputParameters();
                        case "output" -> serviceRegistryInfo.getOutputParameters();
                        case "error" -> serviceRegistryInfo.getErrorParameters();
                        default -> Collections.emptyList();
                    };
                    // An empty group leaves the property absent instead of writing an empty array.
                    if (!parameters.isEmpty()) {
                        ArrayNode parameterArrayNode = propertiesNode.putArray(propertyId);
                        for (ServiceRegistryDesignInfo.Parameter parameter : parameters) {
                            parameterArrayNode.addObject()
                                              .put("name", parameter.getName())
                                              .put("value", parameter.getValue());
                        }
                    }
                }
            }

        } else {
            addServiceModel(propertiesNode, serviceRegistryInfo, context);
        }

        // These two extensions are read after both branches, so they are copied for stencil-mapped
        // and generic layouts alike. Only the first element of each list is used, and empty text
        // is skipped.
        List<ExtensionElement> transientExtensions = extensionElements
            .getOrDefault("storeOutputVariableAsTransient", Collections.emptyList());
        if (!transientExtensions.isEmpty()) {
            ExtensionElement transientExtension = transientExtensions.get(0);
            String transientText = transientExtension.getElementText();
            if (StringUtils.isNotEmpty(transientText)) {
                propertiesNode.put("storeoutputvariableastransient", transientText);
            }
        }

        List<ExtensionElement> outputVariableNameExtensions = extensionElements
            .getOrDefault("outputVariableName", Collections.emptyList());
        if (!outputVariableNameExtensions.isEmpty()) {
            ExtensionElement outputVariableNameExtension = outputVariableNameExtensions.get(0);
            String outputVariableName = outputVariableNameExtension.getElementText();
            if (StringUtils.isNotEmpty(outputVariableName)) {
                propertiesNode.put("outputvariablename", outputVariableName);
            }
        }
    }

    /**
     * samedeployment goes on the outer properties node, while everything else goes inside
     * servicemodel. serviceModelId is added only when the context knows a service model with this
     * key. The operation and its parameter arrays are written only when an operation key exists,
     * matching createServiceRegistryDesignInfo, which reads parameters only in that case.
     */
    protected void addServiceModel(ObjectNode propertiesNode, ServiceRegistryDesignInfo registryInfo, JsonConversionContext context) {
        String serviceModelKey = registryInfo.getServiceModelKey();
        if (StringUtils.isNotEmpty(serviceModelKey)) {
            ObjectNode serviceModelNode = propertiesNode.putObject("servicemodel");
            serviceModelNode.put("serviceModelKey", serviceModelKey);
            if (context != null && context.hasModelInfoForKey(serviceModelKey, ModelType.service)) {
                serviceModelNode.put("serviceModelId", context.getModelInfoByKey(serviceModelKey, ModelType.service).getId());
            }
            propertiesNode.put("samedeployment", registryInfo.isSameDeployment());

            addProperty(serviceModelNode, registryInfo.getHandleStatusCodes(), "handleStatusCodes");
            addProperty(serviceModelNode, registryInfo.getFailStatusCodes(), "failStatusCodes");

            String operationKey = registryInfo.getOperationKey();
            if (StringUtils.isNotEmpty(operationKey)) {
                serviceModelNode.put("operationKey", operationKey);
                addParametersNode("inputParameters", serviceModelNode, registryInfo.getInputParameters());
                addParametersNode("outputParameters", serviceModelNode, registryInfo.getOutputParameters());
                addParametersNode("errorOutputParameters", serviceModelNode, registryInfo.getErrorParameters());
            }
        }
    }

    /**
     * The array is created as soon as the collection is non-empty, before names are checked. A
     * collection holding only unnamed parameters therefore still yields an empty array. Value and
     * mappingName are omitted when empty, and transient only appears when true.
     */
    protected void addParametersNode(String propertyName, ObjectNode serviceModelNode, Collection<ServiceRegistryDesignInfo.Parameter> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            ArrayNode parametersNode = serviceModelNode.putArray(propertyName);
            for (ServiceRegistryDesignInfo.Parameter parameter : parameters) {
                String parameterName = parameter.getName();
                if (StringUtils.isNotEmpty(parameterName)) {
                    ObjectNode parameterNode = parametersNode.addObject();
                    parameterNode.put("name", parameterName);
                    String parameterValue = parameter.getValue();
                    if (StringUtils.isNotEmpty(parameterValue)) {
                        parameterNode.put("value", parameterValue);
                    }
                    String parameterMappingName = parameter.getMappingName();
                    if (StringUtils.isNotEmpty(parameterMappingName)) {
                        parameterNode.put("mappingName", parameterMappingName);
                    }
                    if (parameter.isTransient()) {
                        parameterNode.put("transient", true);
                    }
                }
            }
        }
    }

    /**
     * Only null is skipped here, so an empty string is still written, unlike the isNotEmpty checks
     * used elsewhere.
     */
    protected void addProperty(ObjectNode propertiesNode, String value, String propertyName) {
        if (value != null) {
            propertiesNode.put(propertyName, value);
        }
    }

    /**
     * Reads only the first serviceMapping element; any further ones are ignored. All attributes
     * are looked up with a null namespace.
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

        // Boolean.parseBoolean gives false for a missing attribute and for any text other than
        // "true" in any letter case.
        model.setSameDeployment(Boolean.parseBoolean(serviceMappingElement.getAttributeValue(null, "sameDeployment")));

        // Status codes are stored as raw attribute text and may be null; addProperty later drops
        // the null ones.
        model.setHandleStatusCodes(serviceMappingElement.getAttributeValue(null, "handleStatusCodes"));
        model.setFailStatusCodes(serviceMappingElement.getAttributeValue(null, "failStatusCodes"));

        String operationKey = serviceMappingElement.getAttributeValue(null, "operationKey");
        // Parameters are collected only when an operation is set. The false flag for input
        // parameters means they never get a mapping name or transient flag, even if those
        // attributes are present.
        if (StringUtils.isNotEmpty(operationKey)) {
            model.setOperationKey(operationKey);

            processParameters("inputParameter", extensionElements, false, model::addInputParameter);
            processParameters("outputParameter", extensionElements, true, model::addOutputParameter);
            processParameters("errorOutputParameter", extensionElements, true, model::addErrorParameter);
        }

        return model;
    }

    /**
     * Each element with a non-empty name attribute becomes one new Parameter, passed to the
     * consumer in list order. Elements without a name are dropped silently, and a missing element
     * list means the consumer is never called.
     */
    protected static void processParameters(
            String elementName,
            Map<String, List<ExtensionElement>> extensionElements,
            boolean includeMappingName,
            Consumer<ServiceRegistryDesignInfo.Parameter> parameterConsumer) {

        List<ExtensionElement> parameterExtensions = extensionElements.getOrDefault(elementName, Collections.emptyList());
        if (!parameterExtensions.isEmpty()) {
            for (ExtensionElement parameterElement : parameterExtensions) {
                String parameterName = parameterElement.getAttributeValue(null, "name");
                if (StringUtils.isNotEmpty(parameterName)) {
                    ServiceRegistryDesignInfo.Parameter parameter = new ServiceRegistryDesignInfo.Parameter();
                    parameter.setName(parameterName);

                    String parameterValue = parameterElement.getAttributeValue(null, "value");
                    if (StringUtils.isNotEmpty(parameterValue)) {
                        parameter.setValue(parameterValue);
                    }

                    if (includeMappingName) {
                        String parameterMappingName = parameterElement.getAttributeValue(null, "mappingName");
                        if (StringUtils.isNotEmpty(parameterMappingName)) {
                            parameter.setMappingName(parameterMappingName);
                        }
                        String transientValue = parameterElement.getAttributeValue(null, "transient");
                        // Only a case-insensitive "true" sets the flag; any other value or a
                        // missing attribute leaves the Parameter's default untouched.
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
