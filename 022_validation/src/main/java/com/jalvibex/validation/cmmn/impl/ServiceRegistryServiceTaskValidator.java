/*
 * Checks service tasks that use the service registry delegate expression by reading their
 * extension elements. PlatformServiceTasksValidator keys its registered validators by
 * getDelegateExpression, so validate is reached only for tasks whose implementation type is
 * delegateExpression and whose implementation equals that expression. validate requires exactly
 * one serviceMapping element and checks its attributes, warns when there is no input parameter,
 * and checks the name on every input and output parameter. Missing required data gives errors and
 * missing optional data gives warnings.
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

/**
 * Validator for ServiceTasks executed by the service registry service.
 * <p/>
 * Validates the {@link ServiceTask}'s extension element "service-mapping".
 */
public class ServiceRegistryServiceTaskValidator implements PlatformServiceTaskValidator {

    /**
     * This must match the service task's implementation text exactly, because it is used as the
     * map key for the lookup.
     */
    private static final String DELEGATE_EXPRESSION = "${serviceRegistryService}";

    private static final String EXTENSION_SERVICE_MODEL_KEY = "serviceModelKey";
    private static final String EXTENSION_OPERATION_KEY = "operationKey";
    private static final String EXTENSION_NAME = "name";

    private static final String EXTENSION_ELEMENT_SERVICE_MAPPING = "serviceMapping";
    private static final String EXTENSION_ELEMENT_INPUT_PARAMETER = "inputParameter";
    private static final String EXTENSION_ELEMENT_OUTPUT_PARAMETER = "outputParameter";

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        // getOrDefault turns a missing key into an empty list, so the size checks below also cover
        // tasks with no mapping at all.
        List<ExtensionElement> serviceMappings = serviceTask.getExtensionElements()
                .getOrDefault(EXTENSION_ELEMENT_SERVICE_MAPPING, Collections.emptyList());
        if (serviceMappings.size() == 1) {
            ExtensionElement serviceMapping = serviceMappings.get(0);
            validateServiceMapping(caze, serviceTask, serviceMapping, validationContext);
        } else {
            String problem;
            String description;
            // Zero mappings and two or more get different problem codes; in both cases the mapping
            // attributes are not checked, since no single mapping can be picked.
            if (serviceMappings.isEmpty()) {
                problem = "service-registry-no-mapping";
                description = "'service-mapping' extension element must be present";
            } else {
                problem = "service-registry-more-than-1-mapping";
                description = "Only 1 'service-mapping' extension element must be present";
            }
            validationContext.addError(problem, caze, serviceTask, serviceTask, description);
        }

        List<ExtensionElement> inputParameters = serviceTask.getExtensionElements()
                .getOrDefault(EXTENSION_ELEMENT_INPUT_PARAMETER, Collections.emptyList());
        // Output parameters get no such warning, so a task with none passes silently.
        if (inputParameters.isEmpty()) {
            validationContext.addWarning("service-registry-no-input-parameter", caze, serviceTask, serviceTask, "No 'inputParameter'(s) defined");
        }
        for (ExtensionElement inputParameter : inputParameters) {
            validateInputParameter(caze, serviceTask, inputParameter, validationContext);
        }

        List<ExtensionElement> outputParameters = serviceTask.getExtensionElements()
                .getOrDefault(EXTENSION_ELEMENT_OUTPUT_PARAMETER, Collections.emptyList());
        for (ExtensionElement outputParameter : outputParameters) {
            validateOutputParameter(caze, serviceTask, outputParameter, validationContext);
        }
    }

    protected void validateServiceMapping(Case caze, ServiceTask serviceTask, ExtensionElement serviceMapping, CaseValidationContext validationContext) {
        // A null namespace reads an attribute without a namespace; a missing service model key is
        // an error anchored on the mapping element, while a missing operation key is only a
        // warning.
        String serviceModelKey = serviceMapping.getAttributeValue(null, EXTENSION_SERVICE_MODEL_KEY);
        if (StringUtils.isEmpty(serviceModelKey)) {
            validationContext.addError("service-registry-no-service-model-key", caze, serviceTask, serviceMapping, "No 'serviceModelKey' defined");
        }
        String operationKey = serviceMapping.getAttributeValue(null, EXTENSION_OPERATION_KEY);
        if (StringUtils.isEmpty(operationKey)) {
            validationContext.addWarning("service-registry-no-operation-key", caze, serviceTask, serviceMapping, "No 'operationKey' defined");
        }
    }

    protected void validateInputParameter(Case caze, ServiceTask serviceTask, ExtensionElement inputParameter, CaseValidationContext validationContext) {
        String name = inputParameter.getAttributeValue(null, EXTENSION_NAME);
        if (StringUtils.isEmpty(name)) {
            validationContext.addWarning("service-registry-no-name-in-input-parameter", caze, serviceTask, inputParameter, "No 'name' defined for an input parameter");
        }
    }

    /**
     * Applies the same rule as validateInputParameter but with its own problem code, so output
     * warnings can be told apart from input warnings.
     */
    protected void validateOutputParameter(Case caze, ServiceTask serviceTask, ExtensionElement inputParameter, CaseValidationContext validationContext) {
        String name = inputParameter.getAttributeValue(null, EXTENSION_NAME);
        if (StringUtils.isEmpty(name)) {
            validationContext.addWarning("service-registry-no-name-in-output-parameter", caze, serviceTask, inputParameter, "No 'name' defined for an output parameter");
        }
    }
}
