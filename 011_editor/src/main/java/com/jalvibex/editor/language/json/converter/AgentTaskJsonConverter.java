/*
 * Converts the editor's AgentTask shape into a triggerable BPMN service task that calls the
 * agentService delegate expression with type agent. setCustomProperties reads an AgentDesignInfo
 * from the shape and writes it as one flowable agentMapping extension element, followed by one
 * element per input and output parameter. It also copies the form key and the validation flag, as
 * the ABBYY converter does. AgentTaskJsonEnhancer reads these same element and attribute names
 * back into JSON, so the names in the two classes must stay in step. Registration covers the
 * JSON-to-BPMN direction only.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.editor.language.json.converter.util.BpmnFormUtil;
import com.jalvibex.editor.language.json.model.FormInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.agent.AgentDesignInfo;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FormAwareServiceTask;
import org.flowable.bpmn.model.ServiceTask;

public class AgentTaskJsonConverter extends BaseCustomServiceTaskJsonConverter {

    /**
     * These are the local names of the extension elements written here. AgentTaskJsonEnhancer
     * reads them back.
     */
    public static final String ELEMENT_AGENT_MAPPING = "agentMapping";
    public static final String ELEMENT_INPUT_PARAMETER = "inputParameter";
    public static final String ELEMENT_OUTPUT_PARAMETER = "outputParameter";

    /**
     * These attribute names on each parameter element are shared with AgentTaskJsonEnhancer.
     */
    public static final String PROPERTY_PARAMETER_NAME = "name";
    public static final String PROPERTY_PARAMETER_VALUE = "value";
    public static final String PROPERTY_PARAMETER_TRANSIENT = "transient";

    /**
     * These shape properties are consumed here and are added to the base class's handled set.
     */
    private static final Set<String> AGENT_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        AGENT_TASK_KNOWN_DESIGN_PROPERTIES.add("agentmodel");
        AGENT_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        AGENT_TASK_KNOWN_DESIGN_PROPERTIES.add("formreference");
        AGENT_TASK_KNOWN_DESIGN_PROPERTIES.add("formfieldvalidation");
    }

    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("AgentTask", AgentTaskJsonConverter.class);
    }

    /**
     * Nothing is registered here, so no BPMN element class resolves to this converter.
     */
    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "AgentTask";
    }

    @Override
    protected String getDelegateExpression() {
        return "${agentService}";
    }

    @Override
    protected String getType() {
        return "agent";
    }

    @Override
    protected String getExtensionId() {
        return "AgentTask";
    }

    @Override
    protected ServiceTask createServiceTask() {
        return new FormAwareServiceTask();
    }

    @Override
    protected void setCustomProperties(ServiceTask task, JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap, ModelConversionContext context) {
        // The agent mapping is built only when fromJson returns a design info with a non-empty
        // model key. Otherwise the task gets no agentMapping, no parameter elements and no
        // triggerable flag.
        AgentDesignInfo agentDesignInfo = AgentDesignInfo.fromJson(elementNode, context);
        if (agentDesignInfo != null) {
            String agentModelKey = agentDesignInfo.getAgentModelKey();
            if (StringUtils.isNotEmpty(agentModelKey)) {
                ExtensionElement agentMappingElement = BpmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_AGENT_MAPPING, null);
                BpmnJsonConverterUtil.addExtensionAttribute(agentMappingElement, "agentModelKey", agentModelKey);
                // sameDeployment is written only when true. The enhancer parses a missing
                // attribute as false, so leaving it out keeps the same meaning.
                if (agentDesignInfo.isSameDeployment()) {
                    BpmnJsonConverterUtil.addExtensionAttribute(agentMappingElement, "sameDeployment", "true");
                }
                BpmnJsonConverterUtil.addExtensionAttribute(agentMappingElement, "operationKey", agentDesignInfo.getOperationKey());

                task.addExtensionElement(agentMappingElement);

                // Input parameters are added before output parameters, and both come after the
                // agentMapping element under the task's extension elements.
                addParameterElements(ELEMENT_INPUT_PARAMETER, agentDesignInfo.getInputParameters(), task);
                addParameterElements(ELEMENT_OUTPUT_PARAMETER, agentDesignInfo.getOutputParameters(), task);

                // The task is made triggerable only when an agent mapping exists.
                task.setExtensionId("AgentTask");
                task.setTriggerable(true);
            }
        }

        // This check holds whenever createServiceTask returns a FormAwareServiceTask, which this
        // class does.
        if (task instanceof FormAwareServiceTask) {
            FormAwareServiceTask formAwareServiceTask = (FormAwareServiceTask) task;
            FormInfo formInfo = BpmnFormUtil.getFormInfo(elementNode, context, "formreference", "formkey");
            // As with the agent mapping, the validation flag is read only when a form key exists.
            if (StringUtils.isNotEmpty(formInfo.getFormKey())) {
                formAwareServiceTask.setFormKey(formInfo.getFormKey());
                String validateFormFields = CommonJsonUtil.getPropertyValueAsString("formfieldvalidation", elementNode);
                if (StringUtils.isNotEmpty(validateFormFields)) {
                    formAwareServiceTask.setValidateFormFields(validateFormFields);
                }
            }
        }
    }

    /**
     * This turns each parameter into one extension element named elementName. It is used for both
     * inputParameter and outputParameter.
     */
    protected void addParameterElements(String elementName, Collection<AgentDesignInfo.Parameter> parameters, ServiceTask task) {
        if (parameters == null || parameters.isEmpty()) {
            return;
        }

        for (AgentDesignInfo.Parameter parameter : parameters) {
            String parameterName = parameter.getName();
            String parameterValue = parameter.getValue();
            // A parameter needs both a name and a value, or it is dropped. For example, a name of
            // customer with an empty value produces no element, although the enhancer keeps
            // name-only parameters when writing JSON.
            if (StringUtils.isNotEmpty(parameterName) && StringUtils.isNotEmpty(parameterValue)) {
                ExtensionElement inputParameterElement = BpmnJsonConverterUtil.createFlowableExtensionElement(elementName, null);
                BpmnJsonConverterUtil.addExtensionAttribute(inputParameterElement, PROPERTY_PARAMETER_NAME, parameterName);
                BpmnJsonConverterUtil.addExtensionAttribute(inputParameterElement, PROPERTY_PARAMETER_VALUE, parameterValue);

                // transient is written only when it is true, so a false value leaves the attribute
                // out.
                if (parameter.isTransient()) {
                    BpmnJsonConverterUtil.addExtensionAttribute(inputParameterElement, PROPERTY_PARAMETER_TRANSIENT, "true");
                }

                task.addExtensionElement(inputParameterElement);
            }
        }
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A property counts as handled when any of three sets covers it: the base set, the agent
        // set, or ServiceTaskJsonConverter's set.
        return super.isHandledDesignProperty(propertyName) ||
                AGENT_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName) ||

                // Regular service task properties are part of this stencil
                ServiceTaskJsonConverter.SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
