/*
 * Checks that ids in a case's plan model follow an identifier format, and reports each id that
 * does not match as an error through the validation context. executeValidation gathers the
 * elements to check: the plan model stage, its plan item definitions, the model's associations and
 * text annotations, and the criteria reached through sentry ids. It passes each one to
 * checkModelId, which tests the id with isValidId and builds the error. Nothing is checked when
 * the case has no plan model.
 */
package com.jalvibex.validation.cmmn.impl;

import org.flowable.cmmn.model.Association;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.PlanItemDefinition;
import org.flowable.cmmn.model.Sentry;
import org.flowable.cmmn.model.Stage;
import org.flowable.cmmn.model.TextAnnotation;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.ValidationEntry;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

public class ModelIdValidator extends CaseLevelValidator {

    /**
     * The first character must be a letter or an underscore, and the rest word characters or
     * hyphens, so "task-1" and "_a" pass while "1task" and "" fail.
     */
    private static final String MODEL_ID_REGEX = "^[a-zA-Z_][\\w\\d\\-]*$";

    private static final String REASON = "The format of the model id of this element is not valid.";

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        Stage planModel = caze.getPlanModel();
        if (planModel != null) {

            // check stage
            checkModelId(planModel, caze, validationContext);

            // check plan items
            for (PlanItemDefinition planItemDefinition : planModel.getPlanItemDefinitions()) {
                checkModelId(planItemDefinition, caze, validationContext);
            }

            // check associations
            for (Association association : model.getAssociations()) {
                checkModelId(association, caze, validationContext);
            }

            // check annotations
            for (TextAnnotation textAnnotation : model.getTextAnnotations()) {
                checkModelId(textAnnotation, caze, validationContext);
            }

            // check sentry (we hope their id starts with sentry)
            for (Sentry sentry : planModel.getSentries()) {
                // A limit of 2 splits only at the first "sentry", so "sentryCrit1" gives ["",
                // "Crit1"] and "Crit1" is looked up as a criterion id; an id without "sentry"
                // gives one part and is skipped.
                String[] parts = sentry.getId().split("sentry", 2);
                if (parts.length > 1 && model.getCriterion(parts[1]) != null) {
                    checkModelId(model.getCriterion(parts[1]), caze, validationContext);
                }
            }
        }
    }

    protected void checkModelId(CmmnElement element, Case caze, CaseValidationContext validationContext) {
        if (!isValidId(element.getId())) {
            // Case elements go through addError, which takes the element itself; other elements,
            // such as associations and annotations, get a hand-built entry carrying the XML
            // position and item id.
            if (element instanceof CaseElement caseElement) {

                validationContext.addError("case-element-id-not-valid",
                    caze, caseElement, caseElement, REASON);

            } else {
                ValidationEntry entry = new ValidationEntry();
                entry.setLevel(ValidationEntry.Level.Error);

                if (caze != null) {
                    entry.setCaseDefinitionId(caze.getId());
                    entry.setCaseDefinitionName(caze.getName());
                }

                entry.setXmlLineNumber(element.getXmlRowNumber());
                entry.setXmlColumnNumber(element.getXmlColumnNumber());

                entry.setProblem("case-element-id-not-valid");
                entry.setDefaultDescription(REASON);

                entry.setItemId(element.getId());
                validationContext.addEntry(entry);
            }
        }
    }

    protected boolean isValidId(String id) {
        return id != null && id.matches(MODEL_ID_REGEX);
    }
}
