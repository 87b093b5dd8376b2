/*
 * Converts a CMMN user event listener between the editor's JSON shape and the model element, in
 * both directions. Going to JSON, it copies the plan item definition's extension values into named
 * properties, then the expose-to-object and expose-as-message items, then the common properties.
 * Going back, it builds a new UserEventListener and adds an extension element for each property
 * that has a non-empty value, then the expose elements and the common properties. The static fill
 * methods register the class under the stencil id "UserEventListener" and under the
 * UserEventListener model class, so lookups in both directions reach this converter.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.UserEventListener;

public class UserEventListenerJsonConverter extends AbstractEventListenerJsonConverter {

    /**
     * Twelve property keys: five base keys, each paired with a "-run" variant, plus the two expose
     * item keys.
     */
    protected static final Set<String> USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES = new HashSet<>();
    static {
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerpermissiongroups");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerpermissiongroups-run");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenername");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenername-run");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerchannels");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerchannels-run");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerpriority");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerpriority-run");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenericon");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenericon-run");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("exposetoobjectitems");
        USER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("exposeasmessageitems");
    }

    /**
     * Registers this converter in both lookup maps by calling the two fill methods below.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    /**
     * Keys the converter by the same string that getStencilId returns, so a JSON shape with that
     * stencil id is routed here.
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("UserEventListener", UserEventListenerJsonConverter.class);
    }

    /**
     * Keys the converter by model class, so a plan item whose definition is a UserEventListener
     * can be matched to this converter when writing JSON.
     */
    public static void fillCmmnTypes(
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(UserEventListener.class, UserEventListenerJsonConverter.class);
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor,
            BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        // The caller must pass a PlanItem whose definition is a UserEventListener; any other type
        // fails these casts with a ClassCastException.
        PlanItem planItem = (PlanItem) baseElement;
        UserEventListener userEventListener = (UserEventListener) planItem.getPlanItemDefinition();

        // Outgoing connectors are looked up by the plan item's id, not the definition's id.
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));

        // Permission groups and permission users go through different list helpers, with the
        // non-runtime variant used for users; each extension name is mapped to its lower-case JSON
        // property key.
        CmmnJsonConverterUtil.addExtensionValuesToListProperty(planItem.getPlanItemDefinition(),
                "event-listener-permission-groups", "eventlistenerpermissiongroups", propertiesNode);
        CmmnJsonConverterUtil.addExtensionValuesToNonRuntimeListProperty(planItem.getPlanItemDefinition(),
                "event-listener-permission-users", "eventlistenerpermissionusers", propertiesNode);
        CmmnJsonConverterUtil.addExtensionValueToProperty(planItem.getPlanItemDefinition(),
                "event-listener-name", "eventlistenername", propertiesNode);
        CmmnJsonConverterUtil.addExtensionValueToProperty(planItem.getPlanItemDefinition(),
                "event-listener-icon", "eventlistenericon", propertiesNode);
        CmmnJsonConverterUtil.addExtensionValueToProperty(planItem.getPlanItemDefinition(),
                "event-listener-channels", "eventlistenerchannels", propertiesNode);
        CmmnJsonConverterUtil.addExtensionValueToProperty(planItem.getPlanItemDefinition(),
                "event-listener-priority", "eventlistenerpriority", propertiesNode);
        // The expose items are read from the definition's extension element map by name; the two
        // names match the ones written back in convertJsonToElement.
        CmmnModelJsonConverterUtil.addExposeToObjectItems(userEventListener.getExtensionElements().get("exposeToObject"),
                "exposetoobjectitems", propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addExposeAsMessageItems(userEventListener.getExtensionElements().get("exposeAsMessage"),
                "exposeasmessageitems", propertiesNode, objectMapper);

        // Runs after the listener-specific properties, so it writes into the same properties node
        // last.
        convertCommonElementPropertiesToJson(propertiesNode, planItem);
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
            BaseElement parentElement, Map<String, JsonNode> shapeMap,
            CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {
        
        // A fresh element is created on each call; this method does not attach it to parentElement
        // or cmmnModel.
        UserEventListener userEventListener = new UserEventListener();
        // Each value is added only when StringUtils.isNotEmpty is true, so both null and "" are
        // skipped. For example, an eventlistenerpriority of "" leaves the element with no
        // event-listener-priority extension, while "5" adds one holding "5".
        String permissionGroupsValue = getRuntimeOrDefaultPropertyValue("eventlistenerpermissiongroups", elementNode);
        if (StringUtils.isNotEmpty(permissionGroupsValue)) {
            CmmnJsonConverterUtil.addFlowableExtensionElement(userEventListener, "event-listener-permission-groups", permissionGroupsValue);
        }
        // Permission users are read with the same helper as the others.
        String permissionUsersValue = getRuntimeOrDefaultPropertyValue("eventlistenerpermissionusers", elementNode);
        if (StringUtils.isNotEmpty(permissionUsersValue)) {
            CmmnJsonConverterUtil.addFlowableExtensionElement(userEventListener, "event-listener-permission-users", permissionUsersValue);
        }
        String manualActivationName = getRuntimeOrDefaultPropertyValue("eventlistenername", elementNode);
        if (StringUtils.isNotEmpty(manualActivationName)) {
            CmmnJsonConverterUtil.addFlowableExtensionElement(userEventListener, "event-listener-name", manualActivationName);
        }
        String manualActivationIcon = getRuntimeOrDefaultPropertyValue("eventlistenericon", elementNode);
        if (StringUtils.isNotEmpty(manualActivationIcon)) {
            CmmnJsonConverterUtil.addFlowableExtensionElement(userEventListener, "event-listener-icon", manualActivationIcon);
        }
        String manualActivationChannels = getRuntimeOrDefaultPropertyValue("eventlistenerchannels", elementNode);
        if (StringUtils.isNotEmpty(manualActivationChannels)) {
            CmmnJsonConverterUtil.addFlowableExtensionElement(userEventListener, "event-listener-channels", manualActivationChannels);
        }
        String eventListenerPriority = getRuntimeOrDefaultPropertyValue("eventlistenerpriority", elementNode);
        if (StringUtils.isNotEmpty(eventListenerPriority)) {
            CmmnJsonConverterUtil.addFlowableExtensionElement(userEventListener, "event-listener-priority", eventListenerPriority);
        }
        // The JSON keys and element names here mirror the ones used in convertElementToJson, so a
        // round trip keeps the expose items.
        CmmnModelJsonConverterUtil.convertJsonToExposeToObjectElements(elementNode, "exposetoobjectitems", "exposeToObject", userEventListener);
        CmmnModelJsonConverterUtil.convertJsonToExposeAsMessageElements(elementNode, "exposeasmessageitems", "exposeAsMessage", userEventListener);
        // Runs after every extension element has been added.
        convertCommonJsonPropertiesToElement(elementNode, userEventListener);
        
        return userEventListener;
    }
    
    /**
     * Returns a constant, so every element this converter writes gets the same stencil id that
     * fillJsonTypes registers.
     */
    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "UserEventListener";
    }
}
