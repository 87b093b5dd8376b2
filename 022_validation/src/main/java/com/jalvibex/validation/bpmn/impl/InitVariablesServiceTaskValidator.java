/*
 * Checks init-variables service tasks as a PlatformServiceTaskValidator:
 * PlatformServiceTasksValidator calls the four-argument validate for each task whose
 * implementation equals the delegate expression reported here. That method reads the task's
 * variableMapping extension elements and checks each mapping on its own. One mapping can therefore
 * yield up to three errors, and every faulty mapping is reported, not just the first. The
 * model-level validate only throws, so adding this class to a validator set as an ordinary
 * validator fails once a model is validated.
 */
package com.jalvibex.validation.bpmn.impl;

import com.jalvibex.validation.bpmn.PlatformServiceTaskValidator;
import com.jalvibex.validation.bpmn.Problems;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ValidatorImpl;

/**
 * Checks the variableMapping extension elements of an init-variables task: at least one mapping
 * (or the older initVariableMap field), each naming its variable, with a known value type and not
 * both a value and a value expression.
 */
public class InitVariablesServiceTaskValidator extends ValidatorImpl implements PlatformServiceTaskValidator {

    /**
     * Compared by exact text with the task's implementation, so any other spelling leaves the task
     * unchecked.
     */
    private static final String DELEGATE_EXPRESSION = "${initVariablesService}";
    protected static final String VARIABLE_MAPPING = "variableMapping";
    /**
     * Matched ignoring case against field names, while variableMapping is looked up by exact key.
     */
    protected static final String INIT_VARIABLE_MAP = "initvariablemap";

    /**
     * The types the editor converters write, and the data dictionary's primitive types.
     */
    protected static final Set<String> VALUE_TYPES = Set.of("string", "integer", "long", "double", "boolean", "date", "localDate",
            "jsonObject", "jsonArray", "contentItem", "dataDictionary");

    @Override
    public void validate(BpmnModel bpmnModel, List<ValidationError> validationErrors) {
        throw new UnsupportedOperationException("This validator can only be used as a " + PlatformServiceTaskValidator.class);
    }

    @Override
    public String getDelegateExpression() {
        return DELEGATE_EXPRESSION;
    }

    @Override
    public void validate(BpmnModel bpmnModel, Process process, ServiceTask serviceTask, List<ValidationError> errors) {
        List<ExtensionElement> mappings = serviceTask.getExtensionElements().getOrDefault(VARIABLE_MAPPING, Collections.emptyList());
        if (mappings.isEmpty()) {
            // The older form keeps the whole map in one field; it is not checked further.
            if (serviceTask.getFieldExtensions().stream().noneMatch(field -> INIT_VARIABLE_MAP.equalsIgnoreCase(field.getFieldName()))) {
                addError(errors, Problems.INIT_VARIABLES_TASK_NO_VARIABLE_MAPPINGS, process, serviceTask, "At least one variable mapping must be defined");
            }
            return;
        }

        for (ExtensionElement mapping : mappings) {
            String name = mapping.getAttributeValue(null, "name");
            // Either target or name suffices; only a mapping where both are null or empty fails.
            if (StringUtils.isEmpty(mapping.getAttributeValue(null, "target")) && StringUtils.isEmpty(name)) {
                addError(errors, Problems.INIT_VARIABLES_TASK_NO_TARGET_OR_NAME, process, serviceTask, mapping, "A variable mapping must define a 'target' or a 'name'");
            }

            String valueType = mapping.getAttributeValue(null, "valueType");
            // A missing or empty valueType is accepted, but a given one must match an entry
            // exactly, case included. For example, name amount with valueType money gives: Unknown
            // value type 'money' for variable amount.
            if (StringUtils.isNotEmpty(valueType) && !VALUE_TYPES.contains(valueType)) {
                addError(errors, Problems.INIT_VARIABLES_TASK_UNKNOWN_VALUE_TYPE, process, serviceTask, mapping, "Unknown value type '" + valueType + "' for variable " + name);
            }

            // Only both present is an error; a mapping with neither value nor valueExpression
            // passes this check.
            if (StringUtils.isNotEmpty(mapping.getAttributeValue(null, "value")) && StringUtils.isNotEmpty(mapping.getAttributeValue(null, "valueExpression"))) {
                addError(errors, Problems.INIT_VARIABLES_TASK_VARIABLE_VALUE_AND_VALUE_EXPRESSION, process, serviceTask, mapping,
                        "Only one of 'value' and 'valueExpression' may be defined for variable " + name);
            }
        }
    }
}
