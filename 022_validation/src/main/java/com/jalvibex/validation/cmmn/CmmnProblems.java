/*
 * Problem-code strings for CMMN case-model validation errors, covering plan item ids, human and
 * case page task assignment, process and case task references, script and mail task settings,
 * timer listener frequency and intent evaluation. The string values, not the constant names, are
 * what the errors carry, so editing a value changes the code that anything matching on these
 * strings sees.
 */
package com.jalvibex.validation.cmmn;

public interface CmmnProblems {

    String PLAN_ITEM_DUPLICATE_ID = "plan-item-empty-id";
    String CASE_ELEMENT_ID_FORMAT_INVALID = "case-element-id-not-valid";
    String CREATE_DOCUMENT_TASK_NO_MIME_TYPE = "create-document-no-mime-type";
    String HUMAN_TASK_NO_ASSIGNMENT_SET = "human-task-no-assignment-set";
    String HUMAN_TASK_INVALID_TASK_REFERENCE = "flowable-human-task-invalid-task-reference";
    String CASE_PAGE_TASK_NO_ASSIGNMENT_SET = "case-page-task-no-assignment-set";
    String PROCESS_TASK_MISSING_PROCESS_REF = "process-task-missing-process-ref";
    String CASE_TASK_MISSING_CASE_REF = "case-task-missing-case-ref";
    String SCRIPT_TASK_NO_SCRIPT = "script-task-no-script-set";
    String MAIL_TASK_NO_RECIPIENT = "mail-task-no-recipient-set";
    String MAIL_TASK_NO_SUBJECT = "mail-task-no-to-subject";
    String MAIL_TASK_NO_BODY = "mail-task-no-to-body";
    String TIMER_EVENT_LISTENER_EXECUTES_MULTIPLE_TIMES_A_DAY = "timer-event-listener-executes-multiple-times-a-day";
    String TRIGGER_INTENT_EVALUATION_SERVICE_TASK_NOT_ORCHESTRATED_CASE =  "trigger-intent-evaluation-not-orchestrated-case";
}
