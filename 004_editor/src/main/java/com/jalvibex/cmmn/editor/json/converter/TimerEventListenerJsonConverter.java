/*
 * Converts timer event listener plan items between the CMMN model and editor JSON. The timer
 * expression is written as a "timerexpression" object holding "timeduration". When read, the
 * property may be either that object or a plain text value. The common event listener properties
 * go through the base class helpers in both directions.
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
import org.flowable.cmmn.model.TimerEventListener;

/**
 * Converts a TimerEventListener plan item and its timer expression between the CMMN model and the
 * editor JSON. The timer travels as ReactivateEventListenerJsonConverter carries its timer.
 */
public class TimerEventListenerJsonConverter extends AbstractEventListenerJsonConverter {

    /**
     * Marks "timerexpression" as handled, in addition to the parent's properties, so it is not
     * treated as an unknown design property.
     */
    protected static final Set<String> TIMER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        TIMER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("timerexpression");
    }

    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    /**
     * Only the "TimerEventListener" stencil is mapped to this converter for reading.
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("TimerEventListener", TimerEventListenerJsonConverter.class);
    }

    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(TimerEventListener.class, TimerEventListenerJsonConverter.class);
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement,
            CmmnModel cmmnModel, JsonConversionContext context) {

        PlanItem planItem = (PlanItem) baseElement;
        TimerEventListener timerEventListener = (TimerEventListener) planItem.getPlanItemDefinition();
        // Outgoing connectors are keyed by the plan item id, not the definition id.
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));

        // A null or empty expression writes no "timerexpression" object at all.
        if (StringUtils.isNotEmpty(timerEventListener.getTimerExpression())) {
            ObjectNode timerNode = propertiesNode.putObject("timerexpression");
            timerNode.put("timeduration", timerEventListener.getTimerExpression());
        }

        convertCommonElementPropertiesToJson(propertiesNode, planItem);
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement,
            Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        TimerEventListener timerEventListener = new TimerEventListener();

        JsonNode timerExpressionNode = CommonJsonUtil.getProperty("timerexpression", elementNode);
        String timerExpressionValue = null;
        // An object node yields its "timeduration" text, or null when that key is missing. Any
        // other non-null node yields its own text, which covers an expression stored as a plain
        // string.
        if (timerExpressionNode != null && timerExpressionNode.isObject()) {
            timerExpressionValue = timerExpressionNode.path("timeduration").asText(null);
        } else if (timerExpressionNode != null) {
            timerExpressionValue = timerExpressionNode.asText(null);
        }

        // Null or empty values leave the expression unset. Exactly one trailing "T" or "t" is
        // removed: "PT15MT" becomes "PT15M". "R5/PT15M" ends in "M" and is kept as it is.
        if (StringUtils.isNotEmpty(timerExpressionValue)) {
            // Make sure to remove trailing 'T' if needed
            if (timerExpressionValue.toLowerCase().endsWith("t")) {
                timerExpressionValue = timerExpressionValue.substring(0, timerExpressionValue.length() - 1);
            }
            timerEventListener.setTimerExpression(timerExpressionValue);
        }

        // The common properties are copied after the timer, onto the same new listener.
        convertCommonJsonPropertiesToElement(elementNode, timerEventListener);
        return timerEventListener;
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        // The stencil is fixed; no custom stencil id is consulted.
        return "TimerEventListener";
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || TIMER_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
