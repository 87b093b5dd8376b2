/*
 * Validates a data-object service task. The task needs exactly one dataObjectMapping element,
 * whose type attribute selects one of five operation rule sets (lookup, search, create, update,
 * delete) and whose definitionKey attribute must be non-empty. validate checks the mapping count,
 * and validateDataObjectMapping dispatches on the type. The per-type helpers then check the
 * task-level outputVariableName, inputDataObjectVariableName and storeOutputVariableAsTransient
 * elements. Findings go into the caller's errors list as a mix of errors and warnings. The helpers
 * are protected so a subclass can change single rules. The whole-model validate always throws.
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

public class DataObjectServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    private static final String DATA_OBJECT_SERVICE_TASK = "${dataObjectServiceTask}";

    private static final String EXTENSION_DATA_OBJECT_TASK_TYPE = "type";
    private static final String EXTENSION_DEFINITION_KEY = "definitionKey";
    /**
     * Protected, so subclasses can read the same attribute name off the mapping.
     */
    protected static final String EXTENSION_OPERATION_KEY = "operationKey";

    /**
     * Only dataObjectMapping carries attributes; the other three elements are looked up on the
     * service task itself, not inside the mapping.
     */
    private static final String EXTENSION_ELEMENT_DATA_OBJECT_MAPPING = "dataObjectMapping";
    private static final String EXTENSION_ELEMENT_INPUT_DATA_OBJECT_VARIABLE_NAME = "inputDataObjectVariableName";
    private static final String EXTENSION_ELEMENT_TRANSIENT = "storeOutputVariableAsTransient";
    private static final String EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME = "outputVariableName";

    private static final String TYPE_LOOKUP = "lookup";
    private static final String TYPE_SEARCH = "search";
    private static final String TYPE_CREATE = "create";
    private static final String TYPE_UPDATE = "update";
    private static final String TYPE_DELETE = "delete";

    @Override
    public void validate(BpmnModel bpmnModel, List<ValidationError> errors) {
        // The model-wide entry point is unusable; callers must pass a process and a task to the
        // four-argument validate.
        throw new UnsupportedOperationException("This validator can only be used as a " + PlatformServiceTaskValidator.class);
    }

    @Override
    public String getDelegateExpression() {
        return DATA_OBJECT_SERVICE_TASK;
    }

    @Override
    public void validate(BpmnModel bpmnModel, Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        List<ExtensionElement> dataObjectMappings = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_DATA_OBJECT_MAPPING, Collections.emptyList());
        // Only a single mapping goes on to attribute checks. With several mappings none is
        // inspected, and only the count error is recorded.
        if (dataObjectMappings.size() == 1) {
            ExtensionElement dataObjectMapping = dataObjectMappings.get(0);
            validateDataObjectMapping(process, serviceTask, dataObjectMapping, errors);

        } else {
            String problem;
            String description;
            if (dataObjectMappings.isEmpty()) {
                problem = "data-object-no-mapping";
                description = "'data-object-mapping' extension element must be present";

            } else {
                problem = "data-object-more-than-1-mapping";
                description = "Only 1 'data-object-mapping' extension element must be present";
            }
            addError(errors, problem, process, serviceTask, description);
        }
    }

    protected void validateDataObjectMapping(Process process, ServiceTask serviceTask, ExtensionElement dataObjectMapping, List<ValidationError> errors) {

        // General properties
        String type = dataObjectMapping.getAttributeValue(null, EXTENSION_DATA_OBJECT_TASK_TYPE);
        // type and definitionKey are checked independently. A mapping with neither gets two
        // errors, and a mapping with an unknown type still has its definitionKey checked.
        if (StringUtils.isNotEmpty(type)) {
            // A switch on a String compares with equals, so it is case-sensitive: "Lookup" falls
            // to the default branch.
            switch (type) {
                case TYPE_LOOKUP:
                    validateLookup(process, serviceTask, dataObjectMapping, errors);
                    break;

                case TYPE_SEARCH:
                    validateSearch(process, serviceTask, dataObjectMapping, errors);
                    break;

                case TYPE_CREATE:
                    validateCreate(process, serviceTask, dataObjectMapping, errors);
                    break;

                case TYPE_UPDATE:
                    validateUpdate(process, serviceTask, dataObjectMapping, errors);
                    break;

                case TYPE_DELETE:
                    validateDelete(process, serviceTask, dataObjectMapping, errors);
                    break;

                default:
                    // An unrecognised type is only a warning, and no output or input variable
                    // rules are applied for it.
                    addWarning(errors, "data-object-unknown-mapping-type", process, serviceTask, dataObjectMapping, "Unknown data object mapping type");
                    break;
            }

        } else {
            // A null or empty type is an error, which makes it stricter than an unknown non-empty
            // type.
            addError(errors, "data-object-no-mapping-type", process, serviceTask, dataObjectMapping, "No 'type' defined");
        }

        String definitionKey = dataObjectMapping.getAttributeValue(null, EXTENSION_DEFINITION_KEY);
        if (StringUtils.isEmpty(definitionKey)) {
            addError(errors, "data-object-no-definition-key", process, serviceTask, dataObjectMapping, "No 'definitionKey' defined");
        }
    }

    protected void validateLookup(Process process, ServiceTask serviceTask, ExtensionElement dataObjectMapping, List<ValidationError> errors) {
        // Lookup requires exactly one non-empty outputVariableName and forbids any
        // inputDataObjectVariableName element.
        validateMandatoryOutputVariableName(process, serviceTask, errors);
        validateNoInputDataObjectVariableName(process, serviceTask, errors);
    }

    protected void validateSearch(Process process, ServiceTask serviceTask, ExtensionElement dataObjectMapping, List<ValidationError> errors) {
        // On top of the lookup rules, search needs operationKey on the mapping itself; all three
        // checks run even if an earlier one fails.
        String operationKey = dataObjectMapping.getAttributeValue(null, EXTENSION_OPERATION_KEY);
        if (StringUtils.isEmpty(operationKey)) {
            addError(errors, "data-object-no-operation-key", process, serviceTask, dataObjectMapping, "No 'operationKey' defined on the 'data-object-mapping' for search");
        }
        validateMandatoryOutputVariableName(process, serviceTask, errors);
        validateNoInputDataObjectVariableName(process, serviceTask, errors);
    }

    protected void validateCreate(Process process, ServiceTask serviceTask, ExtensionElement dataObjectMapping, List<ValidationError> errors) {
        // Create and update accept zero or one outputVariableName, and still reject more than one.
        validateOptionalOutputVariableName(process, serviceTask, errors);
    }

    protected void validateUpdate(Process process, ServiceTask serviceTask, ExtensionElement dataObjectMapping, List<ValidationError> errors) {
        validateOptionalOutputVariableName(process, serviceTask, errors);
    }

    protected void validateDelete(Process process, ServiceTask serviceTask, ExtensionElement dataObjectMapping, List<ValidationError> errors) {

        List<ExtensionElement> outputVariableName = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME, Collections.emptyList());
        // Any outputVariableName element, even one with empty text, triggers this warning. Delete
        // applies no other checks.
        if (!outputVariableName.isEmpty()) {
            addWarning(errors, "data-object-delete-with-output-variable-name", process, serviceTask, "'outputVariableName' is set for a delete operation. The property will not be used");
        }

    }

    protected void validateMandatoryOutputVariableName(Process process, ServiceTask serviceTask, List<ValidationError> errors) {

        List<ExtensionElement> outputVariableName = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME, Collections.emptyList());
        // There are three outcomes. None is an error. Several is an error and no element is
        // inspected. Exactly one is passed on with mandatory set to true, so empty text there also
        // counts as missing.
        if (outputVariableName.isEmpty()) {
            addError(errors, "data-object-no-output-variable-name", process, serviceTask, "No 'outputVariableName' is defined");

        } else if (outputVariableName.size() > 1) {
            addError(errors, "data-object-more-than-1-output-variable-name", process, serviceTask, "More than 1 'outputVariableName' are defined");

        } else {
            validateOutputVariableName(process, serviceTask, outputVariableName.get(0), errors, true);
        }
    }

    protected void validateOptionalOutputVariableName(Process process, ServiceTask serviceTask, List<ValidationError> errors) {

        List<ExtensionElement> outputVariableName = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME, Collections.emptyList());
        // The count check comes first, so two elements give one error and neither is read. A
        // single element is checked with mandatory set to false, so its empty text matters only
        // for the transient warning.
        if (outputVariableName.size() > 1) {
            addError(errors, "data-object-more-than-1-output-variable-name", process, serviceTask, "More than 1 'outputVariableName' are defined");

        } else if (!outputVariableName.isEmpty()) {
            validateOutputVariableName(process, serviceTask, outputVariableName.get(0), errors, false);
        }

    }

    protected void validateOutputVariableName(Process process, ServiceTask serviceTask, ExtensionElement outputVariableName, List<ValidationError> errors, boolean mandatory) {

        String variableNameText = outputVariableName.getElementText();
        // Only empty text (null or "") is acted on; a non-empty name needs nothing further.
        if (StringUtils.isEmpty(variableNameText)) {

            // For mandatory callers an empty element reuses the key and message of an absent one.
            // A lookup task with an empty outputVariableName element therefore reports "No
            // 'outputVariableName' is defined".
            if (mandatory) {
                addError(errors, "data-object-no-output-variable-name", process, serviceTask, outputVariableName, "No 'outputVariableName' is defined");
            }

            // Without an output variable name, 'storeOutputVariableAsTransient' has no effect
            List<ExtensionElement> storeTransient = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_TRANSIENT, Collections.emptyList());
            // This fires for mandatory and optional callers alike. A lookup task with an empty
            // outputVariableName and a storeOutputVariableAsTransient element gets an error
            // followed by this warning.
            if (storeTransient.size() > 0) {
                addWarning(errors, "data-object-no-output-variable-name", process, serviceTask, "'storeOutputVariableAsTransient' is set, but no 'outputVariableName' is set. The property would not be used");
            }
        }
    }

    protected void validateNoInputDataObjectVariableName(Process process, ServiceTask serviceTask, List<ValidationError> errors) {

        // Holds the task's inputDataObjectVariableName elements. Any count above zero, including
        // elements with empty text, adds a single error.
        List<ExtensionElement> outputVariableName = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_INPUT_DATA_OBJECT_VARIABLE_NAME, Collections.emptyList());
        if (!outputVariableName.isEmpty()) {
            addError(errors, "data-object-input-variable-name-not-allowed", process, serviceTask, "'inputDataObjectVariableName' is not allowed");
        }

    }

}
