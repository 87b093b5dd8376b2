/*
 * Builds an agent task's design data from a JSON element node. fromJson finds the "agentmodel"
 * object, and fromJsonAgentModelNode requires a non-empty agent model key before copying the
 * operation key, the element-level same-deployment flag and the parameters. addParameterElements
 * turns either a list of name/value entries or a single "input"/"output" shorthand value into
 * Parameter objects. It hands each one to addInputParameter or addOutputParameter. Both parameter
 * maps are created lazily and keyed by parameter name, so readers get an empty collection or null
 * until something is added.
 */
package com.jalvibex.json.common.converter.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class AgentDesignInfo {

    public static final String PROPERTY_AGENT_MODEL = "agentmodel";
    public static final String PROPERTY_AGENT_MODEL_KEY = "agentModelKey";
    public static final String PROPERTY_OPERATION_KEY = "operation";
    public static final String PROPERTY_SAME_DEPLOYMENT = "samedeployment";

    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VALUE = "value";
    public static final String PROPERTY_MAPPING_NAME = "mappingName";

    public static final String PROPERTY_INPUT_PARAMETERS = "inputParameters";
    public static final String PROPERTY_INPUT = "input";
    public static final String PROPERTY_OUTPUT_PARAMETERS = "outputParameters";
    public static final String PROPERTY_OUTPUT = "output";
    public static final String PARAMETER_TEXT = "text";

    public static final String PROPERTY_TRANSIENT = "transient";

    protected String agentModelKey;
    protected boolean sameDeployment;
    protected String operationKey;
    /**
     * Created on the first add as a LinkedHashMap, so getInputParameters returns parameters in the
     * order they were added; a later parameter with the same name replaces the earlier one but
     * keeps its original position.
     */
    protected Map<String, Parameter> inputParameters;
    protected Map<String, Parameter> outputParameters;

    public AgentDesignInfo(String agentModelKey) {
        this.agentModelKey = agentModelKey;
    }

    protected AgentDesignInfo() {}

    public String getAgentModelKey() {
        return agentModelKey;
    }

    protected void setAgentModelKey(String agentModelKey) {
        this.agentModelKey = agentModelKey;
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

    /**
     * Returns a view of the map's values when parameters exist, otherwise an immutable empty list,
     * so callers never get null here.
     */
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

        // Keyed by name alone: adding "text"="a" and then "text"="b" leaves one entry whose value
        // is "b".
        inputParameters.put(parameter.getName(), parameter);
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

        outputParameters.put(parameter.getName(), parameter);
    }

    /**
     * One name/value pair read from the agent model; isTransient reports the flag parsed from a
     * boolean "transient" entry and stays false otherwise.
     */
    public static class Parameter {

        protected String name;
        protected String value;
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

        public boolean isTransient() {
            return transientVar;
        }

        public void setTransient(boolean transientVar) {
            this.transientVar = transientVar;
        }
    }

    /**
     * Returns null when CommonJsonUtil finds no "agentmodel" property or it is JSON null;
     * otherwise returns whatever fromJsonAgentModelNode gives, which may itself be null.
     */
    public static AgentDesignInfo fromJson(JsonNode elementNode, ModelConversionContext context) {
        JsonNode agentModelMap = CommonJsonUtil.getProperty(PROPERTY_AGENT_MODEL, elementNode);
        if (agentModelMap != null && !agentModelMap.isNull()) {
            return fromJsonAgentModelNode(agentModelMap, elementNode);
        }

        return null;
    }

    /**
     * The agent model key is the only required value, and operationKey may end up null.
     * Same-deployment is read from the outer element node rather than the agent model object, with
     * false passed as the default. Inputs are loaded before outputs.
     */
    protected static AgentDesignInfo fromJsonAgentModelNode(JsonNode agentModelMap, JsonNode elementNode) {
        String agentModelKey = CommonJsonUtil.getValueAsString(PROPERTY_AGENT_MODEL_KEY, agentModelMap);
        if (StringUtils.isEmpty(agentModelKey)) {
            return null;
        }

        AgentDesignInfo model = new AgentDesignInfo(agentModelKey);
        String operationKey = CommonJsonUtil.getValueAsString(PROPERTY_OPERATION_KEY, agentModelMap);
        model.setOperationKey(operationKey);

        model.setSameDeployment(CommonJsonUtil.getPropertyValueAsBoolean(PROPERTY_SAME_DEPLOYMENT, elementNode, false));

        addParameterElements(PROPERTY_INPUT_PARAMETERS, PROPERTY_INPUT, agentModelMap, false, model::addInputParameter);
        addParameterElements(PROPERTY_OUTPUT_PARAMETERS, PROPERTY_OUTPUT, agentModelMap, true, model::addOutputParameter);

        return model;
    }

    protected static void addParameterElements(
            String jsonPropertyName, String simplePropertyName, JsonNode agentModelMap, boolean includeMappingName,
            Consumer<Parameter> parameterConsumer
    ) {
        // The full list wins whenever it is present. The shorthand below is used only when the
        // list is absent or JSON null, so a list that is present but empty yields no parameters
        // even if "input" is also set.
        JsonNode parametersMap = agentModelMap.get(jsonPropertyName);
        if (parametersMap != null && !parametersMap.isNull()) {
            for (JsonNode parameterNode : parametersMap) {
                String parameterName = CommonJsonUtil.getValueAsString(PROPERTY_NAME, parameterNode);
                String parameterValue = CommonJsonUtil.getValueAsString(PROPERTY_VALUE, parameterNode);
                // Entries with a missing or empty name or value are dropped without notice.
                if (StringUtils.isNotEmpty(parameterName) && StringUtils.isNotEmpty(parameterValue)) {
                    Parameter parameter = new Parameter();
                    parameter.setName(parameterName);
                    parameter.setValue(parameterValue);

                    JsonNode transientNode = parameterNode.get(PROPERTY_TRANSIENT);
                    // Only a real JSON boolean sets the flag; a string such as "true" leaves it
                    // false.
                    if (transientNode != null && transientNode.isBoolean()) {
                        parameter.setTransient(transientNode.asBoolean());
                    }

                    parameterConsumer.accept(parameter);
                }
            }
        } else if (agentModelMap.get(simplePropertyName) != null) {
            // Shorthand form, in which "input" or "output" holds the value directly. A text node
            // such as "input": "Summarize" becomes one parameter named "text" with value
            // "Summarize", and {"value": "Summarize"} gives the same result. Any other node,
            // including JSON null or an object without "value", adds nothing.
            JsonNode simplePropertyNode = agentModelMap.get(simplePropertyName);
            if (simplePropertyNode.isTextual()) {
                Parameter parameter = new Parameter();
                parameter.setName(PARAMETER_TEXT);
                parameter.setValue(CommonJsonUtil.getValueAsString(simplePropertyName, agentModelMap));
                parameterConsumer.accept(parameter);
            } else if (simplePropertyNode.isObject() && simplePropertyNode.has(PROPERTY_VALUE)) {
                Parameter parameter = new Parameter();
                parameter.setName(PARAMETER_TEXT);
                parameter.setValue(CommonJsonUtil.getValueAsString(PROPERTY_VALUE, simplePropertyNode));
                parameterConsumer.accept(parameter);
            }
        }
    }
}
