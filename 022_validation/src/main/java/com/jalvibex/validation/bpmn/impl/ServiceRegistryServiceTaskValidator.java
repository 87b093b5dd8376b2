/*
 * Checks a service task that uses the service-registry delegate expression. The task must carry
 * exactly one service-mapping extension element that has a service model key. Its input and output
 * parameter elements should be named. A missing key or a missing or repeated mapping is an error.
 * A missing operation key, no input parameters at all, or an unnamed parameter is only a warning.
 * All the work happens in the per-task validate. The model-level validate inherited from
 * ValidatorImpl throws, so the class works only when it is called per service task.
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

public class ServiceRegistryServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    /**
     * Exposed through getDelegateExpression as the expression this validator is for.
     */
    private static final String DELEGATE_EXPRESSION = "${serviceRegistryService}";

    private static final String EXTENSION_SERVICE_MODEL_KEY = "serviceModelKey";
    private static final String EXTENSION_OPERATION_KEY = "operationKey";
    private static final String EXTENSION_NAME = "name";

    private static final String EXTENSION_ELEMENT_SERVICE_MAPPING = "serviceMapping";
    private static final String EXTENSION_ELEMENT_INPUT_PARAMETER = "inputParameter";
    private static final String EXTENSION_ELEMENT_OUTPUT_PARAMETER = "outputParameter";

    @Override
    public void validate(BpmnModel bpmnModel, List<ValidationError> errors) {
        // The checks need a process and a service task, which this signature lacks, so the call
        // throws instead of quietly reporting nothing.
        throw new UnsupportedOperationException("This validator can only be used as a " + PlatformServiceTaskValidator.class);
    }

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(BpmnModel bpmnModel, Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        // getOrDefault turns an absent key into an empty list, so the size test below covers both
        // an absent key and an empty list.
        List<ExtensionElement> serviceMappings = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_SERVICE_MAPPING, Collections.emptyList());
        // Only a lone mapping is inspected further. With zero, two or more mappings, exactly one
        // error is added and the mapping's attributes are skipped, but the parameter checks below
        // still run. For example, two service-mapping elements give the single error
        // service-registry-more-than-1-mapping and no key checks.
        if (serviceMappings.size() == 1) {
            ExtensionElement serviceMapping = serviceMappings.get(0);
            validateServiceMapping(process, serviceTask, serviceMapping, errors);

        } else {
            String problem;
            String description;
            if (serviceMappings.isEmpty()) {
                problem = "service-registry-no-mapping";
                description = "'service-mapping' extension element must be present";

            } else {
                problem = "service-registry-more-than-1-mapping";
                description = "Only 1 'service-mapping' extension element must be present";
            }
            addError(errors, problem, process, serviceTask, description);
        }

        List<ExtensionElement> inputParameters = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_INPUT_PARAMETER, Collections.emptyList());
        // Having no input parameters is only a warning, and the loop then does nothing. Output
        // parameters get no such warning, so a task with none passes silently.
        if (inputParameters.isEmpty()) {
            addWarning(errors, "service-registry-no-input-parameter", process, serviceTask, "No '" + EXTENSION_ELEMENT_INPUT_PARAMETER + "'(s) defined");
        }
        for (ExtensionElement inputParameter : inputParameters) {
            validateInputParameter(process, serviceTask, inputParameter, errors);
        }

        List<ExtensionElement> outputParameters = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_OUTPUT_PARAMETER, Collections.emptyList());
        for (ExtensionElement outputParameter : outputParameters) {
            validateOutputParameter(process, serviceTask, outputParameter, errors);
        }
    }

    protected void validateServiceMapping(Process process, ServiceTask serviceTask, ExtensionElement serviceMapping, List<ValidationError> errors) {
        // A missing service model key is an error, whereas a missing operation key below is only a
        // warning. Both count as missing when null or empty.
        String serviceModelKey = serviceMapping.getAttributeValue(null, EXTENSION_SERVICE_MODEL_KEY);
        if (StringUtils.isEmpty(serviceModelKey)) {
            addError(errors, "service-registry-no-service-model-key", process, serviceTask, serviceMapping, "No '" + EXTENSION_SERVICE_MODEL_KEY + "' defined");
        }
        String operationKey = serviceMapping.getAttributeValue(null, EXTENSION_OPERATION_KEY);
        if (StringUtils.isEmpty(operationKey)) {
            addWarning(errors, "service-registry-no-operation-key", process, serviceTask, serviceMapping, "No '" + EXTENSION_OPERATION_KEY + "' defined");
        }
    }

    protected void validateInputParameter(Process process, ServiceTask serviceTask, ExtensionElement inputParameter, List<ValidationError> errors) {
        String name = inputParameter.getAttributeValue(null, EXTENSION_NAME);
        // Each unnamed input element adds its own warning, so three unnamed inputs give three
        // warnings.
        if (StringUtils.isEmpty(name)) {
            addWarning(errors, "service-registry-no-name-in-input-parameter", process, serviceTask, inputParameter, "No '" + EXTENSION_NAME + "' defined for an input parameter");
        }
    }

    /**
     * Mirrors validateInputParameter and differs only in the problem key and message. The argument
     * holds an output-parameter element despite its name.
     */
    protected void validateOutputParameter(Process process, ServiceTask serviceTask, ExtensionElement inputParameter, List<ValidationError> errors) {
        String name = inputParameter.getAttributeValue(null, EXTENSION_NAME);
        if (StringUtils.isEmpty(name)) {
            addWarning(errors, "service-registry-no-name-in-output-parameter", process, serviceTask, inputParameter, "No '" + EXTENSION_NAME + "' defined for an output parameter");
        }
    }
}
