/*
 * Writes an agent task's BPMN extension elements back into the editor's JSON properties, reversing
 * AgentTaskJsonConverter. Form settings from a FormAwareServiceTask are written first. Next,
 * createAgentDesignInfo rebuilds an AgentDesignInfo from the agentMapping element and the
 * inputParameter and outputParameter elements. addAgentModel then writes that info as an
 * agentmodel object, but only when the task's stencil is AgentTask or cannot be resolved.
 * Parameters with a name but no value survive this direction, even though the converter drops
 * them.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.constants.NamespaceConstants;
import com.jalvibex.editor.constants.StencilConstants;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.json.common.converter.agent.AgentDesignInfo;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.Stencil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FormAwareServiceTask;
import org.flowable.bpmn.model.ServiceTask;

public class AgentTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, NamespaceConstants, StencilConstants {

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        // The form settings are written whether or not an agent mapping exists.
        if (serviceTask instanceof FormAwareServiceTask) {
            FormAwareServiceTask formAwareServiceTask = (FormAwareServiceTask) serviceTask;
            String formKey = formAwareServiceTask.getFormKey();
            String formFieldValidation = formAwareServiceTask.getValidateFormFields();
            if (StringUtils.isNotEmpty(formKey)) {
                ObjectNode formreferenceNode = propertiesNode.putObject("formreference");
                formreferenceNode.put("key", formKey).put("id", "importId_" + formKey);
            }
            // The validation value is written even without a form key. If the task holds null, the
            // stored value is a JSON null.
            propertiesNode.put("formfieldvalidation", formFieldValidation);
        }

        // The result is null when the task has no agentMapping element or that element has an
        // empty agentModelKey. In that case nothing agent-related is written.
        AgentDesignInfo agentDesignInfo = createAgentDesignInfo(serviceTask);
        if (agentDesignInfo == null) {
            return;
        }

        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        Stencil stencil = BpmnConverterUtil.determineStencil(BpmnConverterUtil.getCustomStencilId(serviceTask), serviceTask, context);
        // Other stencils that resolve for a task carrying an agentMapping get no agentmodel
        // property. A null stencil, meaning one that could not be determined, falls back to
        // writing it. The id comparison ignores case.
        if (stencil == null || StringUtils.equalsIgnoreCase(stencil.getId(), "AgentTask")) {
            addAgentModel(propertiesNode, agentDesignInfo, context);
        }
    }

    /**
     * This writes agentmodel with the key, the operation and the parameter arrays, plus a
     * top-level samedeployment flag. Nothing is written when the key is empty.
     */
    protected void addAgentModel(ObjectNode propertiesNode, AgentDesignInfo agentDesignInfo, JsonConversionContext context) {
        String agentModelKey = agentDesignInfo.getAgentModelKey();
        if (StringUtils.isNotEmpty(agentModelKey)) {
            ObjectNode agentModelNode = propertiesNode.putObject("agentmodel");
            agentModelNode.put("agentModelKey", agentModelKey);
            // agentModelId is added only when a context is present and it knows this key as an
            // agent model. The key alone is still written when the id is missing.
            if (context != null && context.hasModelInfoForKey(agentModelKey, ModelType.agent)) {
                agentModelNode.put("agentModelId", context.getModelInfoByKey(agentModelKey, ModelType.agent).getId());
            }
            agentModelNode.put("operation", agentDesignInfo.getOperationKey());

            // samedeployment goes next to agentmodel, not inside it, and is written as a JSON
            // boolean.
            propertiesNode.put("samedeployment", agentDesignInfo.isSameDeployment());

            addParametersNode("inputParameters", agentModelNode, agentDesignInfo.getInputParameters());
            addParametersNode("outputParameters", agentModelNode, agentDesignInfo.getOutputParameters());
        }
    }

    /**
     * This adds an array under propertyName, with one object per named parameter. No array is
     * created for a null or empty collection.
     */
    protected void addParametersNode(String propertyName, ObjectNode serviceModelNode, Collection<AgentDesignInfo.Parameter> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return;
        }

        ArrayNode parametersNode = serviceModelNode.putArray(propertyName);
        for (AgentDesignInfo.Parameter parameter : parameters) {
            String parameterName = parameter.getName();
            // A name is required, while the value and transient are optional. For example, a name
            // of total with no value and a non-transient flag gives the object with only name set
            // to total.
            if (StringUtils.isNotEmpty(parameterName)) {
                ObjectNode parameterNode = parametersNode.addObject();
                parameterNode.put(AgentTaskJsonConverter.PROPERTY_PARAMETER_NAME, parameterName);

                String parameterValue = parameter.getValue();
                if (StringUtils.isNotEmpty(parameterValue)) {
                    parameterNode.put(AgentTaskJsonConverter.PROPERTY_PARAMETER_VALUE, parameterValue);
                }

                if (parameter.isTransient()) {
                    parameterNode.put(AgentTaskJsonConverter.PROPERTY_PARAMETER_TRANSIENT, true);
                }
            }
        }
    }

    /**
     * This writes the value under propertyName only when it is not null. Empty strings are still
     * written.
     */
    protected void addProperty(ObjectNode propertiesNode, String value, String propertyName) {
        if (value != null) {
            propertiesNode.put(propertyName, value);
        }
    }

    /**
     * Only the first agentMapping element is read.
     */
    protected static AgentDesignInfo createAgentDesignInfo(ServiceTask serviceTask) {
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        List<ExtensionElement> agentMappingExtensions = extensionElements.getOrDefault(AgentTaskJsonConverter.ELEMENT_AGENT_MAPPING, Collections.emptyList());
        if (agentMappingExtensions.isEmpty()) {
            return null;
        }

        ExtensionElement agentMappingElement = agentMappingExtensions.get(0);
        String agentModelKey = agentMappingElement.getAttributeValue(null, "agentModelKey");
        if (StringUtils.isEmpty(agentModelKey)) {
            return null;
        }

        AgentDesignInfo model = new AgentDesignInfo(agentModelKey);

        String operationKey = agentMappingElement.getAttributeValue(null, "operationKey");
        model.setOperationKey(operationKey);

        // A missing attribute, or any text other than true (compared ignoring case), gives false.
        model.setSameDeployment(Boolean.parseBoolean(agentMappingElement.getAttributeValue(null, "sameDeployment")));

        // Parameters are delivered through the model's add methods in the order their elements
        // appear.
        processParameters(AgentTaskJsonConverter.ELEMENT_INPUT_PARAMETER, extensionElements, false, model::addInputParameter);
        processParameters(AgentTaskJsonConverter.ELEMENT_OUTPUT_PARAMETER, extensionElements, true, model::addOutputParameter);

        return model;
    }

    /**
     * This reads each element named elementName and passes a Parameter to the consumer for every
     * element that has a non-empty name.
     */
    protected static void processParameters(String elementName, Map<String, List<ExtensionElement>> extensionElements,
            boolean includeMappingName, Consumer<AgentDesignInfo.Parameter> parameterConsumer) {

        List<ExtensionElement> parameterExtensions = extensionElements.getOrDefault(elementName, Collections.emptyList());
        if (parameterExtensions.isEmpty()) {
            return;
        }

        for (ExtensionElement parameterElement : parameterExtensions) {
            // Attributes are read with a null namespace, matching how the converter writes them.
            String parameterName = parameterElement.getAttributeValue(null, AgentTaskJsonConverter.PROPERTY_PARAMETER_NAME);
            if (StringUtils.isNotEmpty(parameterName)) {
                AgentDesignInfo.Parameter parameter = new AgentDesignInfo.Parameter();
                parameter.setName(parameterName);

                String parameterValue = parameterElement.getAttributeValue(null, AgentTaskJsonConverter.PROPERTY_PARAMETER_VALUE);
                if (StringUtils.isNotEmpty(parameterValue)) {
                    parameter.setValue(parameterValue);
                }

                String transientValue = parameterElement.getAttributeValue(null, AgentTaskJsonConverter.PROPERTY_PARAMETER_TRANSIENT);
                // Only the text true, in any case, marks a parameter transient. Anything else
                // leaves the Parameter's default.
                if ("true".equalsIgnoreCase(transientValue)) {
                    parameter.setTransient(true);
                }

                parameterConsumer.accept(parameter);
            }
        }
    }
}
