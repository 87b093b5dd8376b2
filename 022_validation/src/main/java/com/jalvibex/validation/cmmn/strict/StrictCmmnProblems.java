package com.jalvibex.validation.cmmn.strict;

/**
 * Problem keys that can be reported by the strict CMMN validators.
 */
public interface StrictCmmnProblems {
    
    /**
     * Passed to addError as the reported problem key.
     */
    String PLAN_ITEM_DEFINITION_NOT_SUPPORTED = "plan-item-definition-not-supported";
    String LIFECYCLE_LISTENER_NOT_ALLOWED = "lifecycle-listener-not-allowed";

}
