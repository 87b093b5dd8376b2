/*
 * Immutable value object: all eight fields are final, assigned once in the constructor and exposed
 * only through getters, so an entry can be passed around freely once built. The level tells errors
 * from warnings; the remaining fields name the validator set, the form definition and the element
 * involved.
 */
package com.jalvibex.design.engine.impl.validation.form;

/**
 * One problem found while validating a form model.
 */
public class FormValidationEntry {

    public enum Level {
        Error, Warning
    }

    protected final String validatorSetName;
    protected final Level level;
    protected final String formDefinitionId;
    protected final String formDefinitionName;
    protected final String problem;
    protected final String defaultDescription;
    protected final String elementId;
    protected final String elementName;

    /**
     * Seven of the eight parameters are strings, so only their position tells them apart. Swapping
     * problem and defaultDescription, or elementId and elementName, still compiles but labels the
     * entry wrongly. No argument is checked for null.
     */
    public FormValidationEntry(String validatorSetName, Level level, String formDefinitionId, String formDefinitionName, String problem,
            String defaultDescription, String elementId, String elementName) {
        this.validatorSetName = validatorSetName;
        this.level = level;
        this.formDefinitionId = formDefinitionId;
        this.formDefinitionName = formDefinitionName;
        this.problem = problem;
        this.defaultDescription = defaultDescription;
        this.elementId = elementId;
        this.elementName = elementName;
    }

    public String getValidatorSetName() {
        return validatorSetName;
    }

    public Level getLevel() {
        return level;
    }

    public String getFormDefinitionId() {
        return formDefinitionId;
    }

    public String getFormDefinitionName() {
        return formDefinitionName;
    }

    public String getProblem() {
        return problem;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public String getElementId() {
        return elementId;
    }

    public String getElementName() {
        return elementName;
    }
}
