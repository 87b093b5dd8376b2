/*
 * Validates the configuration of a data object service task, reporting problems into the
 * validation context rather than throwing. `validate` first requires exactly one data object
 * mapping extension element. `validateDataObjectMapping` then dispatches on that mapping's `type`
 * attribute to a per-operation check, and separately checks `definitionKey`. The per-operation
 * checks share helpers that inspect the task's own extension elements for the output variable
 * name, the store-as-transient flag and the input data object variable name. Missing or duplicate
 * required elements become errors, while settings that would be ignored become warnings.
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

public class DataObjectServiceTaskValidator implements PlatformServiceTaskValidator {

    /**
     * Delegate expression string returned through `getDelegateExpression`.
     */
    private static final String DATA_OBJECT_SERVICE_TASK = "${dataObjectServiceTask}";

    /**
     * Attribute names below are read from the mapping element; element names are looked up in the
     * service task's extension elements.
     */
    private static final String EXTENSION_DATA_OBJECT_TASK_TYPE = "type";
    private static final String EXTENSION_DEFINITION_KEY = "definitionKey";
    protected static final String EXTENSION_OPERATION_KEY = "operationKey";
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
    public String getDelegateExpression() {
        return DATA_OBJECT_SERVICE_TASK;
    }

    /**
     * Zero mappings and more than one mapping produce distinct error codes, and in either case
     * nothing inside the mappings is checked further. For example, two mappings give only
     * "data-object-more-than-1-mapping", with no type or definition key checks.
     */
    @Override
    public void validate(CmmnModel cmmnModel, Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        List<ExtensionElement> dataObjectMappings = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_DATA_OBJECT_MAPPING, Collections.emptyList());
        if (dataObjectMappings.size() == 1) {
            ExtensionElement dataObjectMapping = dataObjectMappings.get(0);
            validateDataObjectMapping(caze, serviceTask, dataObjectMapping, validationContext);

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

            validationContext.addError(problem, caze, serviceTask, serviceTask, description);
        }
    }

    protected void validateDataObjectMapping(Case caze, ServiceTask serviceTask, ExtensionElement dataObjectMapping, CaseValidationContext validationContext) {

        // The attribute is read with a null namespace, so only an unqualified `type` attribute is
        // found.
        String type = dataObjectMapping.getAttributeValue(null, EXTENSION_DATA_OBJECT_TASK_TYPE);

        if (StringUtils.isNotEmpty(type)) {
            // A missing or empty type is an error, but an unrecognised type is only a warning, and
            // it skips all per-operation checks.
            switch (type) {
            case TYPE_LOOKUP:
                validateLookup(caze, serviceTask, dataObjectMapping, validationContext);
                break;
            case TYPE_SEARCH:
                validateSearch(caze, serviceTask, dataObjectMapping, validationContext);
                break;
            case TYPE_CREATE:
                validateCreate(caze, serviceTask, dataObjectMapping, validationContext);
                break;
            case TYPE_UPDATE:
                validateUpdate(caze, serviceTask, dataObjectMapping, validationContext);
                break;
            case TYPE_DELETE:
                validateDelete(caze, serviceTask, dataObjectMapping, validationContext);
                break;

            default:
                validationContext.addWarning("data-object-unknown-mapping-type", caze, serviceTask, dataObjectMapping, "Unknown data object mapping type");
                break;
            }

        } else {
            validationContext.addError("data-object-no-mapping-type", caze, serviceTask, dataObjectMapping, "No 'type' defined");
        }

        // This check runs for every mapping whatever its type, including when the type is missing
        // or unknown, so one mapping can get both a type problem and a definition key error.
        String definitionKey = dataObjectMapping.getAttributeValue(null, EXTENSION_DEFINITION_KEY);
        if (StringUtils.isEmpty(definitionKey)) {
            validationContext.addError("data-object-no-definition-key", caze, serviceTask, dataObjectMapping, "No '" + EXTENSION_DEFINITION_KEY + "' defined");
        }
    }

    /**
     * A lookup must name exactly one output variable with text, and it must not name an input data
     * object variable.
     */
    protected void validateLookup(Case caze, ServiceTask serviceTask, ExtensionElement dataObjectMapping, CaseValidationContext validationContext) {
        validateMandatoryOutputVariableName(caze, serviceTask, validationContext);
        validateNoInputDataObjectVariableName(caze, serviceTask, validationContext);
    }

    /**
     * A search has the same output and input rules as a lookup, plus a required `operationKey`
     * attribute on the mapping itself. The key check does not stop the later checks, so several
     * errors can be reported together.
     */
    protected void validateSearch(Case caze, ServiceTask serviceTask, ExtensionElement dataObjectMapping, CaseValidationContext validationContext) {
        String operationKey = dataObjectMapping.getAttributeValue(null, EXTENSION_OPERATION_KEY);
        if (StringUtils.isEmpty(operationKey)) {
            validationContext.addError("data-object-no-operation-key", caze, serviceTask, dataObjectMapping,
                                       "No '" + EXTENSION_OPERATION_KEY + "' defined on the 'data-object-mapping' for search");
        }

        validateMandatoryOutputVariableName(caze, serviceTask, validationContext);
        validateNoInputDataObjectVariableName(caze, serviceTask, validationContext);
    }

    /**
     * A create may omit the output variable name, but it may not have more than one.
     */
    protected void validateCreate(Case caze, ServiceTask serviceTask, ExtensionElement dataObjectMapping, CaseValidationContext validationContext) {
        validateOptionalOutputVariableName(caze, serviceTask, validationContext);
    }

    protected void validateUpdate(Case caze, ServiceTask serviceTask, ExtensionElement dataObjectMapping, CaseValidationContext validationContext) {
        validateOptionalOutputVariableName(caze, serviceTask, validationContext);
    }

    /**
     * A delete produces no output, so any output variable name element (even an empty one) only
     * raises a warning; it is never an error.
     */
    protected void validateDelete(Case caze, ServiceTask serviceTask, ExtensionElement dataObjectMapping, CaseValidationContext validationContext) {
        List<ExtensionElement> outputVariableName = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME, Collections.emptyList());
        if (!outputVariableName.isEmpty()) {
            validationContext.addWarning("data-object-delete-with-output-variable-name", caze, serviceTask, serviceTask, "'" + EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME + "' is set for a delete operation. The property will not be used");
        }
    }

    /**
     * Counts the output variable name elements. Zero gives an error, two or more give a different
     * error without checking their text, and exactly one has its text checked as mandatory.
     */
    protected void validateMandatoryOutputVariableName(Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        List<ExtensionElement> outputVariableName = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME, Collections.emptyList());
        if (outputVariableName.isEmpty()) {
            validationContext.addError("data-object-no-output-variable-name", caze, serviceTask, serviceTask, "No '" + EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME + "' is defined");

        } else if (outputVariableName.size() > 1) {
            validationContext.addError("data-object-more-than-1-output-variable-name", caze, serviceTask, serviceTask,
                                       "More than 1 '" + EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME + "' are defined");
        } else {
            validateOutputVariableName(caze, serviceTask, outputVariableName.get(0), validationContext, true);
        }
    }

    /**
     * An absent element is accepted silently here. The text of a single element is checked as
     * optional, which can only produce the transient warning.
     */
    protected void validateOptionalOutputVariableName(Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        List<ExtensionElement> outputVariableName = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME, Collections.emptyList());
        if (outputVariableName.size() > 1) {
            validationContext.addError("data-object-more-than-1-output-variable-name", caze, serviceTask, serviceTask,
                                       "More than 1 '" + EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME + "' are defined");
        } else if (!outputVariableName.isEmpty()) {
            validateOutputVariableName(caze, serviceTask, outputVariableName.get(0), validationContext, false);
        }
    }

    /**
     * Only an empty text triggers anything; a non-empty name passes without further checks.
     */
    protected void validateOutputVariableName(Case caze, ServiceTask serviceTask, ExtensionElement outputVariableName, CaseValidationContext validationContext, boolean mandatory) {
        String variableNameText = outputVariableName.getElementText();
        if (StringUtils.isEmpty(variableNameText)) {
            if (mandatory) {
                validationContext.addError("data-object-no-output-variable-name", caze, serviceTask, outputVariableName, "No '" + EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME + "' is defined");
            }

            // The transient flag is warned about whenever the name text is empty, whether the name
            // is mandatory or not, because the flag has nothing to apply to.
            List<ExtensionElement> storeTransient = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_TRANSIENT, Collections.emptyList());
            if (storeTransient.size() > 0) {
                validationContext.addWarning("data-object-no-output-variable-name", caze, serviceTask, serviceTask, "'" + EXTENSION_ELEMENT_TRANSIENT + "' is set, but no '"
                        + EXTENSION_ELEMENT_OUTPUT_VARIABLE_NAME + "' is set. The property would not be used");
            }
        }
    }

    /**
     * Any occurrence of the input data object variable name element is an error, whatever its
     * text.
     */
    protected void validateNoInputDataObjectVariableName(Case caze, ServiceTask serviceTask, CaseValidationContext validationContext) {
        List<ExtensionElement> outputVariableName = serviceTask.getExtensionElements().getOrDefault(EXTENSION_ELEMENT_INPUT_DATA_OBJECT_VARIABLE_NAME, Collections.emptyList());
        if (!outputVariableName.isEmpty()) {
            validationContext.addError("data-object-input-variable-name-not-allowed", caze, serviceTask, serviceTask, "'" + EXTENSION_ELEMENT_INPUT_DATA_OBJECT_VARIABLE_NAME + "' is not allowed");
        }
    }

}
