/*
 * Holds four catalogues of queryable index fields: case instances, process instances, tasks and a
 * generic work index. Each catalogue maps a field key to a small descriptor holding that key, a
 * default display label and a type tag. Each catalogue is a public static LinkedHashMap created at
 * its declaration and filled by the static block right after it, so all four are complete once the
 * class is initialized and iterate in the order of their put calls. The nested descriptor class is
 * a plain bean, and the maps hold those descriptor objects directly, so every reader shares them.
 * The code here does no lookup or validation; it only builds data for other code to read.
 */
package com.jalvibex.design.rest.service.api.model.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every catalogue is a static member, so callers reach the maps through the class name, and an
 * instance of this class carries no state of its own.
 */
public class StandardDataQueryFields {
    
    /**
     * Case-instance catalogue, keyed by field name. The field is public and non-final and the map
     * is modifiable, so any caller can put, remove or reassign entries, and every other reader
     * sees the change. LinkedHashMap returns entries in put order, which is the order any caller
     * walking the map gets back.
     */
    public static Map<String, StandardDataQueryField> CASE_INSTANCE_INDEX_FIELDS = new LinkedHashMap<>();
    
    static {
        // The key passed to put equals the name given to the descriptor, here and in every other
        // put in this class. Keep them equal when adding a field, since the map key and getName()
        // are two routes to the same name. Across the class the type tags used are only "string",
        // "long", "date" and "integer".
        CASE_INSTANCE_INDEX_FIELDS.put("businessKey", new StandardDataQueryField("businessKey", "Business key", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("businessStatus", new StandardDataQueryField("businessStatus", "Business status", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("businessStatusLabel", new StandardDataQueryField("businessStatusLabel", "Business status Label", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("callbackId", new StandardDataQueryField("callbackId", "Callback id", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("callbackType", new StandardDataQueryField("callbackType", "Callback type", "string"));
        // candidateGroups, like involvedUsers, is present in all four maps and tagged "string" in
        // each, although its name is plural. The tag set used here has no separate list type.
        CASE_INSTANCE_INDEX_FIELDS.put("candidateGroups", new StandardDataQueryField("candidateGroups", "Candidate groups", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("caseDefinitionCategory", new StandardDataQueryField("caseDefinitionCategory", "Case definition category", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("caseDefinitionId", new StandardDataQueryField("caseDefinitionId", "Case definition id", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("caseDefinitionKey", new StandardDataQueryField("caseDefinitionKey", "Case definition key", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("caseDefinitionName", new StandardDataQueryField("caseDefinitionName", "Case definition name", "string"));
        // durationInMillis is the only entry in the case map typed "long", and endTime and
        // startTime are the only ones typed "date". Every other case field is tagged "string".
        CASE_INSTANCE_INDEX_FIELDS.put("durationInMillis", new StandardDataQueryField("durationInMillis", "Duration in millis", "long"));
        CASE_INSTANCE_INDEX_FIELDS.put("endTime", new StandardDataQueryField("endTime", "End time", "date"));
        CASE_INSTANCE_INDEX_FIELDS.put("id", new StandardDataQueryField("id", "ID", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("involvedUsers", new StandardDataQueryField("involvedUsers", "Involved users", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("name", new StandardDataQueryField("name", "Name", "string"));
        // parentId is a separate entry from parentScopeId and the parentScope group below. Among
        // the case keys it is the only parent key without the Scope prefix.
        CASE_INSTANCE_INDEX_FIELDS.put("parentId", new StandardDataQueryField("parentId", "Parent ID", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("parentScopeBusinessKey", new StandardDataQueryField("parentScopeBusinessKey", "Parent scope business key", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("parentScopeBusinessStatus", new StandardDataQueryField("parentScopeBusinessStatus", "Parent scope business status", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("parentScopeId", new StandardDataQueryField("parentScopeId", "Parent scope ID", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("parentScopeName", new StandardDataQueryField("parentScopeName", "Parent scope name", "string"));
        // Put order is close to alphabetical but not strictly so. For example, parentScopeType
        // goes in before the parentScopeDefinition entries, and iteration follows that put order
        // rather than any sort.
        CASE_INSTANCE_INDEX_FIELDS.put("parentScopeType", new StandardDataQueryField("parentScopeType", "Parent scope type", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("parentScopeDefinitionCategory", new StandardDataQueryField("parentScopeDefinitionCategory", "Parent scope definition category", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("parentScopeDefinitionId", new StandardDataQueryField("parentScopeDefinitionId", "Parent scope definition ID", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("parentScopeDefinitionKey", new StandardDataQueryField("parentScopeDefinitionKey", "Parent scope definition key", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("parentScopeDefinitionName", new StandardDataQueryField("parentScopeDefinitionName", "Parent scope definition name", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("rootScopeBusinessKey", new StandardDataQueryField("rootScopeBusinessKey", "Root scope business key", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("rootScopeBusinessStatus", new StandardDataQueryField("rootScopeBusinessStatus", "Root scope business status", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("rootScopeId", new StandardDataQueryField("rootScopeId", "Root scope ID", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("rootScopeName", new StandardDataQueryField("rootScopeName", "Root scope name", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("rootScopeType", new StandardDataQueryField("rootScopeType", "Root scope type", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("rootScopeDefinitionCategory", new StandardDataQueryField("rootScopeDefinitionCategory", "Root scope definition category", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("rootScopeDefinitionId", new StandardDataQueryField("rootScopeDefinitionId", "Root scope definition ID", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("rootScopeDefinitionKey", new StandardDataQueryField("rootScopeDefinitionKey", "Root scope definition key", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("rootScopeDefinitionName", new StandardDataQueryField("rootScopeDefinitionName", "Root scope definition name", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("startTime", new StandardDataQueryField("startTime", "Start time", "date"));
        CASE_INSTANCE_INDEX_FIELDS.put("startUserId", new StandardDataQueryField("startUserId", "Start user ID", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("state", new StandardDataQueryField("state", "State", "string"));
        CASE_INSTANCE_INDEX_FIELDS.put("tenantId", new StandardDataQueryField("tenantId", "Tenant ID", "string"));
    }
    
    /**
     * Process-instance catalogue, built the same way as the case one. It repeats many of that
     * map's keys, such as businessKey and tenantId. Each put here creates its own descriptor, so
     * changing a descriptor through one map leaves the entry with the same key in another map
     * untouched.
     */
    public static Map<String, StandardDataQueryField> PROCESS_INSTANCE_INDEX_FIELDS = new LinkedHashMap<>();
    
    static {
        // activityId comes first only because it is put first. Moving this line moves the field in
        // any listing built by walking the map.
        PROCESS_INSTANCE_INDEX_FIELDS.put("activityId", new StandardDataQueryField("activityId", "Activity id", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("businessKey", new StandardDataQueryField("businessKey", "Business key", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("businessStatus", new StandardDataQueryField("businessStatus", "Business status", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("businessStatusLabel", new StandardDataQueryField("businessStatusLabel", "Business status Label", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("callbackId", new StandardDataQueryField("callbackId", "Callback id", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("callbackType", new StandardDataQueryField("callbackType", "Callback type", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("candidateGroups", new StandardDataQueryField("candidateGroups", "Candidate groups", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("deleteReason", new StandardDataQueryField("deleteReason", "Delete reason", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("deploymentId", new StandardDataQueryField("deploymentId", "Deployment id", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("durationInMillis", new StandardDataQueryField("durationInMillis", "Duration in millis", "long"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("endTime", new StandardDataQueryField("endTime", "End time", "date"));
        // full_text_typeAhead keeps its underscores in both key and name. The key is stored
        // exactly as written, so a get must use the same spelling and case to find it.
        PROCESS_INSTANCE_INDEX_FIELDS.put("full_text_typeAhead", new StandardDataQueryField("full_text_typeAhead", "Full text type ahead", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("id", new StandardDataQueryField("id", "ID", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("involvedUsers", new StandardDataQueryField("involvedUsers", "Involved users", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("name", new StandardDataQueryField("name", "Name", "string"));
        // name and nameKeyword are separate entries with distinct keys. The map does no prefix or
        // fuzzy matching, so get("name") returns only the first.
        PROCESS_INSTANCE_INDEX_FIELDS.put("nameKeyword", new StandardDataQueryField("nameKeyword", "Name keyword", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("parentScopeBusinessKey", new StandardDataQueryField("parentScopeBusinessKey", "Parent scope business key", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("parentScopeBusinessStatus", new StandardDataQueryField("parentScopeBusinessStatus", "Parent scope business status", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("parentScopeId", new StandardDataQueryField("parentScopeId", "Parent scope ID", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("parentScopeName", new StandardDataQueryField("parentScopeName", "Parent scope name", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("parentScopeType", new StandardDataQueryField("parentScopeType", "Parent scope type", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("parentScopeDefinitionCategory", new StandardDataQueryField("parentScopeDefinitionCategory", "Parent scope definition category", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("parentScopeDefinitionId", new StandardDataQueryField("parentScopeDefinitionId", "Parent scope definition ID", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("parentScopeDefinitionKey", new StandardDataQueryField("parentScopeDefinitionKey", "Parent scope definition key", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("parentScopeDefinitionName", new StandardDataQueryField("parentScopeDefinitionName", "Parent scope definition name", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("processDefinitionCategory", new StandardDataQueryField("processDefinitionCategory", "Process definition category", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("processDefinitionId", new StandardDataQueryField("processDefinitionId", "Process definition ID", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("processDefinitionKey", new StandardDataQueryField("processDefinitionKey", "Process definition key", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("processDefinitionName", new StandardDataQueryField("processDefinitionName", "Process definition name", "string"));
        // processDefinitionVersion is the only "integer" field in this map. durationInMillis is
        // "long" and endTime and startTime are "date"; the rest are "string".
        PROCESS_INSTANCE_INDEX_FIELDS.put("processDefinitionVersion", new StandardDataQueryField("processDefinitionVersion", "Process definition version", "integer"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("rootScopeBusinessKey", new StandardDataQueryField("rootScopeBusinessKey", "Root scope business key", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("rootScopeBusinessStatus", new StandardDataQueryField("rootScopeBusinessStatus", "Root scope business status", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("rootScopeId", new StandardDataQueryField("rootScopeId", "Root scope ID", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("rootScopeName", new StandardDataQueryField("rootScopeName", "Root scope name", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("rootScopeType", new StandardDataQueryField("rootScopeType", "Root scope type", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("rootScopeDefinitionCategory", new StandardDataQueryField("rootScopeDefinitionCategory", "Root scope definition category", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("rootScopeDefinitionId", new StandardDataQueryField("rootScopeDefinitionId", "Root scope definition ID", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("rootScopeDefinitionKey", new StandardDataQueryField("rootScopeDefinitionKey", "Root scope definition key", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("rootScopeDefinitionName", new StandardDataQueryField("rootScopeDefinitionName", "Root scope definition name", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("startActivityId", new StandardDataQueryField("startActivityId", "Start activity ID", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("startTime", new StandardDataQueryField("startTime", "Start time", "date"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("startUserId", new StandardDataQueryField("startUserId", "Start user ID", "string"));
        // superProcessInstanceId appears only in this map among the four catalogues.
        PROCESS_INSTANCE_INDEX_FIELDS.put("superProcessInstanceId", new StandardDataQueryField("superProcessInstanceId", "Super process instance ID", "string"));
        PROCESS_INSTANCE_INDEX_FIELDS.put("tenantId", new StandardDataQueryField("tenantId", "Tenant ID", "string"));
    }
    
    /**
     * Task catalogue. Next to the parent and root keys it adds direct scope keys: scopeId,
     * scopeType, subScopeId and the scopeDefinition group. Unlike the case, process and work maps,
     * it has no parentScopeBusinessStatus or rootScopeBusinessStatus entry.
     */
    public static Map<String, StandardDataQueryField> TASK_INDEX_FIELDS = new LinkedHashMap<>();
    
    static {
        // If a key were put a second time, LinkedHashMap would replace the value but keep the
        // key's first position. So a repeated put changes the descriptor without moving it in
        // iteration order or adding a second entry.
        TASK_INDEX_FIELDS.put("assignee", new StandardDataQueryField("assignee", "Assignee", "string"));
        TASK_INDEX_FIELDS.put("candidateGroups", new StandardDataQueryField("candidateGroups", "Candidate groups", "string"));
        TASK_INDEX_FIELDS.put("caseDefinitionCategory", new StandardDataQueryField("caseDefinitionCategory", "Case definition category", "string"));
        TASK_INDEX_FIELDS.put("caseDefinitionId", new StandardDataQueryField("caseDefinitionId", "Case definition ID", "string"));
        TASK_INDEX_FIELDS.put("caseDefinitionKey", new StandardDataQueryField("caseDefinitionKey", "Case definition key", "string"));
        TASK_INDEX_FIELDS.put("caseDefinitionName", new StandardDataQueryField("caseDefinitionName", "Case definition name", "string"));
        TASK_INDEX_FIELDS.put("caseInstanceName", new StandardDataQueryField("caseInstanceName", "Case instance name", "string"));
        TASK_INDEX_FIELDS.put("category", new StandardDataQueryField("category", "Category", "string"));
        // This map has the most "date" entries: claimTime, createTime, dueDate, endTime and
        // startTime.
        TASK_INDEX_FIELDS.put("claimTime", new StandardDataQueryField("claimTime", "Claim time", "date"));
        TASK_INDEX_FIELDS.put("createTime", new StandardDataQueryField("createTime", "Create time", "date"));
        TASK_INDEX_FIELDS.put("delegationStateString", new StandardDataQueryField("delegationStateString", "Delegation state string", "string"));
        TASK_INDEX_FIELDS.put("description", new StandardDataQueryField("description", "Description", "string"));
        TASK_INDEX_FIELDS.put("dueDate", new StandardDataQueryField("dueDate", "Due date", "date"));
        TASK_INDEX_FIELDS.put("durationInMillis", new StandardDataQueryField("durationInMillis", "Duration in millis", "long"));
        TASK_INDEX_FIELDS.put("endTime", new StandardDataQueryField("endTime", "End time", "date"));
        TASK_INDEX_FIELDS.put("executionId", new StandardDataQueryField("executionId", "Execution ID", "string"));
        TASK_INDEX_FIELDS.put("formKey", new StandardDataQueryField("formKey", "Form key", "string"));
        TASK_INDEX_FIELDS.put("id", new StandardDataQueryField("id", "ID", "string"));
        TASK_INDEX_FIELDS.put("involvedUsers", new StandardDataQueryField("involvedUsers", "Involved users", "string"));
        TASK_INDEX_FIELDS.put("name", new StandardDataQueryField("name", "Name", "string"));
        TASK_INDEX_FIELDS.put("owner", new StandardDataQueryField("owner", "Owner", "string"));
        TASK_INDEX_FIELDS.put("parentScopeBusinessKey", new StandardDataQueryField("parentScopeBusinessKey", "Parent scope business key", "string"));
        TASK_INDEX_FIELDS.put("parentScopeId", new StandardDataQueryField("parentScopeId", "Parent scope ID", "string"));
        TASK_INDEX_FIELDS.put("parentScopeName", new StandardDataQueryField("parentScopeName", "Parent scope name", "string"));
        TASK_INDEX_FIELDS.put("parentScopeType", new StandardDataQueryField("parentScopeType", "Parent scope type", "string"));
        TASK_INDEX_FIELDS.put("parentScopeDefinitionCategory", new StandardDataQueryField("parentScopeDefinitionCategory", "Parent scope definition category", "string"));
        TASK_INDEX_FIELDS.put("parentScopeDefinitionId", new StandardDataQueryField("parentScopeDefinitionId", "Parent scope definition ID", "string"));
        TASK_INDEX_FIELDS.put("parentScopeDefinitionKey", new StandardDataQueryField("parentScopeDefinitionKey", "Parent scope definition key", "string"));
        TASK_INDEX_FIELDS.put("parentScopeDefinitionName", new StandardDataQueryField("parentScopeDefinitionName", "Parent scope definition name", "string"));
        // parentTaskId and parentTaskName appear only in the task map.
        TASK_INDEX_FIELDS.put("parentTaskId", new StandardDataQueryField("parentTaskId", "Parent task ID", "string"));
        TASK_INDEX_FIELDS.put("parentTaskName", new StandardDataQueryField("parentTaskName", "Parent task name", "string"));
        // priority is tagged "integer" while durationInMillis is "long". The tag is a plain
        // string, so nothing in this class checks it against the values a field really holds.
        TASK_INDEX_FIELDS.put("priority", new StandardDataQueryField("priority", "Priority", "integer"));
        TASK_INDEX_FIELDS.put("processDefinitionCategory", new StandardDataQueryField("processDefinitionCategory", "Process definition category", "string"));
        TASK_INDEX_FIELDS.put("processDefinitionId", new StandardDataQueryField("processDefinitionId", "Process definition ID", "string"));
        TASK_INDEX_FIELDS.put("processDefinitionKey", new StandardDataQueryField("processDefinitionKey", "Process definition key", "string"));
        TASK_INDEX_FIELDS.put("processDefinitionName", new StandardDataQueryField("processDefinitionName", "Process definition name", "string"));
        TASK_INDEX_FIELDS.put("processInstanceId", new StandardDataQueryField("processInstanceId", "Process instance ID", "string"));
        TASK_INDEX_FIELDS.put("processInstanceName", new StandardDataQueryField("processInstanceName", "Process instance name", "string"));
        TASK_INDEX_FIELDS.put("rootScopeBusinessKey", new StandardDataQueryField("rootScopeBusinessKey", "Root scope business key", "string"));
        TASK_INDEX_FIELDS.put("rootScopeId", new StandardDataQueryField("rootScopeId", "Root scope ID", "string"));
        TASK_INDEX_FIELDS.put("rootScopeName", new StandardDataQueryField("rootScopeName", "Root scope name", "string"));
        TASK_INDEX_FIELDS.put("rootScopeType", new StandardDataQueryField("rootScopeType", "Root scope type", "string"));
        TASK_INDEX_FIELDS.put("rootScopeDefinitionCategory", new StandardDataQueryField("rootScopeDefinitionCategory", "Root scope definition category", "string"));
        TASK_INDEX_FIELDS.put("rootScopeDefinitionId", new StandardDataQueryField("rootScopeDefinitionId", "Root scope definition ID", "string"));
        TASK_INDEX_FIELDS.put("rootScopeDefinitionKey", new StandardDataQueryField("rootScopeDefinitionKey", "Root scope definition key", "string"));
        TASK_INDEX_FIELDS.put("rootScopeDefinitionName", new StandardDataQueryField("rootScopeDefinitionName", "Root scope definition name", "string"));
        // The scopeDefinition group sits between the rootScopeDefinition entries and scopeId. Each
        // of its keys is distinct from the parent and root variants with similar names, so lookups
        // must use the full key.
        TASK_INDEX_FIELDS.put("scopeDefinitionCategory", new StandardDataQueryField("scopeDefinitionCategory", "Scope definition category", "string"));
        TASK_INDEX_FIELDS.put("scopeDefinitionId", new StandardDataQueryField("scopeDefinitionId", "Scope definition ID", "string"));
        TASK_INDEX_FIELDS.put("scopeDefinitionKey", new StandardDataQueryField("scopeDefinitionKey", "Scope definition key", "string"));
        TASK_INDEX_FIELDS.put("scopeDefinitionName", new StandardDataQueryField("scopeDefinitionName", "Scope definition name", "string"));
        TASK_INDEX_FIELDS.put("scopeId", new StandardDataQueryField("scopeId", "Scope ID", "string"));
        TASK_INDEX_FIELDS.put("scopeType", new StandardDataQueryField("scopeType", "Scope type", "string"));
        TASK_INDEX_FIELDS.put("startTime", new StandardDataQueryField("startTime", "Start time", "date"));
        TASK_INDEX_FIELDS.put("subScopeId", new StandardDataQueryField("subScopeId", "Sub scope ID", "string"));
        TASK_INDEX_FIELDS.put("suspensionState", new StandardDataQueryField("suspensionState", "Suspension state", "string"));
        TASK_INDEX_FIELDS.put("taskDefinitionId", new StandardDataQueryField("taskDefinitionId", "Task definition ID", "string"));
        TASK_INDEX_FIELDS.put("taskDefinitionKey", new StandardDataQueryField("taskDefinitionKey", "Task definition key", "string"));
        TASK_INDEX_FIELDS.put("taskModelName", new StandardDataQueryField("taskModelName", "Task model name", "string"));
        TASK_INDEX_FIELDS.put("tenantId", new StandardDataQueryField("tenantId", "Tenant ID", "string"));
    }
    
    /**
     * Work catalogue. It names definitions generically (definitionCategory, definitionId,
     * definitionKey, definitionName, definitionVersion) rather than with a case or process prefix.
     * Unlike the other three maps, it has no durationInMillis entry.
     */
    public static Map<String, StandardDataQueryField> WORK_INDEX_FIELDS = new LinkedHashMap<>();
    
    static {
        WORK_INDEX_FIELDS.put("businessKey", new StandardDataQueryField("businessKey", "Business key", "string"));
        WORK_INDEX_FIELDS.put("businessStatus", new StandardDataQueryField("businessStatus", "Business status", "string"));
        WORK_INDEX_FIELDS.put("businessStatusLabel", new StandardDataQueryField("businessStatusLabel", "Business status Label", "string"));
        WORK_INDEX_FIELDS.put("candidateGroups", new StandardDataQueryField("candidateGroups", "Candidate groups", "string"));
        WORK_INDEX_FIELDS.put("definitionCategory", new StandardDataQueryField("definitionCategory", "Definition category", "string"));
        WORK_INDEX_FIELDS.put("definitionId", new StandardDataQueryField("definitionId", "Definition ID", "string"));
        WORK_INDEX_FIELDS.put("definitionKey", new StandardDataQueryField("definitionKey", "Definition key", "string"));
        WORK_INDEX_FIELDS.put("definitionName", new StandardDataQueryField("definitionName", "Definition name", "string"));
        // definitionVersion is tagged "integer". Apart from it, only endTime and startTime in this
        // map differ from "string", both being "date".
        WORK_INDEX_FIELDS.put("definitionVersion", new StandardDataQueryField("definitionVersion", "Definition version", "integer"));
        WORK_INDEX_FIELDS.put("deploymentId", new StandardDataQueryField("deploymentId", "Deployment ID", "string"));
        WORK_INDEX_FIELDS.put("endTime", new StandardDataQueryField("endTime", "End time", "date"));
        WORK_INDEX_FIELDS.put("id", new StandardDataQueryField("id", "ID", "string"));
        WORK_INDEX_FIELDS.put("involvedUsers", new StandardDataQueryField("involvedUsers", "Involved users", "string"));
        WORK_INDEX_FIELDS.put("name", new StandardDataQueryField("name", "Name", "string"));
        WORK_INDEX_FIELDS.put("parentScopeBusinessKey", new StandardDataQueryField("parentScopeBusinessKey", "Parent scope business key", "string"));
        WORK_INDEX_FIELDS.put("parentScopeBusinessStatus", new StandardDataQueryField("parentScopeBusinessStatus", "Parent scope business status", "string"));
        WORK_INDEX_FIELDS.put("parentScopeId", new StandardDataQueryField("parentScopeId", "Parent scope ID", "string"));
        WORK_INDEX_FIELDS.put("parentScopeName", new StandardDataQueryField("parentScopeName", "Parent scope name", "string"));
        WORK_INDEX_FIELDS.put("parentScopeType", new StandardDataQueryField("parentScopeType", "Parent scope type", "string"));
        WORK_INDEX_FIELDS.put("parentScopeDefinitionCategory", new StandardDataQueryField("parentScopeDefinitionCategory", "Parent scope definition category", "string"));
        WORK_INDEX_FIELDS.put("parentScopeDefinitionId", new StandardDataQueryField("parentScopeDefinitionId", "Parent scope definition ID", "string"));
        WORK_INDEX_FIELDS.put("parentScopeDefinitionKey", new StandardDataQueryField("parentScopeDefinitionKey", "Parent scope definition key", "string"));
        WORK_INDEX_FIELDS.put("parentScopeDefinitionName", new StandardDataQueryField("parentScopeDefinitionName", "Parent scope definition name", "string"));
        WORK_INDEX_FIELDS.put("rootScopeBusinessKey", new StandardDataQueryField("rootScopeBusinessKey", "Root scope business key", "string"));
        WORK_INDEX_FIELDS.put("rootScopeBusinessStatus", new StandardDataQueryField("rootScopeBusinessStatus", "Root scope business status", "string"));
        WORK_INDEX_FIELDS.put("rootScopeId", new StandardDataQueryField("rootScopeId", "Root scope ID", "string"));
        WORK_INDEX_FIELDS.put("rootScopeName", new StandardDataQueryField("rootScopeName", "Root scope name", "string"));
        WORK_INDEX_FIELDS.put("rootScopeType", new StandardDataQueryField("rootScopeType", "Root scope type", "string"));
        WORK_INDEX_FIELDS.put("rootScopeDefinitionCategory", new StandardDataQueryField("rootScopeDefinitionCategory", "Root scope definition category", "string"));
        WORK_INDEX_FIELDS.put("rootScopeDefinitionId", new StandardDataQueryField("rootScopeDefinitionId", "Root scope definition ID", "string"));
        WORK_INDEX_FIELDS.put("rootScopeDefinitionKey", new StandardDataQueryField("rootScopeDefinitionKey", "Root scope definition key", "string"));
        WORK_INDEX_FIELDS.put("rootScopeDefinitionName", new StandardDataQueryField("rootScopeDefinitionName", "Root scope definition name", "string"));
        WORK_INDEX_FIELDS.put("startTime", new StandardDataQueryField("startTime", "Start time", "date"));
        WORK_INDEX_FIELDS.put("startUserId", new StandardDataQueryField("startUserId", "Start user ID", "string"));
        WORK_INDEX_FIELDS.put("state", new StandardDataQueryField("state", "State", "string"));
        // tenantId is the last put in each of the four maps, so it is the last field any iteration
        // over them reaches.
        WORK_INDEX_FIELDS.put("tenantId", new StandardDataQueryField("tenantId", "Tenant ID", "string"));
    }
    
    /**
     * Descriptor for one queryable field: the key it is stored under, a label for display and a
     * free-form type tag. As a static nested class it needs no enclosing instance, which is what
     * lets the static blocks above construct it directly.
     */
    public static class StandardDataQueryField {
        
        /**
         * Matches the map key for every entry built in this class. Setting it later does not
         * re-key the map, so the two can then differ.
         */
        protected String name;
        /**
         * Human-readable text such as "Parent scope definition ID". It plays no part in lookups,
         * which go by the map key.
         */
        protected String defaultLabel;
        /**
         * One of "string", "long", "date" or "integer" in the entries built here. It is stored as
         * given and never parsed or checked in this class.
         */
        protected String type;
        
        /**
         * Leaves name, defaultLabel and type null until the setters run, so code reading a
         * descriptor built this way must allow for null fields.
         */
        public StandardDataQueryField() {

        }
        
        /**
         * Stores the three values as given, with no null or format check. Every put in this class
         * passes the map key as name and one of the four type tags as type.
         */
        public StandardDataQueryField(String name, String defaultLabel, String type) {
            this.name = name;
            this.defaultLabel = defaultLabel;
            this.type = type;
        }
        
        public String getName() {
            return name;
        }
        /**
         * Renaming a descriptor that is already in a map leaves it under its old key, after which
         * the map key and getName() disagree.
         */
        public void setName(String name) {
            this.name = name;
        }
        public String getDefaultLabel() {
            return defaultLabel;
        }
        /**
         * The maps store a reference to this object, so a label set here is seen by every reader
         * of the same map entry.
         */
        public void setDefaultLabel(String defaultLabel) {
            this.defaultLabel = defaultLabel;
        }
        public String getType() {
            return type;
        }
        /**
         * Any string is accepted, so a tag outside the four used in this class goes in unchecked,
         * as does null.
         */
        public void setType(String type) {
            this.type = type;
        }

    }

}
