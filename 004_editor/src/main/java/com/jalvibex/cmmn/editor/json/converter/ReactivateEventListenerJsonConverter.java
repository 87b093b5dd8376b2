/*
 * Converts a CMMN reactivate event listener plan item to and from editor JSON. Export writes the
 * three conditions of the default reactivation rule, each under its plain name when it reads
 * exactly "true" or "false" in any case and under the "-run" name otherwise, then the permission
 * groups and users and an optional timer duration object. Import reads each condition back,
 * creates a ReactivationRule only once a condition is non-empty and not "false", and stores
 * permissions and the timer as Flowable extension elements. Each direction finishes with the base
 * class's common plan item properties. Static fill methods register the converter under the
 * stencil id "ReactivateEventListener".
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.ReactivateEventListener;
import org.flowable.cmmn.model.ReactivationRule;

public class ReactivateEventListenerJsonConverter extends AbstractEventListenerJsonConverter {

    /**
     * Names reported as handled by isHandledDesignProperty besides the base set; each condition
     * and permission name is listed both plain and with its "-run" variant.
     */
    protected static final Set<String> REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerpermissiongroups");
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerpermissiongroups-run");
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerpermissionusers");
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("eventlistenerpermissionusers-run");
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("directactivationcondition");
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("directactivationcondition-run");
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("ignoreactivationcondition");
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("ignoreactivationcondition-run");
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("defaultactivationcondition");
        REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("defaultactivationcondition-run");
    }

    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("ReactivateEventListener", ReactivateEventListenerJsonConverter.class);
    }

    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(ReactivateEventListener.class, ReactivateEventListenerJsonConverter.class);
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement,
            CmmnModel cmmnModel, JsonConversionContext context) {

        // Both casts assume a PlanItem whose definition is a ReactivateEventListener; anything
        // else throws ClassCastException.
        PlanItem planItem = (PlanItem) baseElement;
        ReactivateEventListener reactivateEventListener = (ReactivateEventListener) planItem.getPlanItemDefinition();
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));

        // Without a default rule, none of the six condition properties is written.
        ReactivationRule reactivationRule = reactivateEventListener.getDefaultReactivationRule();
        if (reactivationRule != null) {
            if (StringUtils.isNotEmpty(reactivationRule.getActivateCondition())) {
                // "TRUE" is written under directactivationcondition, while an expression such as
                // "${count > 1}" goes under directactivationcondition-run.
                if ("true".equalsIgnoreCase(reactivationRule.getActivateCondition()) ||
                        "false".equalsIgnoreCase(reactivationRule.getActivateCondition())) {
                    setPropertyValue("directactivationcondition", reactivationRule.getActivateCondition(), propertiesNode);

                } else {
                    setPropertyValue("directactivationcondition-run", reactivationRule.getActivateCondition(), propertiesNode);
                }
            }
            
            // Same split as the activate condition: a literal boolean goes to the plain name,
            // anything else to the "-run" name.
            if (StringUtils.isNotEmpty(reactivationRule.getIgnoreCondition())) {
                if ("true".equalsIgnoreCase(reactivationRule.getIgnoreCondition()) ||
                        "false".equalsIgnoreCase(reactivationRule.getIgnoreCondition())) {
                    setPropertyValue("ignoreactivationcondition", reactivationRule.getIgnoreCondition(), propertiesNode);

                } else {
                    setPropertyValue("ignoreactivationcondition-run", reactivationRule.getIgnoreCondition(), propertiesNode);
                }
            }
            
            // Same split again for the default condition.
            if (StringUtils.isNotEmpty(reactivationRule.getDefaultCondition())) {
                if ("true".equalsIgnoreCase(reactivationRule.getDefaultCondition()) ||
                        "false".equalsIgnoreCase(reactivationRule.getDefaultCondition())) {
                    setPropertyValue("defaultactivationcondition", reactivationRule.getDefaultCondition(), propertiesNode);

                } else {
                    setPropertyValue("defaultactivationcondition-run", reactivationRule.getDefaultCondition(), propertiesNode);
                }
            }
        }
        
        // Values of the named extension elements are copied into a list property for the editor;
        // groups and users use separate keys.
        CmmnJsonConverterUtil.addExtensionValuesToListProperty(reactivateEventListener, "event-listener-permission-groups", 
                "eventlistenerpermissiongroups", propertiesNode);
        CmmnJsonConverterUtil.addExtensionValuesToListProperty(reactivateEventListener, "event-listener-permission-users", 
                "eventlistenerpermissionusers", propertiesNode);
        
        // The null default means an absent extension element yields null and no timer property is
        // written.
        String timerExpressionValue = CmmnJsonConverterUtil.getExtensionElementTextOrDefault(reactivateEventListener, 
                "event-listener-timer-expression", null);
        
        if (StringUtils.isNotEmpty(timerExpressionValue)) {
            // Nested as an object with "timeduration", the same field convertJsonToElement reads
            // first.
            ObjectNode timerNode = propertiesNode.putObject("eventlistenertimerexpression");
            timerNode.put("timeduration", timerExpressionValue);
        }
        
        convertCommonElementPropertiesToJson(propertiesNode, planItem);
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement,
            Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        ReactivateEventListener reactivateEventListener = new ReactivateEventListener();
        
        // Created lazily and shared by the three conditions, so one rule collects every condition
        // that is set.
        ReactivationRule reactivationRule = null;
        String directActivationCondition = CommonJsonUtil.getRuntimeOrDefaultPropertyValue(
                "directactivationcondition", elementNode);
        
        // A "false" value in any case counts as no condition; "False" is skipped, while "true"
        // creates a rule whose activate condition is "true".
        if (StringUtils.isNotEmpty(directActivationCondition) && !"false".equalsIgnoreCase(directActivationCondition)) {
            reactivationRule = new ReactivationRule();
            reactivationRule.setActivateCondition(directActivationCondition);
        }
        
        String ignoreActivationCondition = CommonJsonUtil.getRuntimeOrDefaultPropertyValue(
                "ignoreactivationcondition", elementNode);
        
        if (StringUtils.isNotEmpty(ignoreActivationCondition) && !"false".equalsIgnoreCase(ignoreActivationCondition)) {
            // Created here only if the activate condition did not already create the rule.
            if (reactivationRule == null) {
                reactivationRule = new ReactivationRule();
            }
            reactivationRule.setIgnoreCondition(ignoreActivationCondition);
        }
        
        String defaultActivationCondition = CommonJsonUtil.getRuntimeOrDefaultPropertyValue(
                "defaultactivationcondition", elementNode);
        
        if (StringUtils.isNotEmpty(defaultActivationCondition) && !"false".equalsIgnoreCase(defaultActivationCondition)) {
            if (reactivationRule == null) {
                reactivationRule = new ReactivationRule();
            }
            reactivationRule.setDefaultCondition(defaultActivationCondition);
        }
        
        // When no condition qualifies, the setter is never called and the listener keeps whatever
        // default rule it starts with.
        if (reactivationRule != null) {
            reactivateEventListener.setDefaultReactivationRule(reactivationRule);
        }

        // A non-empty value is stored as a single extension element; empty values add nothing.
        String permissionGroupsValue = getRuntimeOrDefaultPropertyValue("eventlistenerpermissiongroups", elementNode);
        if (StringUtils.isNotEmpty(permissionGroupsValue)) {
            CmmnJsonConverterUtil.addFlowableExtensionElement(reactivateEventListener, "event-listener-permission-groups", permissionGroupsValue);
        }
        
        String permissionUsersValue = getRuntimeOrDefaultPropertyValue("eventlistenerpermissionusers", elementNode);
        if (StringUtils.isNotEmpty(permissionUsersValue)) {
            CmmnJsonConverterUtil.addFlowableExtensionElement(reactivateEventListener, "event-listener-permission-users", permissionUsersValue);
        }

        // Two accepted shapes: an object whose "timeduration" field holds the value, or any other
        // non-null node whose text is used as is, for example "PT5M".
        JsonNode timerExpressionNode = CommonJsonUtil.getProperty("eventlistenertimerexpression", elementNode);
        String timerExpressionValue = null;
        if (timerExpressionNode != null && timerExpressionNode.isObject()) {
            // asText(null) returns null for a missing field, which the emptiness check below then
            // skips.
            String timerDuration = timerExpressionNode.path("timeduration").asText(null);
            if (StringUtils.isNotEmpty(timerDuration)) {
                timerExpressionValue = timerDuration;    
            }
            
        } else if (timerExpressionNode != null) {
            timerExpressionValue = timerExpressionNode.asText(null);
        }
        
        if (StringUtils.isNotEmpty(timerExpressionValue)) {
            // Make sure to remove trailing 'T' if needed
            if (timerExpressionValue.toLowerCase().endsWith("t")) {
                timerExpressionValue = timerExpressionValue.substring(0, timerExpressionValue.length() - 1);
            }
            CmmnJsonConverterUtil.addFlowableExtensionElement(reactivateEventListener, "event-listener-timer-expression", timerExpressionValue);
        }

        // Common plan item properties are applied last, after the listener-specific extension
        // elements have been added.
        convertCommonJsonPropertiesToElement(elementNode, reactivateEventListener);
        return reactivateEventListener;
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "ReactivateEventListener";
    }
    
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A property counts as handled if either the base class or this converter's set accepts
        // it.
        return super.isHandledDesignProperty(propertyName) ||
                REACTIVATE_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
