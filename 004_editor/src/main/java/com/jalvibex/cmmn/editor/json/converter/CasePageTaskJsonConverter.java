/*
 * Converts case page task plan items between the editor's JSON model and the Flowable CMMN model,
 * in both directions. fillTypes registers the converter under the "CasePageTask" stencil id and
 * the CasePageTask model class. convertElementToJson reads the plan item's CasePageTask definition
 * and writes flat editor properties, sending each value either to a design property or to its
 * "-run" twin. convertJsonToElement rebuilds a new CasePageTask from those properties, turning
 * most of them back into Flowable extension elements. Both directions share the list and value
 * helpers at the end of the class, and isHandledDesignProperty uses the static property set to
 * tell the base converter which properties this class consumes.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnFormUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CollectionUtils;
import com.jalvibex.editor.language.json.model.FormInfo;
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
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CasePageTask;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.PlanItem;

public class CasePageTaskJsonConverter extends BaseCmmnJsonConverter {
	
	/**
	 * Editor property names this converter reads or writes itself. isHandledDesignProperty checks
	 * this set after the base class's own set. Both "form_entry" and "formentry" are listed
	 * because convertJsonToElement accepts either spelling for the form reference.
	 */
	protected static final Set<String> CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();
	
	static {
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("form_entry");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("formentry");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("owner");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("owner-run");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("assignee");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("assignee-run");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("candidateusers");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("candidateusers-run");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("candidategroups");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("candidategroups-run");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("watcherusers");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("watchergroups");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("customcaseviewheadersize");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("customcaseviewheadersize-run");
	    CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.add("elementhidesavebutton");
	}
	
    /**
     * Registers both lookup directions at once: JSON stencil id to converter, and CMMN model class
     * to converter.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
                    Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        
        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }
    
    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("CasePageTask", CasePageTaskJsonConverter.class);
    }
    
    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(CasePageTask.class, CasePageTaskJsonConverter.class);
    }
    
    /**
     * Fixed stencil id. It matches the key registered in fillJsonTypes, so a round trip resolves
     * back to this converter.
     */
    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "CasePageTask";
    }
    
    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode,
                    ActivityProcessor processor, BaseElement baseElement, CmmnModel cmmnModel,
                    JsonConversionContext context) {

        // The element must be a PlanItem whose definition is a CasePageTask; any other element
        // makes these casts throw ClassCastException.
        PlanItem planItem = (PlanItem) baseElement;
        CasePageTask casePageTask = (CasePageTask) planItem.getPlanItemDefinition();
        
        // A "static-form-key" extension whose value equals the form key marks a form that was
        // referenced by key only, which convertJsonToElement records when the reference has no
        // form id. Such forms get a bare {"key": ...} object instead of the full form lookup done
        // by CmmnFormUtil.
        String staticFormKeyValue = getExtensionElementValue("static-form-key", casePageTask);
        if (StringUtils.isNotEmpty(staticFormKeyValue) && staticFormKeyValue.equals(casePageTask.getFormKey())) {
            ObjectNode formRefNode = propertiesNode.putObject("form_entry");
            formRefNode.put("key", staticFormKeyValue);
        } else {
            CmmnFormUtil.addFormInformationToJson(casePageTask, casePageTask.getFormKey(), propertiesNode, "form_entry", context);
        }
        
        // Always written, so the editor sees an explicit true or false even when the model never
        // set it.
        propertiesNode.put("samedeployment", casePageTask.isSameDeployment());
        
        // A non-empty owner goes to "owner" or "owner-run" through
        // checkRuntimeValueAndAddAttribute. An empty or null owner writes explicit nulls to both
        // properties so the editor clears any earlier value.
        if (StringUtils.isNotEmpty(casePageTask.getOwner())) {
            checkRuntimeValueAndAddAttribute("owner", casePageTask.getOwner(), propertiesNode);
            
        } else {
            propertiesNode.putNull("owner");
            propertiesNode.putNull("owner-run");
        }
        
        // Assignee follows the same rule as owner: a design or runtime property when set, and two
        // explicit nulls when empty.
        if (StringUtils.isNotEmpty(casePageTask.getAssignee())) {
            checkRuntimeValueAndAddAttribute("assignee", casePageTask.getAssignee(), propertiesNode);
            
        } else {
            propertiesNode.putNull("assignee");
            propertiesNode.putNull("assignee-run");
        }
        
        // Candidate users and groups come from model fields. Watchers come from extension
        // elements, because the task model has no watcher fields.
        addValuesToListProperty(casePageTask.getCandidateUsers(), "candidateusers", propertiesNode);
        addValuesToListProperty(casePageTask.getCandidateGroups(), "candidategroups", propertiesNode);
        addExtensionValuesToListProperty(casePageTask, "watcher-users", "watcherusers", propertiesNode);
        addExtensionValuesToListProperty(casePageTask, "watcher-groups", "watchergroups", propertiesNode);
        
        // Predefined header sizes go to the design property, anything else is treated as a runtime value
        String headerConfig = getExtensionElementValue("header-config", casePageTask);
        if (StringUtils.isNotEmpty(headerConfig)) {
            if ("noheader".equals(headerConfig) || "sm".equals(headerConfig) || "md".equals(headerConfig) || "xlg".equals(headerConfig)) {
                propertiesNode.put("customcaseviewheadersize", headerConfig);
                
            } else {
                propertiesNode.put("customcaseviewheadersize-run", headerConfig);
            }
        }
        
        String hideSaveButton = getExtensionElementValue("hide-save-button", casePageTask);
        // Boolean.valueOf is true only for "true" in any letter case, so values such as "yes" or
        // "1" leave the property unset rather than writing false.
        if (StringUtils.isNotEmpty(hideSaveButton) && Boolean.valueOf(hideSaveButton)) {
            propertiesNode.put("elementhidesavebutton", true);
        }
        
        if (StringUtils.isNotEmpty(casePageTask.getIcon())) {
            propertiesNode.put("elementicon", casePageTask.getIcon());
        }
        
        // Only the first "element-rendering" extension is read; any later ones are ignored. An
        // empty index attribute writes nothing.
        List<ExtensionElement> renderingElements = casePageTask.getExtensionElements().get("element-rendering");
        if (renderingElements != null && !renderingElements.isEmpty()) {
            ExtensionElement renderingElement = renderingElements.get(0);
            String indexValue = renderingElement.getAttributeValue(null, "index");
            if (StringUtils.isNotEmpty(indexValue)) {
                propertiesNode.put("elementindex", indexValue);
            }
        }
        
        // Only the first "state-rendering" extension is used. Its four attributes map one to one
        // onto the four state rendering properties, and convertJsonToElement rebuilds the same
        // element.
        List<ExtensionElement> stateElements = casePageTask.getExtensionElements().get("state-rendering");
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
        
        // Allowed and blocked input items are both written under the same "taskinputmappings" and
        // "taskinputmappingtype" names; how the two calls combine is decided by
        // CmmnModelJsonConverterUtil. The output items below follow the same pattern.
        CmmnModelJsonConverterUtil.addFormInOutMappingItems("taskinputmappings", "taskinputmappingtype", 
                        casePageTask.getExtensionElements().get("allowed-input-item"), propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addFormInOutMappingItems("taskinputmappings", "taskinputmappingtype", 
                        casePageTask.getExtensionElements().get("blocked-input-item"), propertiesNode, objectMapper);
        
        CmmnModelJsonConverterUtil.addFormInOutMappingItems("taskoutputmappings", "taskoutputmappingtype", 
                        casePageTask.getExtensionElements().get("allowed-output-item"), propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addFormInOutMappingItems("taskoutputmappings", "taskoutputmappingtype", 
                        casePageTask.getExtensionElements().get("blocked-output-item"), propertiesNode, objectMapper);
        
        List<ExtensionElement> pageElementExtensionElements = casePageTask.getExtensionElements().get("page-element");
        // "totalCount" is the size of the whole extension list. It counts entries that the loop
        // below skips for lack of a "type" attribute, so it can be larger than the number of items
        // written.
        if (CollectionUtils.isNotEmpty(pageElementExtensionElements)) {
            ObjectNode pageElementsNode = propertiesNode.putObject("pageelements");
            pageElementsNode.put("totalCount", pageElementExtensionElements.size());
            ArrayNode pageItemsNode = pageElementsNode.putArray("items");
            
            for (ExtensionElement pageElement : pageElementExtensionElements) {
                String pageElementType = pageElement.getAttributeValue(null, "type");
                // Page elements without a "type" attribute produce no item. convertJsonToElement
                // skips typed-less items in the same way, so both directions drop them.
                if (StringUtils.isNotEmpty(pageElementType)) {
                    ObjectNode pageElementItemNode = pageItemsNode.addObject();
                    pageElementItemNode.put("pageelementtype", pageElementType);
                    
                    CmmnJsonConverterUtil.addExtensionAttributeValueToProperty(pageElement, "subType", "pageelementsubtype", pageElementItemNode);
                    CmmnJsonConverterUtil.addExtensionAttributeValueToProperty(pageElement, "icon", "pageelementicon", pageElementItemNode);
                    CmmnJsonConverterUtil.addExtensionAttributeValueToProperty(pageElement, "url", "pageelementurl", pageElementItemNode);
                    
                    CmmnJsonConverterUtil.addExtensionAttributeValueToProperty(pageElement, "urlTarget", "pageelementurltarget", pageElementItemNode);
                    CmmnJsonConverterUtil.addExtensionAttributeValueToProperty(pageElement, "name", "pageelementname", pageElementItemNode);
                    
                    CmmnJsonConverterUtil.addExtensionAttributeValueToProperty(pageElement, "headerConfig", "pageelementheadersize", pageElementItemNode);
                    // hideSaveButton is written through the boolean variant of the helper, unlike
                    // the string attributes around it.
                    CmmnJsonConverterUtil.addExtensionAttributeValueToBooleanProperty(pageElement, "hideSaveButton", "pageelementhidesavebutton", pageElementItemNode);
                    
                    CmmnJsonConverterUtil.addExtensionAttributeValueToProperty(pageElement, "label", "pageelementlabel", pageElementItemNode);
                    CmmnJsonConverterUtil.addExtensionAttributeValueToProperty(pageElement, "index", "pageelementindex", pageElementItemNode);
                    
                    // Translations are grouped by their locale attribute into one object per
                    // locale under "i18n". If two translations share a locale, put replaces the
                    // first label, so the last one wins. For example, two "de" entries with texts
                    // "A" and "B" give {"de": {"pageelementlabel": "B"}}.
                    List<ExtensionElement> translationElements = pageElement.getChildElements().get("translation");
                    if (CollectionUtils.isNotEmpty(translationElements)) {
                        ObjectNode i18nNode = pageElementItemNode.putObject("i18n");
                        for (ExtensionElement translationElement : translationElements) {
                            String locale = translationElement.getAttributeValue(null, "locale");
                            // The locale object is created on first sight, so the cast below
                            // always finds an ObjectNode for that locale.
                            if (!i18nNode.has(locale)) {
                                i18nNode.putObject(locale);
                            }

                            ((ObjectNode) i18nNode.get(locale)).put("pageelementlabel", translationElement.getElementText());
                        }
                    }

                    // Each "custom-component-prop" child becomes a {name, value} object, with the
                    // name taken from its attribute and the value from its element text. The list
                    // is kept in document order.
                    List<ExtensionElement> propElements = pageElement.getChildElements().get("custom-component-prop");
                    if (CollectionUtils.isNotEmpty(propElements)) {
                        
                       ArrayNode props = objectMapper.createArrayNode();
                       for (ExtensionElement propElement : propElements) {
                           ObjectNode prop = objectMapper.createObjectNode();
                           prop.put("name", propElement.getAttributeValue(null, "name"));
                           prop.put("value", propElement.getElementText());
                           props.add(prop);
                       }
                       pageElementItemNode.set("pageelementprops", props);
                    }
                }
            }
        }
        
        // Outgoing connectors go on the element node itself, not inside the properties, because
        // they describe the diagram links rather than task settings.
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));
    }

    @Override
    protected CaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode,
            ActivityProcessor processor, BaseElement parentElement, Map<String, JsonNode> shapeMap, 
            CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {
        
        // A new task is built on every call; nothing from an earlier conversion is reused.
        CasePageTask task = new CasePageTask();
        // The form reference is looked up under either "form_entry" or "formentry", matching the
        // two spellings in the known property set.
        FormInfo formInfo = CmmnFormUtil.getFormInfo(elementNode, context, "form_entry", "formentry");
        
        if (StringUtils.isNotEmpty(formInfo.getFormKey())) {
            task.setFormKey(formInfo.getFormKey());
            
            // A form that is a reference object with a key but no id is marked with
            // "static-form-key". This is what lets convertElementToJson write it back as a
            // key-only reference instead of resolving it again.
            if (formInfo.isFormReferenceObject() && StringUtils.isEmpty(formInfo.getFormId())) {
                addExtensionElement("static-form-key", formInfo.getFormKey(), task);
            }
        }
        
        // Passes true as the fallback, so a missing "samedeployment" property yields a
        // same-deployment task.
        task.setSameDeployment(CommonJsonUtil.getPropertyValueAsBoolean("samedeployment", elementNode, true));
        
        // The owner is set even when the value is empty or null. Assignee, candidates and watchers
        // below are set only when non-empty.
        String ownerValue = getRuntimeOrDefaultPropertyValue("owner", elementNode);
        task.setOwner(ownerValue);
        
        String assigneeValue = getRuntimeOrDefaultPropertyValue("assignee", elementNode);
        if (StringUtils.isNotEmpty(assigneeValue)) {
            task.setAssignee(assigneeValue);
        }
        
        // The value may come from the design property or its "-run" twin. It is one
        // comma-separated string that fillCandidateUsers splits into a list.
        String candidateUsersValue = getRuntimeOrDefaultPropertyValue("candidateusers", elementNode);
        if (StringUtils.isNotEmpty(candidateUsersValue)) {
            fillCandidateUsers(candidateUsersValue, task);
        }
        
        String candidateGroupsValue = getRuntimeOrDefaultPropertyValue("candidategroups", elementNode);
        if (StringUtils.isNotEmpty(candidateGroupsValue)) {
            fillCandidateGroups(candidateGroupsValue, task);
        }
        
        // Watchers are stored as a single extension element holding the comma-separated text.
        // convertElementToJson accepts both that form and several separate elements, joining them
        // with commas.
        String watcherUsersValue = getRuntimeOrDefaultPropertyValue("watcherusers", elementNode);
        if (StringUtils.isNotEmpty(watcherUsersValue)) {
            CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("watcher-users", watcherUsersValue, task);
        }
        
        String watcherGroupsValue = getRuntimeOrDefaultPropertyValue("watchergroups", elementNode);
        if (StringUtils.isNotEmpty(watcherGroupsValue)) {
            CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("watcher-groups", watcherGroupsValue, task);
        }
        
        String icon = getPropertyValueString("elementicon", elementNode);
        if (StringUtils.isNotEmpty(icon)) {
            task.setIcon(icon);
        }
        
        // The element index is stored as the "index" attribute of a new "element-rendering"
        // extension, which is the attribute convertElementToJson reads back.
        String elementIndex = getPropertyValueString("elementindex", elementNode);
        if (StringUtils.isNotEmpty(elementIndex)) {
            ExtensionElement renderingElement = CmmnJsonConverterUtil.createFlowableExtensionElement("element-rendering");
            renderingElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("index", elementIndex));
            task.addExtensionElement(renderingElement);
        }
        
        String stateAvailable = getPropertyValueString("availablestaterendering", elementNode);
        String stateActive = getPropertyValueString("activestaterendering", elementNode);
        String stateCompleted = getPropertyValueString("completedstaterendering", elementNode);
        String stateTerminated = getPropertyValueString("terminatedstaterendering", elementNode);
        // A "state-rendering" element is created only if at least one of the four states has a
        // value, and each attribute is added only when its own value is non-empty. For example,
        // active="x" alone gives an element with only an "active" attribute.
        if (StringUtils.isNotEmpty(stateAvailable) || StringUtils.isNotEmpty(stateActive) 
                        || StringUtils.isNotEmpty(stateCompleted) || StringUtils.isNotEmpty(stateTerminated)) {
            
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
        
        // The design and "-run" header size properties collapse back into a single "header-config"
        // extension. convertElementToJson splits them apart again by checking for the predefined
        // sizes.
        String headerConfig = getRuntimeOrDefaultPropertyValue("customcaseviewheadersize", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("header-config", headerConfig, task);
        
        // Only a true flag creates an extension, and its text is always the literal "true". The
        // reverse direction therefore sees either "true" or nothing at all.
        boolean hideSaveButton = CommonJsonUtil.getPropertyValueAsBoolean("elementhidesavebutton", elementNode);
        if (hideSaveButton) {
            CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("hide-save-button", "true", task);
        }
        
        CmmnModelJsonConverterUtil.convertJsonToInputMappings("taskinputmappings", "taskinputmappingtype", elementNode, task);
        CmmnModelJsonConverterUtil.convertJsonToFormOutputMappings("taskoutputmappings", "taskoutputmappingtype", elementNode, task);
        
        // The loop runs only when "pageelements" exists and has a non-null "items" value. The
        // "totalCount" field written by convertElementToJson is not read back.
        JsonNode pageElementsNode = CommonJsonUtil.getProperty("pageelements", elementNode);
        if (pageElementsNode != null && pageElementsNode.get("items") != null && !pageElementsNode.get("items").isNull()) {
            for (JsonNode pageElementItemNode : pageElementsNode.get("items")) {
                String pageElementType = CommonJsonUtil.getValueAsString("pageelementtype", pageElementItemNode);
                // Items without a page element type are dropped, mirroring the skip in
                // convertElementToJson.
                if (StringUtils.isNotEmpty(pageElementType)) {
                    ExtensionElement pageExtensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement("page-element");
                    pageExtensionElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("type", pageElementType));
                    CmmnJsonConverterUtil.addStringExtensionAttribute("pageelementsubtype", "subType", pageElementItemNode, pageExtensionElement);
                    CmmnJsonConverterUtil.addStringExtensionAttribute("pageelementicon", "icon", pageElementItemNode, pageExtensionElement);
                    CmmnJsonConverterUtil.addStringExtensionAttribute("pageelementurl", "url", pageElementItemNode, pageExtensionElement);
                    CmmnJsonConverterUtil.addStringExtensionAttribute("pageelementurltarget", "urlTarget", pageElementItemNode, pageExtensionElement);
                    CmmnJsonConverterUtil.addStringExtensionAttribute("pageelementname", "name", pageElementItemNode, pageExtensionElement);
                    
                    CmmnJsonConverterUtil.addStringExtensionAttribute("pageelementheadersize", "headerConfig", pageElementItemNode, pageExtensionElement);
                    CmmnJsonConverterUtil.addBooleanExtensionAttribute("pageelementhidesavebutton", "hideSaveButton", pageElementItemNode, pageExtensionElement);
                    
                    CmmnJsonConverterUtil.addStringExtensionAttribute("pageelementlabel", "label", pageElementItemNode, pageExtensionElement);
                    
                    // Each entry in "pageelementprops" becomes a "custom-component-prop" child.
                    // path(...).asText(null) yields null for a missing name or value instead of
                    // throwing.
                    JsonNode props = CommonJsonUtil.getProperty("pageelementprops", pageElementItemNode);
                    if (props != null && props.isArray()) {
                       for (JsonNode prop : props) {
                           ExtensionElement propsElement = CmmnJsonConverterUtil.createFlowableExtensionElement("custom-component-prop");
                           String name = prop.path("name").asText(null);
                           propsElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("name", name, null, null));
                           propsElement.setElementText(prop.path("value").asText(null));
                           pageExtensionElement.addChildElement(propsElement);
                       }
                    }
                    
                    // The index attribute is added after the prop children are attached. This
                    // affects only the order in which the attribute is added, not which attributes
                    // the element has.
                    CmmnJsonConverterUtil.addStringExtensionAttribute("pageelementindex", "index", pageElementItemNode, pageExtensionElement);
                    
                    JsonNode i18nNode = pageElementItemNode.get("i18n");
                    // Translations are written only when a context is present and "i18n" is a
                    // non-empty object. Only the context's secondary language codes are looked up,
                    // so locales in "i18n" outside that list are not carried over.
                    if (context != null && i18nNode != null && i18nNode.isObject() && i18nNode.size() > 0) {
                        for (String languageCode : context.getSecondaryLanguageCodes()) {
                            JsonNode labelsNode = i18nNode.path(languageCode);
                            String elementLabelText = labelsNode.path("pageelementlabel").asText(null);
                            // Each written translation gets key="label" and its locale.
                            // convertElementToJson later groups these children by that locale
                            // attribute.
                            if (StringUtils.isNotEmpty(elementLabelText)) {
                                ExtensionElement translationElement = CmmnJsonConverterUtil.createFlowableExtensionElement("translation");
                                translationElement.setElementText(elementLabelText);
                                translationElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("key", "label", null, null));
                                translationElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute("locale", languageCode, null, null));
                                pageExtensionElement.addChildElement(translationElement);
                            }
                        }
                    }
                    
                    task.addExtensionElement(pageExtensionElement);
                }
            }
        }
        
        return task;
    }
    
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A property counts as handled if either the base class or this converter's own set claims
        // it.
        return super.isHandledDesignProperty(propertyName) || CASE_PAGE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
    
    /**
     * Turns one or more extension elements into a single property value. One element gives its own
     * text. Several elements are joined in list order with commas; for example, texts "u1" and
     * "u2" give "u1,u2". The combined string then goes through checkRuntimeValueAndAddAttribute as
     * a whole. A missing or empty list writes nothing.
     */
    protected void addExtensionValuesToListProperty(CasePageTask task, String extensionElementName, String propertyName, ObjectNode propertiesNode) {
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
     * Routes a value to "<name>-run" when ExpressionUtil judges it a backend expression, and to
     * the plain name otherwise. For example, with "owner" the value goes either to "owner-run" or
     * to "owner", never to both.
     */
    protected void checkRuntimeValueAndAddAttribute(String attributeName, String value, ObjectNode propertiesNode) {
        if (ExpressionUtil.isBackendExpressionValue(value)) {
            propertiesNode.put(attributeName + "-run", value);
            
        } else {
            propertiesNode.put(attributeName, value);
        }
    }
    
    /**
     * Same single-or-joined rule as addExtensionValuesToListProperty, applied to plain strings.
     * For example, ["g1", "g2"] becomes "g1,g2" before the runtime check. A null or empty list
     * writes nothing.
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
     * Splits on commas without trimming, so "a, b" gives "a" and " b". String.split drops trailing
     * empty strings, so "," yields an empty array and the setter is skipped. Arrays.asList gives a
     * fixed-size list backed by the split array.
     */
    protected void fillCandidateUsers(String strCandidateUsers, CasePageTask task) {
        List<String> candidateUsers = Arrays.asList(strCandidateUsers.split(","));
        if (candidateUsers.size() > 0) {
            task.setCandidateUsers(candidateUsers);
        }
    }

    /**
     * Same splitting rules as fillCandidateUsers, applied to candidate groups.
     */
    protected void fillCandidateGroups(String strCandidateGroup, CasePageTask task) {
        List<String> candidateGroups = Arrays.asList(strCandidateGroup.split(","));
        if (candidateGroups.size() > 0) {
            task.setCandidateGroups(candidateGroups);
        }
    }
}
