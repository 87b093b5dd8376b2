/*
 * Problem codes carried by the validation errors that the strict BPMN validators raise.
 */
package com.jalvibex.validation.bpmn.strict;

public interface StrictProblems {

    String FLOW_ELEMENT_NOT_SUPPORTED = "flow-element-not-supported";
    String EXECUTION_LISTENER_NOT_ALLOWED = "execution-listener-not-allowed";
    String TASK_LISTENER_NOT_ALLOWED = "task-listener-not-allowed";
}
