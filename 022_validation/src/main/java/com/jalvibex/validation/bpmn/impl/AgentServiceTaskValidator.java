/*
 * Validates a service task's agent configuration. The task needs exactly one agentMapping element
 * with non-empty agentModelKey and operationKey attributes, and every inputParameter and
 * outputParameter element should have a name attribute. The per-task validate runs these checks in
 * that order and hands each element to a protected helper, which a subclass may override. Every
 * finding goes into the shared errors list: missing mapping data gives errors, and unnamed
 * parameters give only warnings. The whole-model validate always throws.
 */
package com.jalvibex.validation.bpmn.impl;

import com.jalvibex.validation.bpmn.PlatformServiceTaskValidator;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ValidatorImpl;

public class AgentServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${agentService}";

    private static final String EXTENSION_AGENT_MODEL_KEY = "agentModelKey";
    private static final String EXTENSION_OPERATION_KEY = "operationKey";
    private static final String EXTENSION_NAME = "name";

    private static final String EXTENSION_ELEMENT_AGENT_MAPPING = "agentMapping";
    private static final String EXTENSION_ELEMENT_INPUT_PARAMETER = "inputParameter";
    private static final String EXTENSION_ELEMENT_OUTPUT_PARAMETER = "outputParameter";

    @Override
    public void validate(BpmnModel bpmnModel, List<ValidationError> errors) {
        // Only the per-task overload is usable; calling the model-wide entry point always fails.
        throw new UnsupportedOperationException("This validator can only be used as a " + PlatformServiceTaskValidator.class);
    }

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(BpmnModel bpmnModel, Process process, ServiceTask serviceTask, List<ValidationError> errors) {

        // An absent key becomes an empty list. Exactly one mapping is inspected in detail, and
        // zero or several mappings fall to the else branch.
        List<ExtensionElement> agentMappings = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_AGENT_MAPPING, Collections.emptyList());
        if (agentMappings.size() == 1) {
            ExtensionElement agentMapping = agentMappings.get(0);
            // Attributes are read only when the mapping is unambiguous. With two mappings neither
            // is inspected, and only the count error is added.
            validateAgentMapping(process, serviceTask, agentMapping, errors);

        } else {
            String problem;
            String description;
            if (agentMappings.isEmpty()) {
                problem = "agent-service-no-mapping";
                description = "'agent-mapping' extension element must be present";

            } else {
                problem = "agent-service-more-than-1-mapping";
                description = "Only 1 'agent-mapping' extension element must be present";
            }
            // The error is attached to the task rather than an element, because neither case has a
            // single mapping to point at.
            addError(errors, problem, process, serviceTask, description);
        }

        List<ExtensionElement> inputParameters = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_INPUT_PARAMETER, Collections.emptyList());
        // Each parameter is checked on its own, so three unnamed input parameters give three
        // warnings. No parameters at all give nothing, because an empty list is not an error here.
        for (ExtensionElement inputParameter : inputParameters) {
            validateInputParameter(process, serviceTask, inputParameter, errors);
        }

        List<ExtensionElement> outputParameters = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_OUTPUT_PARAMETER, Collections.emptyList());
        for (ExtensionElement outputParameter : outputParameters) {
            validateOutputParameter(process, serviceTask, outputParameter, errors);
        }
    }

    protected void validateAgentMapping(Process process, ServiceTask serviceTask, ExtensionElement agentMapping, List<ValidationError> errors) {
        // agentModelKey and operationKey are checked independently, so a mapping with neither
        // attribute produces two errors. An empty string counts the same as an absent attribute.
        String agentModelKey = agentMapping.getAttributeValue(null, EXTENSION_AGENT_MODEL_KEY);
        if (StringUtils.isEmpty(agentModelKey)) {
            addError(errors, "agent-service-no-agent-model-key", process, serviceTask, agentMapping, "No 'agentModelKey' defined");
        }

        String operationKey = agentMapping.getAttributeValue(null, EXTENSION_OPERATION_KEY);
        if (StringUtils.isEmpty(operationKey)) {
            addError(errors, "agent-service-no-operation-key", process, serviceTask, agentMapping, "No 'operationKey' defined");
        }

    }

    protected void validateInputParameter(Process process, ServiceTask serviceTask, ExtensionElement inputParameter, List<ValidationError> errors) {
        String name = inputParameter.getAttributeValue(null, EXTENSION_NAME);
        if (StringUtils.isEmpty(name)) {
            // Flagged as a warning rather than an error, unlike the missing mapping keys above.
            addWarning(errors, "agent-service-no-name-in-input-parameter", process, serviceTask, inputParameter, "No 'name' defined for an input parameter");
        }
    }

    /**
     * Applies the same name rule to output parameters as validateInputParameter applies to inputs;
     * only the problem key and the message differ.
     */
    protected void validateOutputParameter(Process process, ServiceTask serviceTask, ExtensionElement inputParameter, List<ValidationError> errors) {
        String name = inputParameter.getAttributeValue(null, EXTENSION_NAME);
        if (StringUtils.isEmpty(name)) {
            addWarning(errors, "agent-service-no-name-in-output-parameter", process, serviceTask, inputParameter, "No 'name' defined for an output parameter");
        }
    }
}
