package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Map;

import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.ImplementationType;
import org.flowable.bpmn.model.ServiceTask;

/**
 * Base of the stencils that become a service task delegating to a platform service. Only the JSON
 * side is converted here; the way back goes through ServiceTaskJsonConverter and the enhancer
 * registered for the custom stencil id.
 */
public abstract class BaseCustomServiceTaskJsonConverter extends BaseBpmnJsonConverter {

    protected abstract String getDelegateExpression();

    /**
     * The service task type, or null to leave it unset.
     */
    protected abstract String getType();

    /**
     * The extension id, or null to leave it unset.
     */
    protected abstract String getExtensionId();

    protected abstract void setCustomProperties(ServiceTask task, JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            ModelConversionContext context);

    protected ServiceTask createServiceTask() {
        return new ServiceTask();
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {

        ServiceTask task = createServiceTask();
        task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
        task.setImplementation(getDelegateExpression());
        if (getType() != null) {
            task.setType(getType());
        }
        if (getExtensionId() != null) {
            task.setExtensionId(getExtensionId());
        }
        setServiceTaskSkipExpression(elementNode, task);
        setCustomProperties(task, elementNode, modelNode, shapeMap, context);
        return task;
    }
}
