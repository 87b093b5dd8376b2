/*
 * Converts between a Flowable UserTask and the flat JSON property node of the "FormTask" stencil,
 * in both directions. The static fillTypes helpers register the converter: the stencil ids
 * "UserTask" and "FormTask" map to it, and so does the UserTask class. convertElementToJson reads
 * task fields and flowable extension elements into JSON properties. convertJsonToElement builds a
 * fresh UserTask from those properties, and stores many of them back as extension elements. The
 * "static-form-key" and "static-security-policy-key" markers written on the JSON-to-task side are
 * what the task-to-JSON side later checks to decide between a plain key object and a model lookup
 * through the context.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.editor.language.json.converter.util.BpmnFormUtil;
import com.jalvibex.editor.language.json.converter.util.BpmnModelUtil;
import com.jalvibex.editor.language.json.converter.util.CollectionUtils;
import com.jalvibex.editor.language.json.converter.util.ConditionBuilderJsonUtil;
import com.jalvibex.editor.language.json.model.FormInfo;
import com.jalvibex.editor.language.json.model.ModelReferenceInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.expression.ExpressionUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.UserTask;

/**
 * Overrides the stencil id, both conversion hooks and the handled-property check of
 * BaseBpmnJsonConverter; the protected helpers further down are shared by the two directions.
 */
public class UserTaskJsonConverter extends BaseBpmnJsonConverter {
    
    /**
     * Property names this converter reports as handled, including the "-run" twin of each
     * runtime-capable property; isHandledDesignProperty unions this set with the base class
     * answer, and the set is filled once in the static block below.
     */
    protected static final Set<String> USER_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();
    
