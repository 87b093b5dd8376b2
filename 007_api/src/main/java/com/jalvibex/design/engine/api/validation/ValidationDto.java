/*
 * Mutable holder for one reported problem, filled through setters and read through getters, with
 * no logic of its own. The fields are protected, so subclasses can reach them directly. The type
 * field takes a ValidationType constant, and the other fields are free strings plus two int
 * positions.
 */
package com.jalvibex.design.engine.api.validation;

/**
 * One problem found in a model. Line and column are positions in the model's XML, where there is one.
 */
public class ValidationDto {

    /**
     * Either ERROR or WARNING, and null until setType is called.
     */
    protected ValidationType type;
    protected String validatorSetName;
    /**
     * ModelValidator.getTranslations returns texts keyed by problem id, so this value is the key a
     * caller looks up there.
     */
    protected String problemId;
    protected String description;
    /**
     * The scope and activity values are free strings that no code here checks against each other.
     */
    protected String scopeDefinitionId;
    protected String scopeDefinitionName;
    protected String scopeType;
    protected String activityId;
    protected String activityName;
    /**
     * Because these are ints, an unset line or column reads as 0 and never as null, so a problem
     * with no XML position shows 0 in both fields.
     */
    protected int lineNumber;
    protected int columnNumber;

    public ValidationType getType() {
        return type;
    }

    public void setType(ValidationType type) {
        this.type = type;
    }

    public String getValidatorSetName() {
        return validatorSetName;
    }

    public void setValidatorSetName(String validatorSetName) {
        this.validatorSetName = validatorSetName;
    }

    public String getProblemId() {
        return problemId;
    }

    public void setProblemId(String problemId) {
        this.problemId = problemId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getScopeDefinitionId() {
        return scopeDefinitionId;
    }

    public void setScopeDefinitionId(String scopeDefinitionId) {
        this.scopeDefinitionId = scopeDefinitionId;
    }

    public String getScopeDefinitionName() {
        return scopeDefinitionName;
    }

    public void setScopeDefinitionName(String scopeDefinitionName) {
        this.scopeDefinitionName = scopeDefinitionName;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }
}
