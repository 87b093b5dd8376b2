/*
 * Turns the agent mapping stored in a CMMN service task's extension elements into properties on
 * the task's editor JSON node. enhanceJson first copies the form key and field validation of
 * form-aware tasks. It then builds an AgentDesignInfo from the "agentMapping", "inputParameter"
 * and "outputParameter" extension elements through createAgentDesignInfo and processParameters.
 * Only when the task has no stencil, or a stencil whose id is "AgentTask" in any case, does
 * addAgentModel write the "agentmodel" object. Parameters without a name are dropped both when
 * read from the model and when written to JSON.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.CmmnStencilConstants;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.json.common.converter.agent.AgentDesignInfo;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.Stencil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.FormAwareServiceTask;
import org.flowable.cmmn.model.ServiceTask;

public class AgentTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, EditorJsonConstants, CmmnStencilConstants {

    @Override
    public void enhanceJson(ObjectNode elementNode, ServiceTask serviceTask, JsonConversionContext conversionContext) {
        // Form properties come first and do not depend on the agent mapping, so they are written
        // even when the method returns early below.
        if (serviceTask instanceof FormAwareServiceTask formAwareServiceTask) {
            // add form to property
            String formKey = formAwareServiceTask.getFormKey();
            String formFieldValidation = formAwareServiceTask.getValidateFormFields();

            // add formkey
            if (StringUtils.isNotEmpty(formKey)) {
                // The reference id is the key with "importId_" in front, e.g. key "intake" gives
                // id "importId_intake".
                elementNode.putObject("formreference")
                        .put("key", formKey)
                        .put("id", "importId_" + formKey);
            }

            // This is written even when the value is null; Jackson then stores a JSON null node
            // for the property.
            elementNode.put("formfieldvalidation", formFieldValidation);
        }

        AgentDesignInfo agentDesignInfo = createAgentDesignInfo(serviceTask);
        // A task with no agentMapping element, or one with an empty agentModelKey, gets no agent
        // properties.
        if (agentDesignInfo == null) {
            return;
        }

        // check if agent task is the original
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        String customStencilId = CmmnModelJsonConverterUtil.getCustomStencilId(serviceTask);
        Stencil stencil = CmmnModelJsonConverterUtil.determineStencil(customStencilId, serviceTask, conversionContext);
        // A missing stencil counts as the default agent task; a custom stencil with any other id
        // skips the agentmodel block but keeps the form properties.
        if (stencil == null || StringUtils.equalsIgnoreCase(stencil.getId(), "AgentTask")) {
            addAgentModel(elementNode, agentDesignInfo, conversionContext);
        }
    }

    /**
     * Writes nothing when the info carries an empty model key.
     */
    protected void addAgentModel(ObjectNode elementNode, AgentDesignInfo agentDesignInfo, JsonConversionContext conversionContext) {
        String agentModelKey = agentDesignInfo.getAgentModelKey();
        if (StringUtils.isNotEmpty(agentModelKey)) {
            ObjectNode agentModelNode = elementNode.putObject("agentmodel");
            agentModelNode.put("agentModelKey", agentModelKey);

            // The model id is added only when the context knows an agent model under this key;
            // otherwise the JSON holds the key alone.
            if (conversionContext != null && conversionContext.hasModelInfoForKey(agentModelKey, ModelType.agent)) {
                agentModelNode.put("agentModelId", conversionContext.getModelInfoByKey(agentModelKey, ModelType.agent).getId());
            }

            agentModelNode.put("operation", agentDesignInfo.getOperationKey());
            // samedeployment goes on the element node itself, not inside the agentmodel object.
            elementNode.put("samedeployment", agentDesignInfo.isSameDeployment());

            addParametersNode("inputParameters", agentModelNode, agentDesignInfo.getInputParameters());
            addParametersNode("outputParameters", agentModelNode, agentDesignInfo.getOutputParameters());
        }

    }
    
    /**
     * A null or empty collection leaves the property absent; a collection whose parameters all
     * lack names still yields an empty array.
     */
    protected void addParametersNode(String propertyName, ObjectNode serviceModelNode, Collection<AgentDesignInfo.Parameter> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            ArrayNode parametersNode = serviceModelNode.putArray(propertyName);
            for (AgentDesignInfo.Parameter parameter : parameters) {
                String parameterName = parameter.getName();

                if (StringUtils.isNotEmpty(parameterName)) {
                    ObjectNode parameterNode = parametersNode.addObject();
                    parameterNode.put("name", parameterName);
                    String parameterValue = parameter.getValue();
                    if (StringUtils.isNotEmpty(parameterValue)) {
                        parameterNode.put("value", parameterValue);
                    }
                    // The flag is written only when true, so an absent "transient" means false.
                    if (parameter.isTransient()) {
                        parameterNode.put("transient", true);
                    }
                }
            }
        }
    }

    /**
     * Null values are skipped, so the property stays absent instead of becoming a JSON null.
     */
    protected void addProperty(ObjectNode elementNode, String value, String propertyName) {
        if (value != null) {
            elementNode.put(propertyName, value);
        }
    }

    /**
     * Creates an AgentDesignInfo from the given Agent Task
     */
    protected static AgentDesignInfo createAgentDesignInfo(ServiceTask agentTask) {
        Map<String, List<ExtensionElement>> extensionElements = agentTask.getExtensionElements();

        // A missing key yields an empty list, so the lookup never returns null.
        List<ExtensionElement> agentMappingExtensions = extensionElements.getOrDefault("agentMapping", Collections.emptyList());
        if (agentMappingExtensions.isEmpty()) {
            return null;
        }

        // only one is expected
        ExtensionElement agentMappingElement = agentMappingExtensions.get(0);
        // Only the first agentMapping element is read; any further ones are ignored.
        String agentModelKey = agentMappingElement.getAttributeValue(null, "agentModelKey");
        if (StringUtils.isEmpty(agentModelKey)) {
            return null;
        }

        AgentDesignInfo model = new AgentDesignInfo(agentModelKey);
        String operationKey = agentMappingElement.getAttributeValue(null, "operationKey");
        model.setOperationKey(operationKey);
        // parseBoolean gives false for a missing attribute or any value other than "true" in any
        // case.
        model.setSameDeployment(Boolean.parseBoolean(agentMappingElement.getAttributeValue(null, "sameDeployment")));

        // Inputs and outputs come from separate element lists and reach the model through its
        // matching adder.
        processParameters("inputParameter", extensionElements, false, model::addInputParameter);
        processParameters("outputParameter", extensionElements, true, model::addOutputParameter);

        return model;
    }

    /**
     * Each element with a non-empty name becomes one Parameter, passed to the consumer in list
     * order; unnamed elements are skipped.
     */
    protected static void processParameters(String elementName, Map<String, List<ExtensionElement>> extensionElements, boolean includeMappingName, Consumer<AgentDesignInfo.Parameter> parameterConsumer) {
        List<ExtensionElement> parameterExtensions = extensionElements.getOrDefault(elementName, Collections.emptyList());
        if (!parameterExtensions.isEmpty()) {
            for (ExtensionElement parameterElement : parameterExtensions) {
                String parameterName = parameterElement.getAttributeValue(null, "name");
                if (StringUtils.isNotEmpty(parameterName)) {
                    AgentDesignInfo.Parameter parameter = new AgentDesignInfo.Parameter();
                    parameter.setName(parameterName);
                    String parameterValue = parameterElement.getAttributeValue(null, "value");
                    if (StringUtils.isNotEmpty(parameterValue)) {
                        parameter.setValue(parameterValue);
                    }
                    String transientValue = parameterElement.getAttributeValue(null, "transient");
                    // Only "true" in any case sets the flag; a missing or other value leaves it
                    // unset.
                    if ("true".equalsIgnoreCase(transientValue)) {
                        parameter.setTransient(true);
                    }

                    parameterConsumer.accept(parameter);
                }
            }
        }
    }
}
