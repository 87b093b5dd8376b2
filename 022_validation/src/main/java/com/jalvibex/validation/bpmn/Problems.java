/*
 * Defines string codes that name validation problems, grouped by the platform task or BPMN element
 * they concern. Every member is an interface constant, so it is implicitly public, static and
 * final, and as a compile-time constant its value is inlined into classes that reference it.
 * Changing a value therefore takes effect in those classes only once they are recompiled. Many
 * groups pair a missing-setting code with a more-than-one code for the same setting.
 */
package com.jalvibex.validation.bpmn;

/**
 * No methods are declared, so a code is referenced as Problems.NAME without any instance or
 * implementation.
 */
public interface Problems {

    // General problems
    String FLOW_ELEMENT_DUPLICATE_ID = "flowelement-duplicate-id";
    /**
     * The stored code reads baseelement-id-not-valid rather than echoing the constant's name, so
     * search by the string value as well as the name.
     */
    String BASE_ELEMENT_ID_FORMAT_INVALID = "baseelement-id-not-valid";
    /**
     * Sits in the general group although its value names the mail task.
     */
    String MAIL_TASK_NO_SUBJECT_SET = "mail-task-no-subject-set";

    // CONVERT DOCUMENT TO PDF
    String CONVERT_DOCUMENT_TO_PDF_TASK_NO_DOCUMENT_SOURCE_FORMAT = "convert-document-to-pdf-no-document-source-format";
    /**
     * Values in this group all carry the convert-document-to-pdf prefix and pair a none case with
     * a more-than-1 case, first for the source format, then for the content.
     */
    String CONVERT_DOCUMENT_TO_PDF_TASK_MORE_THAN_1_DOCUMENT_SOURCE_FORMAT = "convert-document-to-pdf-more-than-1-document-source-format";
    String CONVERT_DOCUMENT_TO_PDF_TASK_NO_DOCUMENT_CONTENT = "convert-document-to-pdf-no-document-content";
    String CONVERT_DOCUMENT_TO_PDF_TASK_MORE_THAN_1_DOCUMENT_CONTENT = "convert-document-to-pdf-more-than-1-document-content";

    // CREATE DOCUMENT
    String CREATE_DOCUMENT_TASK_NO_MIME_TYPE = "create-document-no-mime-type";
    /**
     * Same none/more-than-1 pairing, for the mime type and then for the document content.
     */
    String CREATE_DOCUMENT_TASK_MORE_THAN_1_MIME_TYPE = "create-document-more-than-1-mime-type";
    String CREATE_DOCUMENT_TASK_NO_DOCUMENT_CONTENT = "create-document-no-document-content";
    String CREATE_DOCUMENT_TASK_MORE_THAN_1_DOCUMENT_CONTENT = "create-document-more-than-1-document-content";

    // DATA OBJECT

    String DATA_OBJECT_SERVICE_TASK_NO_DATA_OBJECT_MAPPING = "data-object-no-mapping";
    String DATA_OBJECT_SERVICE_TASK_MORE_THAN_1_DATA_OBJECT_MAPPING = "data-object-more-than-1-mapping";
    /**
     * Kept distinct from the no-mapping-type code below, so a mapping type that is set but unknown
     * and one that is absent report different strings.
     */
    String DATA_OBJECT_SERVICE_TASK_UNKNOWN_MAPPING_TYPE = "data-object-unknown-mapping-type";
    String DATA_OBJECT_SERVICE_TASK_NO_MAPPING_TYPE = "data-object-no-mapping-type";
    String DATA_OBJECT_SERVICE_TASK_NO_DEFINITION_KEY = "data-object-no-definition-key";
    String DATA_OBJECT_SERVICE_TASK_NO_OPERATION_KEY = "data-object-no-operation-key";
    String DATA_OBJECT_SERVICE_TASK_NO_OUTPUT_VARIABLE_NAME = "data-object-no-output-variable-name";
    String DATA_OBJECT_SERVICE_TASK_INPUT_DATA_OBJECT_VARIABLE_NAME_NOT_ALLOWED = "data-object-input-variable-name-not-allowed";
    String DATA_OBJECT_SERVICE_TASK_MORE_THAN_1_OUTPUT_VARIABLE_NAME = "data-object-more-than-1-output-variable-name";
    /**
     * Holds the same string as DATA_OBJECT_SERVICE_TASK_NO_OUTPUT_VARIABLE_NAME, so comparing a
     * reported code by value matches both constants.
     */
    String DATA_OBJECT_SERVICE_TASK_STORE_OUTPUT_VARIABLE_TRANSIENT_WITHOUT_OUTPUT_VARIABLE_NAME = "data-object-no-output-variable-name";
    String DATA_OBJECT_SERVICE_TASK_DELETE_WITH_OUTPUT_VARIABLE_NAME = "data-object-delete-with-output-variable-name";

