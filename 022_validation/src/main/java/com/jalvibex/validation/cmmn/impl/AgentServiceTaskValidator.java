/*
 * Validates a service task bound to the agent delegate. It must carry exactly one agentMapping
 * extension element whose agentModelKey and operationKey attributes are non-empty, and every
 * inputParameter and outputParameter element should carry a name attribute. validate does the
 * count check, hands the single mapping to validateAgentMapping, then loops over each parameter
 * list. It passes the same case, task and context through, so every finding lands in one context.
 * Mapping problems are added as errors and parameter naming problems as warnings.
 */
package com.jalvibex.validation.cmmn.impl;

import com.jalvibex.validation.cmmn.PlatformServiceTaskValidator;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.validation.CaseValidationContext;

public class AgentServiceTaskValidator implements PlatformServiceTaskValidator {

    private static final String DELEGATE_EXPRESSION = "${agentService}";

    private static final String EXTENSION_AGENT_MODEL_KEY = "agentModelKey";
    private static final String EXTENSION_OPERATION_KEY = "operationKey";
    private static final String EXTENSION_NAME = "name";

    private static final String EXTENSION_ELEMENT_AGENT_MAPPING = "agentMapping";
    private static final String EXTENSION_ELEMENT_INPUT_PARAMETER = "inputParameter";
    private static final String EXTENSION_ELEMENT_OUTPUT_PARAMETER = "outputParameter";

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        // An absent key yields an empty list, so the count check below also covers a task with no
        // mapping at all.
        List<ExtensionElement> agentMappings = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_AGENT_MAPPING, Collections.emptyList());
        if (agentMappings.size() == 1) {
            ExtensionElement agentMapping = agentMappings.get(0);
            // Only reached with exactly one mapping; with zero or several mappings, no mapping's
            // attributes are checked.
            validateAgentMapping(caze, serviceTask, agentMapping, validationContext);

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
            // The service task itself is passed as the element to point at, since no single
            // mapping element can be singled out.
            validationContext.addError(problem, caze, serviceTask, serviceTask, description);

        }

        List<ExtensionElement> inputParameters = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_INPUT_PARAMETER, Collections.emptyList());
        // An empty list simply skips the loop. Each parameter is checked on its own, so three
        // unnamed inputs give three warnings.
        for (ExtensionElement inputParameter :  inputParameters) {
            validateInputParameter(caze, serviceTask, inputParameter, validationContext);
        }

        List<ExtensionElement> outputParameters = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_OUTPUT_PARAMETER, Collections.emptyList());
        for (ExtensionElement outputParameter : outputParameters) {
            validateOutputParameter(caze, serviceTask, outputParameter, validationContext);
        }
    }

    /**
     * Checks both attributes independently, so a mapping lacking both gets two errors. Attributes
     * are read with a null namespace argument, and a null result and an empty value both count as
     * missing under StringUtils.isEmpty.
     */
    protected void validateAgentMapping(Case caze, ServiceTask serviceTask, ExtensionElement agentMapping, CaseValidationContext validationContext) {
        String agentModelKey = agentMapping.getAttributeValue(null, EXTENSION_AGENT_MODEL_KEY);
        if (StringUtils.isEmpty(agentModelKey)) {
            validationContext.addError("agent-service-no-agent-model-key", caze, serviceTask,
                    agentMapping, "No '" + EXTENSION_AGENT_MODEL_KEY + "' defined");
        }

        String operationKey = agentMapping.getAttributeValue(null, EXTENSION_OPERATION_KEY);
        if (StringUtils.isEmpty(operationKey)) {
            validationContext.addError("agent-service-no-operation-key", caze, serviceTask,
                    agentMapping, "No '" + EXTENSION_OPERATION_KEY + "' defined");
        }

    }

    /**
     * Raises a warning, not an error, when the name attribute is empty or absent; the warning
     * points at the offending parameter element.
     */
    protected void validateInputParameter(Case caze, ServiceTask serviceTask, ExtensionElement inputParameter, CaseValidationContext validationContext) {
        String name = inputParameter.getAttributeValue(null, EXTENSION_NAME);
        if (StringUtils.isEmpty(name)) {
            validationContext.addWarning("agent-service-no-name-in-input-parameter", caze, serviceTask,
                    inputParameter, "No '" + EXTENSION_NAME + "' defined for an input parameter");
        }
    }

    /**
     * Same check as for input parameters, with its own problem code so that output and input
     * findings can be told apart.
     */
    protected void validateOutputParameter(Case caze, ServiceTask serviceTask, ExtensionElement inputParameter, CaseValidationContext validationContext) {
        String name = inputParameter.getAttributeValue(null, EXTENSION_NAME);
        if (StringUtils.isEmpty(name)) {
            validationContext.addWarning("agent-service-no-name-in-output-parameter", caze, serviceTask,
                    inputParameter, "No '" + EXTENSION_NAME + "' defined for an output parameter");
        }
    }
}
