/*
 * Builds the two named Flowable CMMN validator sets for the strict platform profile, each holding
 * a single validator: one rejecting Java class listeners and service tasks, the other rejecting
 * script tasks.
 */
package com.jalvibex.validation.cmmn.strict;

import org.flowable.cmmn.validation.validator.ValidatorSet;

public class FlowablePlatformCmmnStrictValidatorSetFactory {

    public ValidatorSet createFlowablePlatformStrictValidatorSet() {
        ValidatorSet validatorSet = new ValidatorSet("flowable-strict-cmmn-platform");
        validatorSet.addValidator(new NotAllowedPlanItemDefinitionValidator());
        return validatorSet;
    }

    /**
     * Unlike the strict set's method, this one is static, so callers can get the
     * scripting-disabled set without creating a factory instance.
     */
    public static ValidatorSet createFlowablePlatformScriptingDisabledValidatorSet() {
        ValidatorSet validatorSet = new ValidatorSet("flowable-strict-cmmn-platform-scripting-disabled");
        validatorSet.addValidator(new ScriptingDisabledValidator());
        return validatorSet;
    }
}