    // GENERATE_DOCUMENT
    String GENERATE_DOCUMENT_TASK_NO_TEMPLATE_KEY = "generate-document-no-template-key";
    /**
     * The generate-document group consists of just the template-key pair.
     */
    String GENERATE_DOCUMENT_TASK_MORE_THAN_1_TEMPLATE_KEY = "generate-document-more-than-1-template-key";

    // INIT_VARIABLES
    String INIT_VARIABLES_TASK_NO_VARIABLE_MAPPINGS = "init-variables-no-variable-mappings";
    /**
     * None of the init-variables codes has a more-than-1 counterpart; each names one kind of
     * problem in the variable mappings.
     */
    String INIT_VARIABLES_TASK_NO_TARGET_OR_NAME = "init-variables-no-target-or-name";
    String INIT_VARIABLES_TASK_UNKNOWN_VALUE_TYPE = "init-variables-unknown-value-type";
    String INIT_VARIABLES_TASK_VARIABLE_VALUE_AND_VALUE_EXPRESSION = "init-variables-variable-value-and-value-expression";

    // MERGE_DOCUMENT
    String MERGE_DOCUMENT_TASK_NO_INPUT_DOCUMENTS = "merge-document-no-input-documents";
    /**
     * The merge-document group consists of just the input-documents pair.
     */
    String MERGE_DOCUMENT_TASK_MORE_THAN_1_INPUT_DOCUMENTS = "merge-document-more-than-1-input-documents";

    //Abbyy service task
    String ABBYY_SERVICE_TASK_NO_INPUT_DOCUMENTS = "abbyy-service-task-no-input-documents";

    //Abbyy integration task
    String ABBYY_INTEGRATION_TASK_NO_SKILL_ID = "abbyy-integration-no-id";
    /**
     * Its sibling above stores abbyy-integration-no-id, while this value spells out skill-id.
     */
    String ABBYY_INTEGRATION_TASK_MORE_THAN_1_SKILL_ID = "abbyy-integration-more-than-1-skill-id";

    // SERVICE_REGISTRY
    String SERVICE_REGISTRY_SERVICE_TASK_NO_SERVICE_MAPPING = "service-registry-no-mapping";
    String SERVICE_REGISTRY_SERVICE_TASK_MORE_THAN_1_SERVICE_MAPPING = "service-registry-more-than-1-mapping";

    /**
     * The remaining service-registry codes each flag one absent setting: the service model key,
     * the operation key, an input parameter, or a name inside an input or output parameter.
     */
    String SERVICE_REGISTRY_SERVICE_TASK_NO_SERVICE_MODEL_KEY = "service-registry-no-service-model-key";
    String SERVICE_REGISTRY_SERVICE_TASK_NO_OPERATION_KEY = "service-registry-no-operation-key";
    String SERVICE_REGISTRY_SERVICE_TASK_NO_INPUT_PARAMETER = "service-registry-no-input-parameter";
    String SERVICE_REGISTRY_SERVICE_TASK_NO_NAME_IN_INPUT_PARAMETER = "service-registry-no-name-in-input-parameter";
    String SERVICE_REGISTRY_SERVICE_TASK_NO_NAME_IN_OUTPUT_PARAMETER = "service-registry-no-name-in-output-parameter";