    static {
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("owner");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("owner-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("assignee");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("assignee-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("securitypolicymodel");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("securitypolicymodel-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("candidateusers");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("candidateusers-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("candidategroups");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("candidategroups-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("participantusers");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("participantusers-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("participantgroups");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("participantgroups-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("watcherusers");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("watcherusers-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("watchergroups");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("watchergroups-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("customfolderpath");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("priority");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("taskidvariablename");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("taskcompletervariablename");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("formfieldvalidation");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("formreference");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("formkey");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("formtaskentry");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("form_entry");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("form_entry-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("skipexpression");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("formproperties");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("sla_entry");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("disallowedassigneeuserids");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("disallowedassigneegroupids");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("disallowedassigneecompleterfromothertasks");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("customcaseviewheadersize");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("customcaseviewheadersize-run");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("exposetoobjectitems");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("exposeasmessageitems");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("duedate");
        USER_TASK_KNOWN_DESIGN_PROPERTIES.add("categorydefinition");
    }
    
    /**
     * Registers the converter for both directions at once by delegating to the two narrower
     * helpers, so callers that need only one map can use those directly.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap, Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    /**
     * Both stencil ids resolve to this class, while getStencilId always returns "FormTask", so
     * JSON read with either id is written back with "FormTask".
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("UserTask", UserTaskJsonConverter.class);
        convertersToBpmnMap.put("FormTask", UserTaskJsonConverter.class);
    }
    
    /**
     * Reverse lookup keyed by the Flowable model class, used when the task model is turned into
     * JSON.
     */
    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(UserTask.class, UserTaskJsonConverter.class);
    }

    /**
     * The result does not depend on the element passed in.
     */
    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "FormTask";
    }
    
    /**
     * Fills propertiesNode from the task. Each block reads one field or extension element and
     * writes one or more properties; absent or empty values are mostly left out rather than
     * written as empty strings.
     */
    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        UserTask userTask = (UserTask) baseElement;
        // Both values are read before the comparison because the static shortcut applies only when
        // the two extension elements hold the same key.
        String securityPolicyModelValue = getExtensionElementValue("security-policy-model", userTask);
        String staticSecurityPolicyKeyValue = getExtensionElementValue("static-security-policy-key", userTask);
        if (StringUtils.isNotEmpty(staticSecurityPolicyKeyValue) && staticSecurityPolicyKeyValue.equals(securityPolicyModelValue)) {
            ObjectNode modelRefNode = propertiesNode.putObject("securitypolicy");
            modelRefNode.put("key", staticSecurityPolicyKeyValue);
            propertiesNode.put("securitypolicy-run", staticSecurityPolicyKeyValue);
        
        } else {
            BpmnModelUtil.addModelInformationToJson(userTask, securityPolicyModelValue, ModelType.security, propertiesNode, "securitypolicy", context);
        }
        
        // The SLA reference has no static shortcut, so it always goes through the model lookup.
        String slaModelValue = getExtensionElementValue("sla-definition-key", userTask);
        BpmnModelUtil.addModelInformationToJson(userTask, slaModelValue, ModelType.sla, propertiesNode, "sla_entry", context);
        
        // When an owner is set, checkRuntimeValueAndAddAttribute writes it to exactly one of
        // "owner" or "owner-run". When it is absent, both keys are set to JSON null, so the output
        // always carries the pair.
        if (StringUtils.isNotEmpty(userTask.getOwner())) {
            checkRuntimeValueAndAddAttribute("owner", userTask.getOwner(), propertiesNode);
            
        } else {
            propertiesNode.putNull("owner");
            propertiesNode.putNull("owner-run");
        }
        
        // Same rule as for the owner: one key for a set assignee, explicit nulls on both keys
        // otherwise.
        if (StringUtils.isNotEmpty(userTask.getAssignee())) {
            checkRuntimeValueAndAddAttribute("assignee", userTask.getAssignee(), propertiesNode);
            
        } else {
            propertiesNode.putNull("assignee");
            propertiesNode.putNull("assignee-run");
        }
        
        // Candidate lists are comma-joined here; fillCandidateUsers and fillCandidateGroups split
        // them on commas on the way back.
        addValuesToListProperty(userTask.getCandidateUsers(), "candidateusers", propertiesNode);
        addValuesToListProperty(userTask.getCandidateGroups(), "candidategroups", propertiesNode);
        
        // Each extension name is read as a list of elements whose texts are comma-joined into a
        // single property; names with no elements produce no property.
        addExtensionValuesToListProperty(userTask, "participant-users", "participantusers", propertiesNode);
        addExtensionValuesToListProperty(userTask, "participant-groups", "participantgroups", propertiesNode);
        addExtensionValuesToListProperty(userTask, "watcher-users", "watcherusers", propertiesNode);
        addExtensionValuesToListProperty(userTask, "watcher-groups", "watchergroups", propertiesNode);
        addExtensionValuesToListProperty(userTask, "disallowed-assignee-user-ids", "disallowedassigneeuserids", propertiesNode);
        addExtensionValuesToListProperty(userTask, "disallowed-assignee-group-ids", "disallowedassigneegroupids", propertiesNode);
        addExtensionValuesToListProperty(userTask, "disallowed-assignee-completer-from-other-tasks", "disallowedassigneecompleterfromothertasks", propertiesNode);
        // The folder path is written only when non-empty.
        String customFolderPathValue = getExtensionElementValue("custom-folder-path", userTask);
        if (StringUtils.isNotEmpty(customFolderPathValue)) {
            setPropertyValue("customfolderpath", customFolderPathValue, propertiesNode);
        }
        
        // The candidates type is written only when present; convertJsonToElement reads it back as
        // a plain string under "candidatestype".
        String candidatesTypeValue = getExtensionElementValue("task-candidates-type", userTask);
        if (StringUtils.isNotEmpty(candidatesTypeValue)) {
            setPropertyValue("candidatestype", candidatesTypeValue, propertiesNode);
        }
        
        // A null priority leaves the property out rather than writing a null.
        if (userTask.getPriority() != null) {
            setPropertyValue("priority", userTask.getPriority(), propertiesNode);
        }
        
        // Jackson's ObjectNode.put stores a JSON null when given a null String, so
        // "taskidvariablename" is always present. The completer name is added only when it is set.
        propertiesNode.put("taskidvariablename", userTask.getTaskIdVariableName());
        if (userTask.getTaskCompleterVariableName() != null) {
            propertiesNode.put("taskcompletervariablename", userTask.getTaskCompleterVariableName());
        }
        
        // Always written as a JSON boolean. The reverse side defaults it to true when the property
        // is missing.
        propertiesNode.put("samedeployment", userTask.isSameDeployment());
        
        // Form field validation may hold a boolean-like string or some other text. Values that
        // isBooleanType accepts are written through setBooleanPropertyValue, and any other value
        // is kept as a string.
        if (StringUtils.isNotEmpty(userTask.getValidateFormFields())) {

            if (isBooleanType(userTask.getValidateFormFields())) {
                setBooleanPropertyValue("formfieldvalidation", userTask.getValidateFormFields(), propertiesNode);
            } else {
                setPropertyValue("formfieldvalidation", userTask.getValidateFormFields(), propertiesNode);
            }
        }
        
        String headerConfig = getExtensionElementValue("header-config", userTask);
        if (StringUtils.isNotEmpty(headerConfig)) {
            // Only the four fixed sizes go to the design property. Any other non-empty value, for
            // example "lg", goes to "customcaseviewheadersize-run".
            if ("noheader" .equals(headerConfig) || "sm" .equals(headerConfig) || "md" .equals(headerConfig) || "xlg" .equals(headerConfig)) {
                propertiesNode.put("customcaseviewheadersize", headerConfig);
                
            } else {
                propertiesNode.put("customcaseviewheadersize-run", headerConfig);
            }
        }
        
        // Only the first element-rendering element is read; any further ones are ignored.
        List<ExtensionElement> renderingElements = userTask.getExtensionElements().get("element-rendering");
        if (renderingElements != null && !renderingElements.isEmpty()) {
            ExtensionElement renderingElement = renderingElements.get(0);
            
            String labelValue = renderingElement.getAttributeValue(null, "label");
            // Translations are read only when a label exists, so a translation without a base
            // label is dropped.
            if (StringUtils.isNotEmpty(labelValue)) {
                propertiesNode.put("elementlabel", labelValue);
     
                List<ExtensionElement> translationElements = renderingElement.getChildElements().get("translation");
                if (CollectionUtils.isNotEmpty(translationElements)) {
                    // Only translations whose key is "label" are used, compared ignoring case.
                    // Each one becomes "elementlabel_" plus its locale, the same key pattern that
                    // convertJsonToElement reads for each secondary language.
                    for (ExtensionElement translationElement : translationElements) {
                        String key = translationElement.getAttributeValue(null, "key");
                        if ("label" .equalsIgnoreCase(key)) {
                            String locale = translationElement.getAttributeValue(null, "locale");
                            propertiesNode.put("elementlabel_" + locale, translationElement.getElementText());
                        }
                    }
                }
            }
            
            String iconValue = renderingElement.getAttributeValue(null, "icon");
            if (StringUtils.isNotEmpty(iconValue)) {
                propertiesNode.put("elementicon", iconValue);
            }
            
            String indexValue = renderingElement.getAttributeValue(null, "index");
            if (StringUtils.isNotEmpty(indexValue)) {
                propertiesNode.put("elementindex", indexValue);
            }
            
            String exposeToCaseViewValue = renderingElement.getAttributeValue(null, "exposeToCaseView");
            // Only the exact string "true" sets the flag; any other value leaves
            // "exposetocaseview" unwritten rather than writing false.
            if ("true" .equals(exposeToCaseViewValue)) {
                propertiesNode.put("exposetocaseview", true);
            }
        }
        
        // Only the first state-rendering element is read, and both of its attributes are passed to
        // setPropertyValue as read.
        List<ExtensionElement> stateElements = userTask.getExtensionElements().get("state-rendering");
        if (stateElements != null && !stateElements.isEmpty()) {
            ExtensionElement stateElement = stateElements.get(0);
            String stateActive = stateElement.getAttributeValue(null, "active");
            String stateCompleted = stateElement.getAttributeValue(null, "completed");
            setPropertyValue("activestaterendering", stateActive, propertiesNode);
            setPropertyValue("completedstaterendering", stateCompleted, propertiesNode);
        }
        
        // A condition element whose targetAttribute is "skipExpression" is turned into
        // condition-builder JSON under "skipexpression". The flag then stops the plain skip
        // expression from being written afterwards, so the builder form takes precedence over the
        // raw expression.
        boolean skipExtensionFound = false;
        List<ExtensionElement> conditionGroupElements = userTask.getExtensionElements().get("condition");
        if (conditionGroupElements != null && conditionGroupElements.size() > 0) {
            for (ExtensionElement conditionGroupElement : conditionGroupElements) {
                String targetAttribute = conditionGroupElement.getAttributeValue(null, "targetAttribute");
                if ("skipExpression".equals(targetAttribute)) {
                    skipExtensionFound = true;
                    ConditionBuilderJsonUtil.buildConditionBuilderJson(conditionGroupElement, "skipexpression", propertiesNode);
                }
            }
        }
        if (!skipExtensionFound) {
        	setPropertyValue("skipexpression", userTask.getSkipExpression(), propertiesNode);
        }
        
        // This uses the same static-marker rule as the security policy, but compares against the
        // task's form key. Otherwise the form is resolved through the context, and
        // "formkeydefinition" is copied from the extension elements.
        String staticFormKeyValue = getExtensionElementValue("static-form-key", userTask);
        if (StringUtils.isNotEmpty(staticFormKeyValue) && staticFormKeyValue.equals(userTask.getFormKey())) {
            ObjectNode formRefNode = propertiesNode.putObject("form_entry");
            formRefNode.put("key", staticFormKeyValue);
            propertiesNode.put("form_entry-run", staticFormKeyValue);
        
        } else {
            BpmnFormUtil.addFormInformationToJson(userTask, userTask.getFormKey(), propertiesNode, "form_entry", context);
            BpmnFormUtil.copyFormKeyFieldFromExtensionElements(userTask, propertiesNode, "formkeydefinition");
        }
            
        // setPropertyValue is called even when the due date or category is null; what it does with
        // null is decided there.
        setPropertyValue("duedate", userTask.getDueDate(), propertiesNode);
        setPropertyValue("categorydefinition", userTask.getCategory(), propertiesNode);
        
        // objectMapper is the inherited mapper that these helpers use to build array nodes.
        BpmnConverterUtil.addFormProperties(userTask.getFormProperties(), propertiesNode, objectMapper);
        
        BpmnConverterUtil.addExposeToObjectItems(userTask.getExtensionElements().get("exposeToObject"), propertiesNode, objectMapper);
        BpmnConverterUtil.addExposeAsMessageItems(userTask.getExtensionElements().get("exposeAsMessage"), propertiesNode, objectMapper);
        
        // Allowed and blocked input items are passed in turn under the same property name and type
        // key. How the two calls combine in "taskinputmappings" is decided by
        // addFormInOutMappingItems.
        BpmnConverterUtil.addFormInOutMappingItems("taskinputmappings", "taskinputmappingtype",
                        userTask.getExtensionElements().get("allowed-input-item"), propertiesNode, objectMapper);
        
        BpmnConverterUtil.addFormInOutMappingItems("taskinputmappings", "taskinputmappingtype",
                        userTask.getExtensionElements().get("blocked-input-item"), propertiesNode, objectMapper);
        
        // Output mappings follow the same pattern as input mappings, under "taskoutputmappings".
        BpmnConverterUtil.addFormInOutMappingItems("taskoutputmappings", "taskoutputmappingtype",
                        userTask.getExtensionElements().get("allowed-output-item"), propertiesNode, objectMapper);
        
        BpmnConverterUtil.addFormInOutMappingItems("taskoutputmappings", "taskoutputmappingtype",
                        userTask.getExtensionElements().get("blocked-output-item"), propertiesNode, objectMapper);
    }
    
    /**
     * Builds a new UserTask from elementNode. Shape, resource-id and model maps are accepted but
     * not used here. context may be null; it is checked before secondary languages are read.
     */
    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {
        UserTask task = new UserTask();

        // An absent or empty priority leaves the task priority unset.
        String priority = CommonJsonUtil.getPropertyValueAsString("priority", elementNode);
        if (StringUtils.isNotEmpty(priority)) {
            task.setPriority(priority);
        }
        
        // BpmnFormUtil.getFormInfo resolves the form from "form_entry" or "formtaskentry" and
        // reports whether it was a reference object, a static value and whether it had a form id.
        FormInfo formInfo = BpmnFormUtil.getFormInfo(elementNode, context, "form_entry", "formtaskentry");
        if (StringUtils.isNotEmpty(formInfo.getFormKey())) {
            task.setFormKey(formInfo.getFormKey());
            
            if (formInfo.isFormReferenceObject() && StringUtils.isEmpty(formInfo.getFormId())) {
                addExtensionElement("static-form-key", formInfo.getFormKey(), task);
            
            } else if (formInfo.isStaticValue() && !formInfo.isFormReferenceObject()) {
                addExtensionElement("static-form-key", formInfo.getFormKey(), task);
            }
            
            else if (!formInfo.isFormReferenceObject()) {
            	String taskFormId = CommonJsonUtil.getPropertyValueAsString("form_entry", elementNode);
            	if (formInfo.getFormKey().equals(taskFormId)) {
            		addExtensionElement("static-form-key", formInfo.getFormKey(), task);
            	}
            }
            
        } else {
            // Without a form_entry key, the "formkeydefinition" text is used as the form key and
            // marked static. On export it therefore returns as a form_entry key object, not as
            // formkeydefinition.
            String taskFormKey = CommonJsonUtil.getPropertyValueAsString("formkeydefinition", elementNode);
            if (StringUtils.isNotEmpty(taskFormKey)) {
                task.setFormKey(taskFormKey);
                addExtensionElement("static-form-key", taskFormKey, task);
            }
        }
        
        // The third argument makes a missing property count as true.
        task.setSameDeployment(CommonJsonUtil.getPropertyValueAsBoolean("samedeployment", elementNode, true));

        String formFieldValidation = CommonJsonUtil.getPropertyValueAsString("formfieldvalidation", elementNode);
        if (StringUtils.isNotEmpty(formFieldValidation)) {
            task.setValidateFormFields(formFieldValidation);
        }
        
        String dueDate = CommonJsonUtil.getPropertyValueAsString("duedate", elementNode);
        if (StringUtils.isNotEmpty(dueDate)) {
            task.setDueDate(dueDate);
        }
        
        ModelReferenceInfo securityPolicyInfo = BpmnModelUtil.getModelReferenceInfo(elementNode, context, "securitypolicy", "securitypolicymodel");
        if (StringUtils.isNotEmpty(securityPolicyInfo.getModelKey())) {
            addExtensionElement("security-policy-model", securityPolicyInfo.getModelKey(), task);
            if (securityPolicyInfo.isModelReferenceObject() && StringUtils.isEmpty(securityPolicyInfo.getModelId())) {
                addExtensionElement("static-security-policy-key", securityPolicyInfo.getModelKey(), task);
            
            } else if (securityPolicyInfo.isStaticValue() && !securityPolicyInfo.isModelReferenceObject()) {
            	addExtensionElement("static-security-policy-key", securityPolicyInfo.getModelKey(), task);
            }
        }
        
        ModelReferenceInfo slaModelInfo = BpmnModelUtil.getModelReferenceInfo(elementNode, context, "sla_entry", "slamodel");
        if (StringUtils.isNotEmpty(slaModelInfo.getModelKey())) {
            addExtensionElement("sla-definition-key", slaModelInfo.getModelKey(), task);
        }
        
        // These setters receive whatever getRuntimeOrDefaultPropertyValue returns for the design
        // key and its "-run" twin, including an absent value.
        task.setOwner(getRuntimeOrDefaultPropertyValue("owner", elementNode));
        
        task.setAssignee(getRuntimeOrDefaultPropertyValue("assignee", elementNode));
        
        task.setTaskIdVariableName(getRuntimeOrDefaultPropertyValue("taskidvariablename", elementNode));
        task.setTaskCompleterVariableName(getRuntimeOrDefaultPropertyValue("taskcompletervariablename", elementNode));
        
        // The comma-joined string from export is split back into a list only when it is non-empty.
        String candidateUsersValue = getRuntimeOrDefaultPropertyValue("candidateusers", elementNode);
        if (StringUtils.isNotEmpty(candidateUsersValue)) {
            fillCandidateUsers(candidateUsersValue, task);
        }
        
        String candidateGroupsValue = getRuntimeOrDefaultPropertyValue("candidategroups", elementNode);
        if (StringUtils.isNotEmpty(candidateGroupsValue)) {
            fillCandidateGroups(candidateGroupsValue, task);
        }
        
        // Each of these values is passed to addExtensionElement as one string, whether it came
        // from the design or the runtime key. On export, addExtensionValuesToListProperty joins
        // element texts with commas.
        String participantUsersValue = getRuntimeOrDefaultPropertyValue("participantusers", elementNode);
        addExtensionElement("participant-users", participantUsersValue, task);
        
        String participantGroupsValue = getRuntimeOrDefaultPropertyValue("participantgroups", elementNode);
        addExtensionElement("participant-groups", participantGroupsValue, task);
        
        String watcherUsersValue = getRuntimeOrDefaultPropertyValue("watcherusers", elementNode);
        addExtensionElement("watcher-users", watcherUsersValue, task);
        
        String watcherGroupsValue = getRuntimeOrDefaultPropertyValue("watchergroups", elementNode);
        addExtensionElement("watcher-groups", watcherGroupsValue, task);
        
        String disallowedAssigneeUserIdsValue = getRuntimeOrDefaultPropertyValue("disallowedassigneeuserids", elementNode);
        addExtensionElement("disallowed-assignee-user-ids", disallowedAssigneeUserIdsValue, task);
        
        String disallowedAssigneeGroupIdsValue = getRuntimeOrDefaultPropertyValue("disallowedassigneegroupids", elementNode);
        addExtensionElement("disallowed-assignee-group-ids", disallowedAssigneeGroupIdsValue, task);
        
        String disallowedAssigneeOtherTasksValue = getRuntimeOrDefaultPropertyValue("disallowedassigneecompleterfromothertasks", elementNode);
        addExtensionElement("disallowed-assignee-completer-from-other-tasks", disallowedAssigneeOtherTasksValue, task);
        
        // Folder path and candidates type are read as plain strings, without the runtime lookup
        // used for the user and group lists above.
        String customFolderPathValue = CommonJsonUtil.getPropertyValueAsString("customfolderpath", elementNode);
        addExtensionElement("custom-folder-path", customFolderPathValue, task);
        
        String candidatesTypeValue = CommonJsonUtil.getPropertyValueAsString("candidatestype", elementNode);
        addExtensionElement("task-candidates-type", candidatesTypeValue, task);
        
        String categoryValue = CommonJsonUtil.getPropertyValueAsString("categorydefinition", elementNode);
        if (StringUtils.isNotEmpty(categoryValue)) {
            task.setCategory(categoryValue);
        }
        
        // The raw property node is handed over so that condition-builder JSON can be handled, with
        // the task itself and the "skipExpression" target attribute as arguments. Only a non-empty
        // returned expression is set on the task.
        JsonNode skipNode = CommonJsonUtil.getProperty("skipexpression", elementNode);
        String skipExpression = ConditionBuilderJsonUtil.handleConditionBuilderProperty(skipNode, "skipExpression", task);
        if (StringUtils.isNotEmpty(skipExpression)) {
            task.setSkipExpression(skipExpression);
        }
        
        // Form properties, exposure items and input/output mappings are rebuilt by shared helpers
        // that write directly into the task.
        BpmnConverterUtil.convertJsonToFormProperties(elementNode, task);
        BpmnConverterUtil.convertJsonToExposeToObjectElements(elementNode, task);
        BpmnConverterUtil.convertJsonToExposeAsMessageElements(elementNode, task);
        BpmnConverterUtil.convertJsonToInputMappings("taskinputmappings", "taskinputmappingtype", elementNode, task);
        BpmnConverterUtil.convertJsonToFormOutputMappings("taskoutputmappings", "taskoutputmappingtype", elementNode, task);
        
        // The header size is read through the runtime-aware lookup and stored as "header-config",
        // which convertElementToJson splits again into the fixed-size or "-run" key.
        String headerConfig = getRuntimeOrDefaultPropertyValue("customcaseviewheadersize", elementNode);
        addExtensionElement("header-config", headerConfig, task);
        
        boolean exposeToCaseView = CommonJsonUtil.getPropertyValueAsBoolean("exposetocaseview", elementNode);
        String elementLabel = getPropertyValueString("elementlabel", elementNode);
        String elementIcon = getPropertyValueString("elementicon", elementNode);
        String elementIndex = getPropertyValueString("elementindex", elementNode);
        
        // The rendering element is created when any one of the four values is present, and it then
        // always carries exposeToCaseView as "true" or "false". For example, an icon alone yields
        // exposeToCaseView="false" plus icon.
        if (exposeToCaseView || StringUtils.isNotEmpty(elementLabel) || StringUtils.isNotEmpty(elementIcon) || StringUtils.isNotEmpty(elementIndex)) {
            ExtensionElement renderingElement = BpmnJsonConverterUtil.createFlowableExtensionElement("element-rendering");
            renderingElement.addAttribute(BpmnConverterUtil.createExtensionAttribute("exposeToCaseView", String.valueOf(exposeToCaseView)));
            if (StringUtils.isNotEmpty(elementLabel)) {
                renderingElement.addAttribute(BpmnConverterUtil.createExtensionAttribute("label", elementLabel));
                
                // A translation child is added for each secondary language that has a non-empty
                // "elementlabel_" value, and only when a label is present and a context is
                // available.
                if (context != null) {
                    for (String languageCode : context.getSecondaryLanguageCodes()) {
                        String elementLabelLocale = getPropertyValueString("elementlabel_" + languageCode, elementNode);
                        if (StringUtils.isNotEmpty(elementLabelLocale)) {
                            ExtensionElement translationElement = BpmnJsonConverterUtil.createFlowableExtensionElement("translation");
                            translationElement.setElementText(elementLabelLocale);
                            translationElement.addAttribute(BpmnConverterUtil.createExtensionAttribute("key", "label"));
                            translationElement.addAttribute(BpmnConverterUtil.createExtensionAttribute("locale", languageCode));
                            
                            renderingElement.addChildElement(translationElement);
                        }
                    }
                }
            }
            if (StringUtils.isNotEmpty(elementIcon)) {
                renderingElement.addAttribute(BpmnConverterUtil.createExtensionAttribute("icon", elementIcon));
            }
            if (StringUtils.isNotEmpty(elementIndex)) {
                renderingElement.addAttribute(BpmnConverterUtil.createExtensionAttribute("index", elementIndex));
            }
            
            task.addExtensionElement(renderingElement);
        }
        
        // State rendering is written only for elements exposed to the case view. Blank values fall
        // back to "fullAccess" for active and "hidden" for completed. So exposetocaseview true
        // with nothing else yields active="fullAccess" and completed="hidden".
        if (exposeToCaseView) {
            String stateActive = StringUtils.defaultIfBlank(getPropertyValueString("activestaterendering", elementNode), "fullAccess");
            String stateCompleted = StringUtils.defaultIfBlank(getPropertyValueString("completedstaterendering", elementNode), "hidden");
            if (StringUtils.isNotEmpty(stateActive) || StringUtils.isNotEmpty(stateCompleted)) {
                ExtensionElement stateElement = BpmnJsonConverterUtil.createFlowableExtensionElement("state-rendering");
                if (StringUtils.isNotEmpty(stateActive)) {
                    stateElement.addAttribute(BpmnConverterUtil.createExtensionAttribute("active", stateActive));
                }
                if (StringUtils.isNotEmpty(stateCompleted)) {
                    stateElement.addAttribute(BpmnConverterUtil.createExtensionAttribute("completed", stateCompleted));
                }
                
                task.addExtensionElement(stateElement);
            }
        }
        
        return task;
    }
    
    /**
     * String.split drops trailing empty strings and does not trim, so "a, b" gives "a" and " b",
     * and "a," gives just "a". The size check matters because "," splits to an empty array, which
     * leaves the candidates unset. Arrays.asList returns a fixed-size list backed by that array.
     */
    protected void fillCandidateUsers(String strCandidateUsers, UserTask task) {
        List<String> candidateUsers = Arrays.asList(strCandidateUsers.split(","));
        if (candidateUsers.size() > 0) {
            task.setCandidateUsers(candidateUsers);
        }
    }
    
    /**
     * Uses the same splitting rules as fillCandidateUsers, applied to candidate groups.
     */
    protected void fillCandidateGroups(String strCandidateGroup, UserTask task) {
        List<String> candidateGroups = Arrays.asList(strCandidateGroup.split(","));
        if (candidateGroups.size() > 0) {
            task.setCandidateGroups(candidateGroups);
        }
    }
    
    /**
     * A null or empty list writes nothing. A single value is passed as it is, and several values
     * are comma-joined; either way, checkRuntimeValueAndAddAttribute chooses between the plain key
     * and the "-run" key.
     */
    protected void addValuesToListProperty(List<String> values, String propertyName, ObjectNode propertiesNode) {
        
        if (CollectionUtils.isNotEmpty(values)) {
            if (values.size() == 1) {
                checkRuntimeValueAndAddAttribute(propertyName, values.get(0), propertiesNode);
            
            } else {
                String strValues = StringUtils.join(values, ",");
                checkRuntimeValueAndAddAttribute(propertyName, strValues, propertiesNode);
            }
        }
    }
    
    /**
     * Element texts are joined with a comma added only between entries, so the texts "u1" and "u2"
     * give "u1,u2". When no elements exist under that name, no property is written.
     */
    protected void addExtensionValuesToListProperty(UserTask task, String extensionElementName, String propertyName, ObjectNode propertiesNode) {
        List<ExtensionElement> extensionElements = task.getExtensionElements().get(extensionElementName);
        if (CollectionUtils.isNotEmpty(extensionElements)) {
            if (extensionElements.size() == 1) {
                checkRuntimeValueAndAddAttribute(propertyName, extensionElements.get(0).getElementText(), propertiesNode);
                
            } else {
                StringBuilder values = new StringBuilder();
                for (ExtensionElement extensionElement : extensionElements) {
                    if (values.length() > 0) {
                        values.append(",");
                    }
                    values.append(extensionElement.getElementText());
                }
                checkRuntimeValueAndAddAttribute(propertyName, values.toString(), propertiesNode);
            }
        }
    }
    
    /**
     * Skips a missing node, a JSON null and empty text, and otherwise delegates the node's text to
     * the String overload.
     */
    protected void addExtensionElement(String name, JsonNode elementNode, UserTask task) {
        if (elementNode != null && !elementNode.isNull() && StringUtils.isNotEmpty(elementNode.asText())) {
            addExtensionElement(name, elementNode.asText(), task);
        }
    }
    
    /**
     * Writes exactly one of the two keys and leaves the other one as it was. A value that
     * ExpressionUtil.isBackendExpressionValue accepts goes to "name-run", and anything else goes
     * to the plain name.
     */
    protected void checkRuntimeValueAndAddAttribute(String attributeName, String value, ObjectNode propertiesNode) {
        if (ExpressionUtil.isBackendExpressionValue(value)) {
            propertiesNode.put(attributeName + "-run", value);
            
        } else {
            propertiesNode.put(attributeName, value);
        }
    }
    
    /**
     * A property counts as handled if either the base class or USER_TASK_KNOWN_DESIGN_PROPERTIES
     * knows it.
     */
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || USER_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
    
}
