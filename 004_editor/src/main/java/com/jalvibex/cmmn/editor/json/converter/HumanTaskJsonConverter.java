/*
 * Converts a CMMN human task plan item between the Flowable CmmnModel and the editor's JSON
 * property map, in both directions. fillTypes registers this converter under the "HumanTask"
 * stencil id and the HumanTask model class, so the shared converter can dispatch to it.
 * convertElementToJson reads the HumanTask behind a PlanItem and writes JSON properties, while
 * convertJsonToElement builds a fresh HumanTask from those properties. Many values travel as
 * Flowable extension elements, and the two directions mirror each other's naming, such as the
 * "-run" suffix for expression values and the static-key markers for forms and security policies.
 * isHandledDesignProperty uses the static property set to report which design properties this
 * converter consumes.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnFormUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CollectionUtils;
import com.jalvibex.design.engine.api.ModelType;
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
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.HumanTask;
import org.flowable.cmmn.model.PlanItem;

public class HumanTaskJsonConverter extends BaseCmmnJsonConverter {

    /**
     * Property names this converter consumes on top of those the base class handles;
     * isHandledDesignProperty checks membership. It is a mutable static set filled once by the
     * static block below, so any additions are shared by every instance.
     */
    protected static final Set<String> HUMAN_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("owner");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("owner-run");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("assignee");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("assignee-run");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("securitypolicymodel");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("securitypolicymodel-run");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("candidateusers");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("candidateusers-run");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("candidategroups");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("candidategroups-run");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("participantusers");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("participantgroups");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("watcherusers");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("watchergroups");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("disallowedassigneeuserids");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("disallowedassigneegroupids");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("disallowedassigneecompleterfromothertasks");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("customfolderpath");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("priority");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("formfieldvalidation");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("form_entry");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("form_entry-run");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("formentry");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("sla_entry");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("customcaseviewheadersize");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("customcaseviewheadersize-run");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("tasklistener");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("exposetoobjectitems");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("exposeasmessageitems");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("duedate");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("categorydefinition");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("taskidvariablename");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("taskcompletervariablename");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("exposehumantasktoobjectitems");
        HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.add("exposehumantaskasmessageitems");
    }

    /**
     * Registers both lookup directions at once: the stencil id string for JSON-to-model conversion
     * and the HumanTask class for model-to-JSON conversion.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap, Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    /**
     * The key "HumanTask" matches the value returned by getStencilId, so a JSON element written by
     * this converter is routed back to it when read.
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("HumanTask", HumanTaskJsonConverter.class);
    }

    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(HumanTask.class, HumanTaskJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "HumanTask";
    }
    
    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, 
            BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        
        // The element must be a PlanItem whose definition is a HumanTask; any other shape fails
        // here with a ClassCastException.
        PlanItem planItem = (PlanItem) baseElement;
        HumanTask humanTask = (HumanTask) planItem.getPlanItemDefinition();
        
        // A non-empty owner goes to either "owner" or "owner-run" depending on whether it is an
        // expression; an empty one writes explicit JSON nulls to both keys, so neither the static
        // nor the runtime field keeps a value.
        if (StringUtils.isNotEmpty(humanTask.getOwner())) {
            checkRuntimeValueAndAddAttribute("owner", humanTask.getOwner(), propertiesNode);
        } else {
            propertiesNode.putNull("owner");
            propertiesNode.putNull("owner-run");
        }
        
        if (StringUtils.isNotEmpty(humanTask.getAssignee())) {
            checkRuntimeValueAndAddAttribute("assignee", humanTask.getAssignee(), propertiesNode);
        } else {
            propertiesNode.putNull("assignee");
            propertiesNode.putNull("assignee-run");
        }
        
        // The static key is only honoured when it equals the security policy model value,
        // mirroring convertJsonToElement, which writes both extension elements with the same key.
        // For example, both equal to "policyA" yields securitypolicy {"key":"policyA"} plus
        // securitypolicy-run "policyA", with no model lookup; otherwise CmmnModelUtil resolves the
        // reference.
        String securityPolicyModelValue = getExtensionElementValue("security-policy-model", humanTask);
        String staticSecurityPolicyKeyValue = getExtensionElementValue("static-security-policy-key", humanTask);
        if (StringUtils.isNotEmpty(staticSecurityPolicyKeyValue) && staticSecurityPolicyKeyValue.equals(securityPolicyModelValue)) {
            ObjectNode modelRefNode = propertiesNode.putObject("securitypolicy");
            modelRefNode.put("key", staticSecurityPolicyKeyValue);
            propertiesNode.put("securitypolicy-run", staticSecurityPolicyKeyValue);
        } else {
            CmmnModelUtil.addModelInformationToJson(humanTask, securityPolicyModelValue, ModelType.security, propertiesNode, "securitypolicy", context);
        }
        
        // Unlike forms and security policies, the SLA has no static-key path and is always
        // resolved through the model lookup.
        String slaModelValue = getExtensionElementValue("sla-definition-key", humanTask);
        CmmnModelUtil.addModelInformationToJson(humanTask, slaModelValue, ModelType.sla, propertiesNode, "sla_entry", context);
        
        // Multiple candidates are joined with commas into one property; fillCandidateUsers and
        // fillCandidateGroups split them back on the reverse path.
        addValuesToListProperty(humanTask.getCandidateUsers(), "candidateusers", propertiesNode);
        addValuesToListProperty(humanTask.getCandidateGroups(), "candidategroups", propertiesNode);
        
        // These lists live in extension elements rather than in HumanTask fields;
        // addExtensionValuesToListProperty joins one or more elements into a single
        // comma-separated property.
        addExtensionValuesToListProperty(humanTask, "participant-users", "participantusers", propertiesNode);
        addExtensionValuesToListProperty(humanTask, "participant-groups", "participantgroups", propertiesNode);
        addExtensionValuesToListProperty(humanTask, "watcher-users", "watcherusers", propertiesNode);
        addExtensionValuesToListProperty(humanTask, "watcher-groups", "watchergroups", propertiesNode);
        
        addExtensionValuesToListProperty(humanTask, "disallowed-assignee-user-ids", "disallowedassigneeuserids", propertiesNode);
        addExtensionValuesToListProperty(humanTask, "disallowed-assignee-group-ids", "disallowedassigneegroupids", propertiesNode);
        addExtensionValuesToListProperty(humanTask, "disallowed-assignee-completer-from-other-tasks", "disallowedassigneecompleterfromothertasks", propertiesNode);
        
        setPropertyValue("customfolderpath", getExtensionElementValue("custom-folder-path", humanTask), propertiesNode);
        
        setPropertyValue("candidatestype", getExtensionElementValue("task-candidates-type", humanTask), propertiesNode);
        
        // Priority is only written when set, so a missing priority leaves the property absent
        // rather than null.
        if (humanTask.getPriority() != null) {
            setPropertyValue("priority", humanTask.getPriority(), propertiesNode);
        }
        
        // Written even when the name is null, which Jackson stores as a JSON null, unlike the
        // completer variable name below, which is skipped when null.
        propertiesNode.put("taskidvariablename", humanTask.getTaskIdVariableName());
        
        if (humanTask.getTaskCompleterVariableName() != null) {
            propertiesNode.put("taskcompletervariablename", humanTask.getTaskCompleterVariableName());
        }
        
        // A value that isBooleanType accepts is written as a JSON boolean; any other text, such as
        // an expression, is kept as a string.
        if (StringUtils.isNotEmpty(humanTask.getValidateFormFields())) {
            if (isBooleanType(humanTask.getValidateFormFields())) {
                setBooleanPropertyValue("formfieldvalidation", humanTask.getValidateFormFields(), propertiesNode);
            } else {
                setPropertyValue("formfieldvalidation", humanTask.getValidateFormFields(), propertiesNode);
            }
        }
        
        // Same static-key check as the security policy: only when static-form-key equals the
        // task's form key is the form written as a bare key reference plus a "-run" copy;
        // otherwise CmmnFormUtil resolves the form from the key.
        String staticFormKeyValue = getExtensionElementValue("static-form-key", humanTask);
        if (StringUtils.isNotEmpty(staticFormKeyValue) && staticFormKeyValue.equals(humanTask.getFormKey())) {
            ObjectNode formRefNode = propertiesNode.putObject("form_entry");
            formRefNode.put("key", staticFormKeyValue);
            propertiesNode.put("form_entry-run", staticFormKeyValue);
        } else {
            CmmnFormUtil.addFormInformationToJson(humanTask, humanTask.getFormKey(), propertiesNode, "form_entry", context);
        }
        
        // Always written as a boolean, whether or not a form key exists.
        propertiesNode.put("samedeployment", humanTask.isSameDeployment());
        
        // The four preset sizes go to the plain property; any other value goes to the "-run"
        // property. For example, "md" lands in customcaseviewheadersize, while "lg" or an
        // expression lands in customcaseviewheadersize-run.
        String headerConfig = getExtensionElementValue("header-config", humanTask);
        if (StringUtils.isNotEmpty(headerConfig)) {
            if (!"noheader".equals(headerConfig) && !"sm".equals(headerConfig) && !"md".equals(headerConfig) && !"xlg".equals(headerConfig)) {
                propertiesNode.put("customcaseviewheadersize-run", headerConfig);
            } else {
                propertiesNode.put("customcaseviewheadersize", headerConfig);
            }
        }
        
        // The human-task-specific expose lists and the general expose lists are read from
        // different extension element names and kept under separate property keys.
        CmmnModelJsonConverterUtil.convertListenersToJson(humanTask.getTaskListeners(), "tasklistener", propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addExposeToObjectItems(humanTask.getExtensionElements().get("exposeHumanTaskToObject"), "exposehumantasktoobjectitems", propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addExposeAsMessageItems(humanTask.getExtensionElements().get("exposeHumanTaskAsMessage"), "exposehumantaskasmessageitems", propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addExposeToObjectItems(humanTask.getExtensionElements().get("exposeToObject"), "exposetoobjectitems", propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addExposeAsMessageItems(humanTask.getExtensionElements().get("exposeAsMessage"), "exposeasmessageitems", propertiesNode, objectMapper);

        // Allowed and blocked items feed the same property pair, so how addFormInOutMappingItems
        // treats a property that already exists decides how the two groups combine.
        CmmnModelJsonConverterUtil.addFormInOutMappingItems("taskinputmappings", "taskinputmappingtype", humanTask.getExtensionElements().get("allowed-input-item"), propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addFormInOutMappingItems("taskinputmappings", "taskinputmappingtype", humanTask.getExtensionElements().get("blocked-input-item"), propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addFormInOutMappingItems("taskoutputmappings", "taskoutputmappingtype", humanTask.getExtensionElements().get("allowed-output-item"), propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addFormInOutMappingItems("taskoutputmappings", "taskoutputmappingtype", humanTask.getExtensionElements().get("blocked-output-item"), propertiesNode, objectMapper);
        
        setPropertyValue("duedate", humanTask.getDueDate(), propertiesNode);
        setPropertyValue("categorydefinition", humanTask.getCategory(), propertiesNode);
        
        // Only the first element-rendering element is read; any further ones are ignored.
        List<ExtensionElement> renderingElements = humanTask.getExtensionElements().get("element-rendering");
        if (renderingElements != null && !renderingElements.isEmpty()) {
            ExtensionElement renderingElement = renderingElements.get(0);
            // Translations are only read when a base label exists. Each translation child whose
            // key is "label", compared without case, becomes "elementlabel_" plus its locale; for
            // example, locale "de" gives elementlabel_de. This is the reverse of the translation
            // loop in convertJsonToElement.
            String labelValue = renderingElement.getAttributeValue(null, "label");
            if (StringUtils.isNotEmpty(labelValue)) {
                propertiesNode.put("elementlabel", labelValue);
                List<ExtensionElement> translationElements = renderingElement.getChildElements().get("translation");
                if (CollectionUtils.isNotEmpty(translationElements)) {
                    for (ExtensionElement translationElement : translationElements) {
                        String key = translationElement.getAttributeValue(null, "key");
                        if ("label".equalsIgnoreCase(key)) {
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
            
            // Only the exact text "true" sets the flag; any other value leaves exposetocaseview
            // unset rather than false.
            String exposeToCaseViewValue = renderingElement.getAttributeValue(null, "exposeToCaseView");
            if ("true".equals(exposeToCaseViewValue)) {
                propertiesNode.put("exposetocaseview", true);
            }
        }
        
        // As with element rendering, only the first state-rendering element counts, and each of
        // its four attributes is copied to its own property.
        List<ExtensionElement> stateElements = humanTask.getExtensionElements().get("state-rendering");
        if (stateElements != null && !stateElements.isEmpty()) {
            ExtensionElement stateElement = stateElements.get(0);
            String stateAvailable = stateElement.getAttributeValue(null, "available");
            String stateActive = stateElement.getAttributeValue(null, "active");
            String stateCompleted = stateElement.getAttributeValue(null, "completed");
            String stateTerminated = stateElement.getAttributeValue(null, "terminated");
            
            setPropertyValue("availablestaterendering", stateAvailable, propertiesNode);
            setPropertyValue("activestaterendering", stateActive, propertiesNode);
            setPropertyValue("completedstaterendering", stateCompleted, propertiesNode);
            setPropertyValue("terminatedstaterendering", stateTerminated, propertiesNode);
        }
        
        // Outgoing connectors are looked up by the plan item id, not by the task definition id.
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));
    }
    
    /**
     * Values that ExpressionUtil classifies as backend expressions are stored under the name plus
     * "-run", and all others under the plain name. For example, owner "${starter}" would go to
     * "owner-run" if classified as an expression, while a literal user id goes to "owner".
     */
    protected void checkRuntimeValueAndAddAttribute(String attributeName, String value, ObjectNode propertiesNode) {
        if (ExpressionUtil.isBackendExpressionValue(value)) {
            propertiesNode.put(attributeName + "-run", value);
        } else {
            propertiesNode.put(attributeName, value);
        }
    }

    @Override
    protected CaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, 
            BaseElement parentElement, Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper,
            ModelConversionContext context) {
        
        // A new HumanTask is built on every call; all later steps only add to this instance.
        HumanTask task = new HumanTask();
        
        // Priority and form field validation are copied as strings without checks, so a boolean
        // written by convertElementToJson comes back as its text form.
        task.setPriority(CommonJsonUtil.getPropertyValueAsString("priority", elementNode));
        task.setValidateFormFields(CommonJsonUtil.getPropertyValueAsString("formfieldvalidation", elementNode));
        
        // Form information may come from "form_entry" or "formentry". The same-deployment flag is
        // only read when a form key exists, and defaults to true when the property is missing.
        FormInfo formInfo = CmmnFormUtil.getFormInfo(elementNode, context, "form_entry", "formentry");
        if (StringUtils.isNotEmpty(formInfo.getFormKey())) {
            task.setFormKey(formInfo.getFormKey());
            task.setSameDeployment(CommonJsonUtil.getPropertyValueAsBoolean("samedeployment", elementNode, true));
            
            // Three cases mark the key as static, so the reverse path will not look the form up
            // again: a reference object without a form id, a static value that is not a reference
            // object, or a plain string property equal to the key. In every other case no
            // static-form-key element is added.
            if (formInfo.isFormReferenceObject() && StringUtils.isEmpty(formInfo.getFormId())) {
                addExtensionElement("static-form-key", formInfo.getFormKey(), task);
                
            } else if (formInfo.isStaticValue() && !formInfo.isFormReferenceObject()) {
                addExtensionElement("static-form-key", formInfo.getFormKey(), task);
                
            } else if (!formInfo.isFormReferenceObject()) {
                // For a plain string, the raw "form_entry" text is compared with the resolved key;
                // a match means the user typed a key rather than picking a stored form.
                String taskFormId = CommonJsonUtil.getPropertyValueAsString("form_entry", elementNode);
                if (formInfo.getFormKey().equals(taskFormId)) {
                    addExtensionElement("static-form-key", formInfo.getFormKey(), task);
                }
            }
        }
        
        // Due date and category are only set when non-empty, so blank properties leave the task
        // fields untouched.
        String dueDate = CommonJsonUtil.getPropertyValueAsString("duedate", elementNode);
        if (StringUtils.isNotEmpty(dueDate)) {
            task.setDueDate(dueDate);
        }
        
        String categoryValue = CommonJsonUtil.getPropertyValueAsString("categorydefinition", elementNode);
        if (StringUtils.isNotEmpty(categoryValue)) {
            task.setCategory(categoryValue);
        }
        
        // When a key exists, the policy key is always recorded. The static marker is added only
        // for a reference object without a model id, or for a static value that is not a reference
        // object, which is what convertElementToJson checks for when it compares the two keys.
        ModelReferenceInfo securityPolicyInfo = CmmnModelUtil.getModelReferenceInfo(elementNode, context, "securitypolicy", "securitypolicymodel");
        if (StringUtils.isNotEmpty(securityPolicyInfo.getModelKey())) {
            addExtensionElement("security-policy-model", securityPolicyInfo.getModelKey(), task);
            
            if (securityPolicyInfo.isModelReferenceObject() && StringUtils.isEmpty(securityPolicyInfo.getModelId())) {
                addExtensionElement("static-security-policy-key", securityPolicyInfo.getModelKey(), task);
            } else if (securityPolicyInfo.isStaticValue() && !securityPolicyInfo.isModelReferenceObject()) {
                addExtensionElement("static-security-policy-key", securityPolicyInfo.getModelKey(), task);
            }
        }
        
        // The SLA reference may come from "sla_entry" or "slamodel"; only its key is stored.
        ModelReferenceInfo slaModelInfo = CmmnModelUtil.getModelReferenceInfo(elementNode, context, "sla_entry", "slamodel");
        if (StringUtils.isNotEmpty(slaModelInfo.getModelKey())) {
            addExtensionElement("sla-definition-key", slaModelInfo.getModelKey(), task);
        }
        
        // These three are set unconditionally, so an absent property sets whatever
        // getRuntimeOrDefaultPropertyValue returns for it.
        task.setOwner(getRuntimeOrDefaultPropertyValue("owner", elementNode));
        task.setTaskIdVariableName(getRuntimeOrDefaultPropertyValue("taskidvariablename", elementNode));
        task.setTaskCompleterVariableName(getRuntimeOrDefaultPropertyValue("taskcompletervariablename", elementNode));
        
        String assigneeValue = getRuntimeOrDefaultPropertyValue("assignee", elementNode);
        if (StringUtils.isNotEmpty(assigneeValue)) {
            // "$INITIATOR" is swapped for an expression on the first case's initiator variable.
            // For example, with initiator variable "starter" the assignee becomes "${starter}". If
            // there are no cases, or no initiator variable name, the literal "$INITIATOR" is kept.
            if (assigneeValue.equals("$INITIATOR") && CollectionUtils.isNotEmpty(cmmnModel.getCases()) 
                    && StringUtils.isNotEmpty(cmmnModel.getCases().get(0).getInitiatorVariableName())) {
                
                assigneeValue = "${" + cmmnModel.getCases().get(0).getInitiatorVariableName() + "}";
            }
            
            task.setAssignee(assigneeValue);
        }
        
        // The candidate strings are only split when non-empty, which keeps the task's lists unset
        // for missing properties.
        String candidateUsersValue = getRuntimeOrDefaultPropertyValue("candidateusers", elementNode);
        if (StringUtils.isNotEmpty(candidateUsersValue)) {
            fillCandidateUsers(candidateUsersValue, task);
        }
        
        String candidateGroupsValue = getRuntimeOrDefaultPropertyValue("candidategroups", elementNode);
        if (StringUtils.isNotEmpty(candidateGroupsValue)) {
            fillCandidateGroups(candidateGroupsValue, task);
        }
        
        // Each list is stored as one extension element holding the full comma-separated text;
        // addExtensionValuesToListProperty later reads it back as a single value.
        String participantUsersValue = getRuntimeOrDefaultPropertyValue("participantusers", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("participant-users", participantUsersValue, task);
        
        String participantGroupsValue = getRuntimeOrDefaultPropertyValue("participantgroups", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("participant-groups", participantGroupsValue, task);
        
        String watcherUsersValue = getRuntimeOrDefaultPropertyValue("watcherusers", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("watcher-users", watcherUsersValue, task);
        
        String watcherGroupsValue = getRuntimeOrDefaultPropertyValue("watchergroups", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("watcher-groups", watcherGroupsValue, task);
        
        String disallowedAssigneeUserIdsValue = getRuntimeOrDefaultPropertyValue("disallowedassigneeuserids", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("disallowed-assignee-user-ids", disallowedAssigneeUserIdsValue, task);
        
        String disallowedAssigneeGroupIdsValue = getRuntimeOrDefaultPropertyValue("disallowedassigneegroupids", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("disallowed-assignee-group-ids", disallowedAssigneeGroupIdsValue, task);
        
        String disallowedAssigneeOtherTasksValue = getRuntimeOrDefaultPropertyValue("disallowedassigneecompleterfromothertasks", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("disallowed-assignee-completer-from-other-tasks", disallowedAssigneeOtherTasksValue, task);
        
        // Goes through the JsonNode overload below, which skips missing properties, JSON nulls and
        // empty text.
        addExtensionElement("custom-folder-path", CommonJsonUtil.getProperty("customfolderpath", elementNode), task);
        addExtensionElement("task-candidates-type", CommonJsonUtil.getProperty("candidatestype", elementNode), task);
        
        CmmnModelJsonConverterUtil.convertJsonToListeners(elementNode, "tasklistener", task);
        
        // The human-task-specific and general expose lists are kept apart by their JSON property
        // and extension element names, matching the names the reverse conversion reads.
        CmmnModelJsonConverterUtil.convertJsonToExposeToObjectElements(elementNode, "exposehumantasktoobjectitems", "exposeHumanTaskToObject", task);
        CmmnModelJsonConverterUtil.convertJsonToExposeAsMessageElements(elementNode, "exposehumantaskasmessageitems", "exposeHumanTaskAsMessage", task);
        
        CmmnModelJsonConverterUtil.convertJsonToExposeToObjectElements(elementNode, "exposetoobjectitems", "exposeToObject", task);
        CmmnModelJsonConverterUtil.convertJsonToExposeAsMessageElements(elementNode, "exposeasmessageitems", "exposeAsMessage", task);
        
        // Inputs and outputs use different helpers and property pairs, and each pair matches the
        // names convertElementToJson writes.
        CmmnModelJsonConverterUtil.convertJsonToInputMappings("taskinputmappings", "taskinputmappingtype", elementNode, task);
        CmmnModelJsonConverterUtil.convertJsonToFormOutputMappings("taskoutputmappings", "taskoutputmappingtype", elementNode, task);
        
        // The rendering element is created if any of the four values is present. Once created, it
        // always carries exposeToCaseView as "true" or "false", even when only an icon or index
        // was set.
        boolean exposeToCaseView = CommonJsonUtil.getPropertyValueAsBoolean("exposetocaseview", elementNode);
        String elementLabel = getPropertyValueString("elementlabel", elementNode);
        String elementIcon = getPropertyValueString("elementicon", elementNode);
        String elementIndex = getPropertyValueString("elementindex", elementNode);
        if (exposeToCaseView || StringUtils.isNotEmpty(elementLabel) || StringUtils.isNotEmpty(elementIcon) || StringUtils.isNotEmpty(elementIndex)) {
            ExtensionElement renderingElement = CmmnJsonConverterUtil.createFlowableExtensionElement("element-rendering");
            renderingElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("exposeToCaseView", String.valueOf(exposeToCaseView)));
            if (StringUtils.isNotEmpty(elementLabel)) {
                renderingElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("label", elementLabel));
                // Translations need both a non-empty base label and a non-null context. For each
                // secondary language code, such as "fr", the property elementlabel_fr becomes a
                // translation child with key "label" and locale "fr", which convertElementToJson
                // turns back into the same property.
                if (context != null) {
                    for (String languageCode : context.getSecondaryLanguageCodes()) {
                        String elementLabelLocale = getPropertyValueString("elementlabel_" + languageCode, elementNode);
                        if (StringUtils.isNotEmpty(elementLabelLocale)) {
                            ExtensionElement translationElement = CmmnJsonConverterUtil.createFlowableExtensionElement("translation");
                            translationElement.setElementText(elementLabelLocale);
                            translationElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("key", "label", null, null));
                            translationElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("locale", languageCode, null, null));
                            renderingElement.addChildElement(translationElement);
                        }
                    }
                }
            }
            if (StringUtils.isNotEmpty(elementIcon)) {
                renderingElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("icon", elementIcon));
            }
            if (StringUtils.isNotEmpty(elementIndex)) {
                renderingElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("index", elementIndex));
            }
            task.addExtensionElement(renderingElement);
        }
        
        // The header size is read from either the plain or the runtime property and stored as one
        // extension element, and convertElementToJson sorts it back by whether it is a preset
        // size.
        String headerConfig = getRuntimeOrDefaultPropertyValue("customcaseviewheadersize", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("header-config", headerConfig, task);
        
        // State rendering is only written for elements exposed to the case view; otherwise any
        // state properties are dropped. The element is only created if at least one state is
        // non-empty, and each attribute is added only when its value is non-empty.
        if (exposeToCaseView) {
            String stateAvailable = getPropertyValueString("availablestaterendering", elementNode);
            String stateActive = getPropertyValueString("activestaterendering", elementNode);
            String stateCompleted = getPropertyValueString("completedstaterendering", elementNode);
            String stateTerminated = getPropertyValueString("terminatedstaterendering", elementNode);
            if (StringUtils.isNotEmpty(stateAvailable) || StringUtils.isNotEmpty(stateActive) || StringUtils.isNotEmpty(stateCompleted) 
                    || StringUtils.isNotEmpty(stateTerminated)) {
                
                ExtensionElement stateElement = CmmnJsonConverterUtil.createFlowableExtensionElement("state-rendering");
                if (StringUtils.isNotEmpty(stateAvailable)) {
                    stateElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("available", stateAvailable));
                }
                if (StringUtils.isNotEmpty(stateActive)) {
                    stateElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("active", stateActive));
                }
                if (StringUtils.isNotEmpty(stateCompleted)) {
                    stateElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("completed", stateCompleted));
                }
                if (StringUtils.isNotEmpty(stateTerminated)) {
                    stateElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("terminated", stateTerminated));
                }
                task.addExtensionElement(stateElement);
            }
        }
        
        // The returned task holds only what this method set; the outgoing connectors written by
        // convertElementToJson are not read back here.
        return task;
    }

    /**
     * The split does no trimming, so "u1, u2" yields "u1" and " u2". Because String.split drops
     * trailing empty strings, input such as ",," yields no elements and the size check then leaves
     * the candidates unset.
     */
    protected void fillCandidateUsers(String strCandidateUsers, HumanTask task) {
        List<String> candidateUsers = Arrays.asList(strCandidateUsers.split(","));
        if (candidateUsers.size() > 0) {
            task.setCandidateUsers(candidateUsers);
        }
    }

    protected void fillCandidateGroups(String strCandidateGroup, HumanTask task) {
        List<String> candidateGroups = Arrays.asList(strCandidateGroup.split(","));
        if (candidateGroups.size() > 0) {
            task.setCandidateGroups(candidateGroups);
        }
    }
    
    /**
     * A single value is passed on as is, and several are joined, so ["u1","u2"] becomes "u1,u2".
     * The expression check then runs on the whole joined string, not on each value.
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
     * Same joining rule as addValuesToListProperty, applied to the text of each extension element
     * with that name, in list order; an absent or empty list writes nothing.
     */
    protected void addExtensionValuesToListProperty(HumanTask task, String extensionElementName, String propertyName, ObjectNode propertiesNode) {
        List<ExtensionElement> extensionElements = task.getExtensionElements().get(extensionElementName);
        if (CollectionUtils.isNotEmpty(extensionElements)) {
            if (extensionElements.size() == 1) {
                checkRuntimeValueAndAddAttribute(propertyName, extensionElements.get(0).getElementText(), propertiesNode);
            } else {
                // The separator is added before every element except the first, so three elements
                // "a", "b", "c" give "a,b,c" with no trailing comma.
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
     * Guards the JSON node itself: a missing node, a JSON null or empty text adds no extension
     * element.
     */
    protected void addExtensionElement(String name, JsonNode elementNode, HumanTask task) {
        if (elementNode != null && !elementNode.isNull() && StringUtils.isNotEmpty(elementNode.asText())) {
            CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty(name, elementNode.asText(), task);
        }
    }
    
    /**
     * A property counts as handled if the base class claims it or it is in
     * HUMAN_TASK_KNOWN_DESIGN_PROPERTIES; the check matches exact names only.
     */
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || HUMAN_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