    // AGENT
    String AGENT_SERVICE_TASK_NO_AGENT_MAPPING = "agent-service-no-mapping";
    String AGENT_SERVICE_TASK_MORE_THAN_1_AGENT_MAPPING = "agent-service-more-than-1-mapping";

    /**
     * Mirrors the service-registry codes with an agent-service prefix, except that no code for a
     * missing input parameter exists here.
     */
    String AGENT_SERVICE_TASK_NO_AGENT_MODEL_KEY = "agent-service-no-agent-model-key";
    String AGENT_SERVICE_TASK_NO_OPERATION_KEY = "agent-service-no-operation-key";
    String AGENT_SERVICE_TASK_NO_NAME_IN_INPUT_PARAMETER = "agent-service-no-name-in-input-parameter";
    String AGENT_SERVICE_TASK_NO_NAME_IN_OUTPUT_PARAMETER = "agent-service-no-name-in-output-parameter";

    // HOUSEKEEPING
    String HOUSEKEEPING_TASK_NO_SCOPE_TYPE = "housekeeping-no-scope-type";
    String HOUSEKEEPING_TASK_MORE_THAN_1_SCOPE_TYPE = "housekeeping-more-than-1-scope-type";
    /**
     * Separate from the none and more-than-1 scope-type codes, so a scope type that is present but
     * not supported reports its own string.
     */
    String HOUSEKEEPING_TASK_SCOPE_TYPE_NOT_SUPPORTED = "housekeeping-scope-type-not-supported";                
    String HOUSEKEEPING_TASK_NO_QUERY_CRITERIA = "housekeeping-no-query-criteria";
    /**
     * The two parameter codes keep a query-criteria parameter lacking its name apart from one
     * lacking its value.
     */
    String HOUSEKEEPING_TASK_QUERY_CRITERIA_PARAMETER_MISSING_NAME = "housekeeping-query-criteria-parameter-missing-name";
    String HOUSEKEEPING_TASK_QUERY_CRITERIA_PARAMETER_MISSING_VALUE = "housekeeping-query-criteria-parameter-missing-value";

    // GENERATE SEQUENCE
    String GENERATE_SEQUENCE_TASK_NO_DEFINITION_KEY = "generate-sequence-no-definition-key";
    /**
     * Values here follow the none/more-than-1 pairing, for the definition key and then the
     * variable name.
     */
    String GENERATE_SEQUENCE_TASK_MORE_THAN_1_DEFINITION_KEY = "generate-sequence-more-than-1-definition-key";
    String GENERATE_SEQUENCE_TASK_NO_VARIABLE_NAME = "generate-sequence-no-variable-name";
    String GENERATE_SEQUENCE_TASK_MORE_THAN_1_VARIABLE_NAME = "generate-sequence-more-than-1-variable-name";

    // Error event
    String ERROR_INCOMING_ERROR_PARAMETER_NOT_TRANSIENT = "error-incoming-error-parameter-not-transient";

    // Call Activity
    String CALL_ACTIVITY_NO_CALLED_ELEMENT = "call-activity-no-called-element";

    // TRIGGER INTENT EVALUATION
    String TRIGGER_INTENT_EVALUATION_SERVICE_TASK_NO_CASE_INSTANCE_ID = "trigger-intent-evaluation-no-case-instance-id";
    /**
     * The constant's name says multiple, but its value uses more-than-1, matching the strings of
     * the other groups.
     */
    String TRIGGER_INTENT_EVALUATION_SERVICE_TASK_MULTIPLE_CASE_INSTANCE_IDS = "trigger-intent-evaluation-more-than-1-case-instance-id";

}
