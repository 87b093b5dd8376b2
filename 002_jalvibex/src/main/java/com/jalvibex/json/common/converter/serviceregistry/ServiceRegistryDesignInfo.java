/*
 * Builds a service task's design data from a JSON element node in one of two ways. If the element
 * carries a "servicemodel" object, fromJsonServiceModelNode copies its key, operation key,
 * status-code strings and the three parameter lists through addParameterElements. Otherwise
 * fromJson walks the element's stencil properties, resolves each value with getPropertyValueNode
 * and maps paths starting with "service" onto the same fields. Either way the result is null
 * unless a non-empty service model key was found.
 */
package com.jalvibex.json.common.converter.serviceregistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.ModelConversionContext;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class ServiceRegistryDesignInfo {

    public static final String PROPERTY_SERVICE_MODEL = "servicemodel";
    public static final String PROPERTY_SERVICE_MODEL_KEY = "serviceModelKey";
    public static final String PROPERTY_SAME_DEPLOYMENT = "samedeployment";

    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VALUE = "value";
    public static final String PROPERTY_MAPPING_NAME = "mappingName";

    public static final String PROPERTY_TRANSIENT = "transient";
    public static final String PROPERTY_HANDLE_STATUS_CODES = "handleStatusCodes";
    public static final String PROPERTY_FAIL_STATUS_CODES = "failStatusCodes";
    public static final String PROPERTY_OPERATION_KEY = "operationKey";

    public static final String PROPERTY_INPUT_PARAMETERS = "inputParameters";
    public static final String PROPERTY_OUTPUT_PARAMETERS = "outputParameters";
    public static final String PROPERTY_ERROR_OUTPUT_PARAMETERS = "errorOutputParameters";

    /**
     * Required: both builders return null when it ends up null or empty.
     */
    protected String serviceModelKey;
    protected String operationKey;
    protected boolean sameDeployment;
    /**
     * Status-code settings are kept as the raw strings from the JSON; nothing here parses them.
     */
    protected String handleStatusCodes;
    protected String failStatusCodes;
    /**
     * Each map is created on the first add of its kind and keeps insertion order; the collection
     * getters return an empty list before that.
     */
    protected Map<String, Parameter> inputParameters;
    protected Map<String, Parameter> outputParameters;
    protected Map<String, Parameter> errorParameters;

    public ServiceRegistryDesignInfo(String serviceModelKey) {
        this.serviceModelKey = serviceModelKey;
    }

    protected ServiceRegistryDesignInfo() {
    }

    public String getServiceModelKey() {
        return serviceModelKey;
    }

    protected void setServiceModelKey(String serviceModelKey) {
        this.serviceModelKey = serviceModelKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isSameDeployment() {
        return sameDeployment;
    }

    public void setSameDeployment(boolean sameDeployment) {
        this.sameDeployment = sameDeployment;
    }

    public String getHandleStatusCodes() {
        return handleStatusCodes;
    }

    public void setHandleStatusCodes(String handleStatusCodes) {
        this.handleStatusCodes = handleStatusCodes;
    }

    public String getFailStatusCodes() {
        return failStatusCodes;
    }

    public void setFailStatusCodes(String failStatusCodes) {
        this.failStatusCodes = failStatusCodes;
    }

    public Collection<Parameter> getInputParameters() {
        return inputParameters != null ? inputParameters.values() : Collections.emptyList();
    }

    public Parameter getInputParameter(String parameterName) {
        return inputParameters != null ? inputParameters.get(parameterName) : null;
    }

    public void addInputParameter(Parameter parameter) {
        if (inputParameters == null) {
            inputParameters = new LinkedHashMap<>();
        }

        // The key is the mapping name when it has non-whitespace text, else the name. A parameter
        // named "result" with mapping name "total" is stored under "total", so getInputParameter
        // must be called with "total". Output and error parameters are keyed the same way.
        inputParameters.put(StringUtils.defaultIfBlank(parameter.getMappingName(), parameter.getName()), parameter);
    }

    public Collection<Parameter> getOutputParameters() {
        return outputParameters != null ? outputParameters.values() : Collections.emptyList();
    }

    public Parameter getOutputParameter(String parameterName) {
        return outputParameters != null ? outputParameters.get(parameterName) : null;
    }

    public void addOutputParameter(Parameter parameter) {
        if (outputParameters == null) {
            outputParameters = new LinkedHashMap<>();
        }

        outputParameters.put(StringUtils.defaultIfBlank(parameter.getMappingName(), parameter.getName()), parameter);
    }

    public Collection<Parameter> getErrorParameters() {
        return errorParameters != null ? errorParameters.values() : Collections.emptyList();
    }

    public Parameter getErrorParameter(String parameterName) {
        return errorParameters != null ? errorParameters.get(parameterName) : null;
    }

    public void addErrorParameter(Parameter parameter) {
        if (errorParameters == null) {
            errorParameters = new LinkedHashMap<>();
        }

        errorParameters.put(StringUtils.defaultIfBlank(parameter.getMappingName(), parameter.getName()), parameter);
    }

    /**
     * One parameter of the service call: name, value, an optional mapping name that becomes its
     * map key, and a transient flag that stays false unless set.
     */
    public static class Parameter {

        protected String name;
        protected String value;
        protected String mappingName;
        protected boolean transientVar;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getMappingName() {
            return mappingName;
        }

        public void setMappingName(String mappingName) {
            this.mappingName = mappingName;
        }

        public boolean isTransient() {
            return transientVar;
        }

        public void setTransient(boolean transientVar) {
            this.transientVar = transientVar;
        }
    }

    /**
     * A present, non-null "servicemodel" object decides the result on its own: if its key is
     * empty, null is returned without trying the stencil properties below.
     */
    public static ServiceRegistryDesignInfo fromJson(JsonNode elementNode, ModelConversionContext context) {
        JsonNode serviceModelMap = CommonJsonUtil.getProperty(PROPERTY_SERVICE_MODEL, elementNode);
        if (serviceModelMap != null && !serviceModelMap.isNull()) {
            return fromJsonServiceModelNode(serviceModelMap, elementNode);
        }

        // Fallback path. Each stencil property whose dot-separated path begins with "service"
        // names a target, e.g. "service.key", "service.parameters.input.city" or
        // "service.parameters.output". Other paths, and the bare path "service", match no branch
        // and are skipped.
        Stencil stencil = CommonJsonUtil.getStencil(elementNode, context);
        Map<String, Property> stencilProperties = CommonJsonUtil.getStencilProperties(stencil, context);

        // Built without a key; the key is set only if a "service.key" property has a value, and
        // that is checked at the end.
        ServiceRegistryDesignInfo model = new ServiceRegistryDesignInfo();

        for (Property property : stencilProperties.values()) {
            String propertyPath = property.getPath();
            if (StringUtils.isEmpty(propertyPath)) {
                continue;
            }
            String[] elements = propertyPath.split("\\.");
            if (!elements[0].equals("service")) {
                continue;
            }
            JsonNode propertyValueNode = getPropertyValueNode(property, elementNode);
            // Properties with no usable value leave the model untouched, so defaults such as
            // sameDeployment=false remain.
            if (propertyValueNode.isMissingNode()) {
                continue;
            }

            // Two-part paths set scalar fields from the node's text; an unrecognised second part
            // is ignored.
            if (elements.length == 2) {
                String propertyValue = propertyValueNode.asText();
                if (elements[1].equals("key")) {
                    model.setServiceModelKey(propertyValue);
                } else if (elements[1].equals(PROPERTY_OPERATION_KEY)) {
                    model.setOperationKey(propertyValue);
                } else if (elements[1].equals("sameDeployment")) {
                    // parseBoolean ignores case and returns true only for "true", so "yes" or "1"
                    // give false.
                    model.setSameDeployment(Boolean.parseBoolean(propertyValue));
                } else if (elements[1].equals(PROPERTY_HANDLE_STATUS_CODES)) {
                    model.setHandleStatusCodes(propertyValue);
                } else if (elements[1].equals(PROPERTY_FAIL_STATUS_CODES)) {
                    model.setFailStatusCodes(propertyValue);
                }

            } else if (elements.length == 4 && elements[1].equals("parameters")) {
                // Four-part paths name one parameter directly. For "service.parameters.error.code"
                // the type is "error" and the name "code", and the property value becomes the
                // parameter value.
                String parameterType = elements[2];
                String parameterName = elements[3];

                Parameter parameter = new Parameter();
                parameter.setName(parameterName);
                parameter.setValue(propertyValueNode.asText(null));

                // Types other than input, output and error fall through the switch, and the
                // parameter is discarded.
                switch (parameterType) {
                    case "input":
                        model.addInputParameter(parameter);
                        break;

                    case "output":
                        model.addOutputParameter(parameter);
                        break;

                    case "error":
                        model.addErrorParameter(parameter);
                        break;
                }

            } else if (elements.length == 3 && elements[1].equals("parameters")) {
                // Three-part paths hold a list of {name, value} objects for one parameter type; a
                // scalar value has no elements, so nothing is added from it.
                String parameterType = elements[2];

                for (JsonNode node : propertyValueNode) {
                    Parameter parameter = new Parameter();
                    // path gives a missing node for an absent field, so asText(null) yields null
                    // and the entry is skipped; a missing value becomes an empty string instead.
                    String parameterName = node.path("name").asText(null);
                    if (StringUtils.isEmpty(parameterName)) {
                        continue;
                    }
                    parameter.setName(parameterName);
                    parameter.setValue(node.path("value").asText(""));

                    switch (parameterType) {
                        case "input":
                            model.addInputParameter(parameter);
                            break;

                        case "output":
                            model.addOutputParameter(parameter);
                            break;

                        case "error":
                            model.addErrorParameter(parameter);
                            break;
                    }
                }
            }
        }

        // At least the service model key needs to be present
        if (StringUtils.isEmpty(model.getServiceModelKey())) {
            return null;
        }

        return model;
    }

    /**
     * Resolves the JSON value that a stencil property contributes, returning MissingNode for
     * anything empty so callers test a single condition. A property explicitly marked invisible
     * takes its value from the stencil definition as a text node, not from the element, and a null
     * visibility counts as visible. Otherwise the property id is lowercased and looked up on the
     * element.
     */
    protected static JsonNode getPropertyValueNode(Property property, JsonNode elementNode) {
        if (Boolean.FALSE.equals(property.getVisible())) {
            String propertyValue = property.getValue();
            if (StringUtils.isEmpty(propertyValue)) {
                return MissingNode.getInstance();

            } else {
                return TextNode.valueOf(propertyValue);
            }
        }

        String propertyId = property.getId().toLowerCase(Locale.ROOT);
        JsonNode propertyValue = CommonJsonUtil.getProperty(propertyId, elementNode);

        // Absent, JSON null and missing values all collapse to MissingNode.
        if (propertyValue == null || propertyValue.isNull() || propertyValue.isMissingNode()) {
            return MissingNode.getInstance();
        }

        if (propertyValue.isTextual()) {
            if (StringUtils.isEmpty(propertyValue.asText())) {
                return MissingNode.getInstance();
            }
            return propertyValue;

        } else if (propertyValue.isValueNode()) {
            // Non-text scalars such as numbers and booleans are returned as they are, even zero or
            // false.
            return propertyValue;

        } else if (propertyValue.isEmpty()) {
            // An empty array or object counts as no value; a non-empty container is returned, as
            // the list branch of fromJson needs.
            return MissingNode.getInstance();

        } else {
            return propertyValue;
        }
    }

    /**
     * Returns null when "serviceModelKey" is empty. Same-deployment is read from the outer element
     * node with false passed as the default. The status codes are copied as returned, while the
     * operation key is set only when non-empty.
     */
    protected static ServiceRegistryDesignInfo fromJsonServiceModelNode(JsonNode serviceModelMap, JsonNode elementNode) {
        String serviceModelKey = CommonJsonUtil.getValueAsString(PROPERTY_SERVICE_MODEL_KEY, serviceModelMap);
        if (StringUtils.isEmpty(serviceModelKey)) {
            return null;
        }

        ServiceRegistryDesignInfo model = new ServiceRegistryDesignInfo(serviceModelKey);

        String operationKey = CommonJsonUtil.getValueAsString(PROPERTY_OPERATION_KEY, serviceModelMap);
        if (StringUtils.isNotEmpty(operationKey)) {
            model.setOperationKey(operationKey);
        }

        model.setSameDeployment(CommonJsonUtil.getPropertyValueAsBoolean(PROPERTY_SAME_DEPLOYMENT, elementNode, false));
        model.setHandleStatusCodes(CommonJsonUtil.getValueAsString(PROPERTY_HANDLE_STATUS_CODES, serviceModelMap));
        model.setFailStatusCodes(CommonJsonUtil.getValueAsString(PROPERTY_FAIL_STATUS_CODES, serviceModelMap));

        // Input parameters are read without mapping names or transient flags, so they are keyed by
        // name; outputs and errors read both.
        addParameterElements(PROPERTY_INPUT_PARAMETERS, serviceModelMap, false, model::addInputParameter);
        addParameterElements(PROPERTY_OUTPUT_PARAMETERS, serviceModelMap, true, model::addOutputParameter);
        addParameterElements(PROPERTY_ERROR_OUTPUT_PARAMETERS, serviceModelMap, true, model::addErrorParameter);

        return model;
    }

    protected static void addParameterElements(String jsonPropertyName, JsonNode serviceModelMap, boolean includeMappingName, Consumer<Parameter> parameterConsumer) {
        JsonNode parametersMap = serviceModelMap.get(jsonPropertyName);
        if (parametersMap != null && !parametersMap.isNull()) {
            for (JsonNode parameterNode : parametersMap) {
                String parameterName = CommonJsonUtil.getValueAsString(PROPERTY_NAME, parameterNode);
                String parameterValue = CommonJsonUtil.getValueAsString(PROPERTY_VALUE, parameterNode);
                // Entries lacking a non-empty name or value are skipped.
                if (StringUtils.isNotEmpty(parameterName) && StringUtils.isNotEmpty(parameterValue)) {
                    Parameter parameter = new Parameter();
                    parameter.setName(parameterName);
                    parameter.setValue(parameterValue);

                    if (includeMappingName) {
                        String mappingName = CommonJsonUtil.getValueAsString(PROPERTY_MAPPING_NAME, parameterNode);
                        if (StringUtils.isNotEmpty(mappingName)) {
                            parameter.setMappingName(mappingName);
                        }

                        JsonNode transientNode = parameterNode.get(PROPERTY_TRANSIENT);
                        // Only a JSON boolean counts; a text "true" leaves the flag false.
                        if (transientNode != null && transientNode.isBoolean()) {
                            parameter.setTransient(transientNode.asBoolean());
                        }
                    }

                    parameterConsumer.accept(parameter);
                }
            }
        }
    }

}
