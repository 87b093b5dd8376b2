/*
 * Contract for a CMMN check run on one service task of a case, reporting problems through the case
 * validation context.
 */
package com.jalvibex.validation.cmmn;

import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.validation.CaseValidationContext;

public interface PlatformServiceTaskValidator {

    /**
     * Delegate expression this validator is tied to, as the implementation returns it.
     */
    String getDelegateExpression();

    void validate(CmmnModel cmmnModel, Case caseModel, ServiceTask serviceTask, CaseValidationContext caseValidationContext);

}
