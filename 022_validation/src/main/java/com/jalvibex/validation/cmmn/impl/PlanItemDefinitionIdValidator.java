/*
 * Reports plan item definitions in a case's plan model that share an id. It remembers the first
 * definition seen for each id in a map and flags every later definition whose id is already a key.
 */
package com.jalvibex.validation.cmmn.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.PlanItemDefinition;
import org.flowable.cmmn.model.Stage;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

public class PlanItemDefinitionIdValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        Stage planModel = caze.getPlanModel();
        if (planModel != null) {
            List<PlanItemDefinition> planItemDefinitions = planModel.getPlanItemDefinitions();
            if (planItemDefinitions != null && planItemDefinitions.size() > 0) {
                Map<String, PlanItemDefinition> idToPlanItemDefinition = new HashMap<>();
                for (PlanItemDefinition planItemDefinition : planItemDefinitions) {
                    String id = planItemDefinition.getId();
                    // Each repeat adds two errors, one for itself and one for the first holder of
                    // the id; with three definitions of id "a", the first is reported twice, once
                    // per repeat. A HashMap accepts a null key, so two null ids also count as
                    // duplicates.
                    if (!idToPlanItemDefinition.containsKey(id)) {
                        idToPlanItemDefinition.put(id, planItemDefinition);
                    } else {

                        validationContext.addError("plan-item-empty-id", caze, planItemDefinition,
                                planItemDefinition, "Plan item has duplicate ID");

                        PlanItemDefinition otherPlanItemDefinition = idToPlanItemDefinition.get(id);

                        validationContext.addError("plan-item-empty-id", caze, otherPlanItemDefinition,
                                otherPlanItemDefinition, "Plan item has duplicate ID");
                    }
                }
            }
        }
    }
}
