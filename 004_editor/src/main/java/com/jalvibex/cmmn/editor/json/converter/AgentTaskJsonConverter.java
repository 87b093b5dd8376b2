/*
 * Converts an agent task shape from the editor JSON into a Flowable CMMN ServiceTask that runs a
 * fixed delegate expression and is marked with a serviceTaskType extension element. When an agent
 * model key is set, the task also carries an agentMapping element plus input and output parameter
 * elements. A form key produces a FormAwareServiceTask; otherwise a plain ServiceTask is built.
 * Only the JSON-to-model direction works here: convertElementToJson throws, and fillCmmnTypes
 * registers no model class.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnFormUtil;
import com.jalvibex.editor.language.json.model.FormInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.agent.AgentDesignInfo;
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
import org.flowable.cmmn.model.FormAwareServiceTask;
import org.flowable.cmmn.model.ServiceTask;

public class AgentTaskJsonConverter extends BaseCmmnJsonConverter {

    public static final String ELEMENT_AGENT_MAPPING = "agentMapping";
    public static final String ELEMENT_INPUT_PARAMETER = "inputParameter";
    public static final String ELEMENT_OUTPUT_PARAMETER = "outputParameter";

    public static final String PROPERTY_PARAMETER_NAME = "name";
    public static final String PROPERTY_PARAMETER_VALUE = "value";
    public static final String PROPERTY_PARAMETER_TRANSIENT = "transient";

    /**
     * Filled in the static block below and only read by isHandledDesignProperty. 'agentmodel' and
     * 'samedeployment' are the agent-specific entries; the other two are the form properties.
     */
    private static final Set<String> AGENT_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        AGENT_TASK_KNOWN_DESIGN_PROPERTIES.add("agentmodel");
        AGENT_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        AGENT_TASK_KNOWN_DESIGN_PROPERTIES.add("formreference");
        AGENT_TASK_KNOWN_DESIGN_PROPERTIES.add("formfieldvalidation");
    }

    public static void fillTypes(
            Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap
    ) {
        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    /**
     * Registers the stencil id 'AgentTask', the same value getStencilId returns, in the map passed
     * as convertersToBpmnMap.
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("AgentTask", AgentTaskJsonConverter.class);
    }

    public static void fillCmmnTypes(
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap
    ) {

    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "AgentTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode,
            ActivityProcessor processor, BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        // Any call fails with IllegalStateException, and the message points to the ServiceTask
        // handling.
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
            BaseElement parentElement, Map<String, JsonNode> shapeMap, CmmnModel cmmnModel,
            CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        FormInfo formInfo = CmmnFormUtil.getFormInfo(elementNode, context, "formreference", "formkey");

        ServiceTask task;
        // A null or empty form key gives a plain ServiceTask, and any 'formfieldvalidation' value
        // is then ignored.
        if (StringUtils.isNotEmpty(formInfo.getFormKey())) {
            FormAwareServiceTask formAwareTask = new FormAwareServiceTask();
            formAwareTask.setFormKey(formInfo.getFormKey());
            String formFieldValidation = CommonJsonUtil.getPropertyValueAsString("formfieldvalidation", elementNode);
            if (StringUtils.isNotEmpty(formFieldValidation)) {
                formAwareTask.setValidateFormFields(formFieldValidation);
            }
            task = formAwareTask;

        } else {
            task = new ServiceTask();
        }

        // Set on both branches, so every task from this converter uses the same delegate
        // expression and the serviceTaskType extension 'agent'.
        task.setType("java");
        task.setImplementationType("delegateExpression");
        task.setImplementation("${agentService}");
        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("serviceTaskType", "agent"));

        AgentDesignInfo designInfo = AgentDesignInfo.fromJson(elementNode, context);
        // Without design info, or with an empty agent model key, no agentMapping is added, and the
        // input and output parameters are skipped even if present.
        if (designInfo != null) {
            String agentKey = designInfo.getAgentModelKey();
            if (StringUtils.isNotEmpty(agentKey)) {
                ExtensionElement mappingElement = CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_AGENT_MAPPING, null);
                CmmnJsonConverterUtil.addExtensionAttribute(mappingElement, "agentModelKey", agentKey);
                // sameDeployment is written only when true; a false flag leaves the attribute out
                // rather than writing 'false'.
                if (designInfo.isSameDeployment()) {
                    CmmnJsonConverterUtil.addExtensionAttribute(mappingElement, "sameDeployment", "true");
                }
                CmmnJsonConverterUtil.addExtensionAttribute(mappingElement, "operationKey", designInfo.getOperationKey());
                task.addExtensionElement(mappingElement);

                // Inputs and outputs use the same helper and differ only in the element name.
                addParameterElements(ELEMENT_INPUT_PARAMETER, designInfo.getInputParameters(), task);
                addParameterElements(ELEMENT_OUTPUT_PARAMETER, designInfo.getOutputParameters(), task);
            }
        }

        return task;
    }

    /**
     * Adds one extension element for each parameter whose name and value are both non-empty, with
     * name and value attributes, and a transient attribute only when the flag is set. A null or
     * empty collection adds nothing. For parameters (a, '${x}', transient) and (b, ''), only one
     * element is added, with name 'a', value '${x}' and transient 'true'; b is dropped because its
     * value is empty.
     */
    protected void addParameterElements(String elementName, Collection<AgentDesignInfo.Parameter> parameters, ServiceTask task) {
        if (parameters != null && !parameters.isEmpty()) {
            for (AgentDesignInfo.Parameter parameter : parameters) {
                String name = parameter.getName();
                String value = parameter.getValue();
                if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(value)) {
                    ExtensionElement inputParameter = CmmnJsonConverterUtil.createFlowableExtensionElement(elementName, null);
                    CmmnJsonConverterUtil.addExtensionAttribute(inputParameter, PROPERTY_PARAMETER_NAME, name);
                    CmmnJsonConverterUtil.addExtensionAttribute(inputParameter, PROPERTY_PARAMETER_VALUE, value);
                    if (parameter.isTransient()) {
                        CmmnJsonConverterUtil.addExtensionAttribute(inputParameter, PROPERTY_PARAMETER_TRANSIENT, "true");
                    }
                    task.addExtensionElement(inputParameter);
                }
            }
        }
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A property counts as handled if the base class, this class's set or the service task set
        // accepts it, so service task properties are treated as handled here too.
        return super.isHandledDesignProperty(propertyName) || AGENT_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName)
                || ServiceTaskJsonConverter.SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
