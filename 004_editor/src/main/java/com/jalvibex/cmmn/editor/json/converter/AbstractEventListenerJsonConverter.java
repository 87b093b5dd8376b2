/*
 * Shared base for event listener converters that moves a listener's available condition between
 * the editor JSON and the CMMN EventListener definition. The condition lives under
 * 'availablecondition', possibly in condition builder form. When converting JSON to the model,
 * 'availablecondition-run' is read as a plain-text fallback. Subclasses call the two protected
 * helpers from their own conversion methods, and both property names count as handled design
 * properties.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.ConditionBuilderJsonUtil;
import com.jalvibex.json.common.CommonJsonUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.EventListener;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.PlanItemDefinition;

public abstract class AbstractEventListenerJsonConverter extends BaseCmmnJsonConverter {

    protected static final Set<String> EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("availablecondition");

        // fallback property for the available condition
        EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("availablecondition-run");
    }

    protected void convertCommonElementPropertiesToJson(ObjectNode propertiesNode, PlanItem baseElement) {
        PlanItemDefinition planItemDefinition = baseElement.getPlanItemDefinition();
        // Plan items whose definition is not an EventListener are left untouched, so no
        // 'availablecondition' property is written for them.
        if (planItemDefinition instanceof EventListener eventListener) {
            ConditionBuilderJsonUtil.buildPropertyWithPossibleConditionBuilderJson(
                    eventListener.getAvailableConditionExpression(), "availablecondition", propertiesNode, eventListener, "condition");
        }
    }

    protected void convertCommonJsonPropertiesToElement(JsonNode elementNode, EventListener eventListener) {
        JsonNode property = CommonJsonUtil.getProperty("availablecondition", elementNode);
        String localAvailabilityCondition = ConditionBuilderJsonUtil.handleConditionBuilderProperty(property, "condition", eventListener, "condition");

        // The primary property wins: the fallback is read only when the condition builder result
        // is null or empty.
        if (StringUtils.isNotEmpty(localAvailabilityCondition)) {
            eventListener.setAvailableConditionExpression(localAvailabilityCondition);
        } else {

            // fallback property for the available condition
            localAvailabilityCondition = CommonJsonUtil.getPropertyValueAsString("availablecondition-run", elementNode);
            // If both properties are empty, the listener's existing condition expression is left
            // as it was.
            if (StringUtils.isNotEmpty(localAvailabilityCondition)) {
                eventListener.setAvailableConditionExpression(localAvailabilityCondition);
            }
        }
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
