/*
 * Converts intermediate catch events between the BPMN model and editor JSON in both directions.
 * fillJsonTypes maps eight stencil ids, covering both the "Catch…" and the "Intermediate…" names,
 * to this converter, and fillBpmnTypes maps IntermediateCatchEvent back to it. On export,
 * getStencilId chooses the stencil from an event-registry type or from the single event
 * definition, and convertElementToJson writes the event properties. On import,
 * convertJsonToElement dispatches on the super stencil id to the matching definition builder.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.editor.language.json.converter.util.BpmnEventConfigurationUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.EventDefinition;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.IntermediateCatchEvent;
import org.flowable.bpmn.model.MessageEventDefinition;
import org.flowable.bpmn.model.SignalEventDefinition;
import org.flowable.bpmn.model.TimerEventDefinition;
import org.flowable.bpmn.model.VariableListenerEventDefinition;

public class CatchEventJsonConverter extends BaseBpmnJsonConverter {
    
    /**
     * Registers this converter in both directions: stencil ids for import and the element class
     * for export.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap, 
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }
    
    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("CatchTimerEvent", CatchEventJsonConverter.class);
        convertersToBpmnMap.put("IntermediateTimerEvent", CatchEventJsonConverter.class);
        convertersToBpmnMap.put("CatchMessageEvent", CatchEventJsonConverter.class);
        convertersToBpmnMap.put("IntermediateMessageEventCatching", CatchEventJsonConverter.class);
        convertersToBpmnMap.put("CatchSignalEvent", CatchEventJsonConverter.class);
        convertersToBpmnMap.put("IntermediateSignalEventCatching", CatchEventJsonConverter.class);
        convertersToBpmnMap.put("IntermediateEventRegistryEventCatching", CatchEventJsonConverter.class);
        convertersToBpmnMap.put("IntermediateVariableListenerEventCatching", CatchEventJsonConverter.class);
    }
    
    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(IntermediateCatchEvent.class, CatchEventJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {

        IntermediateCatchEvent catchEvent = (IntermediateCatchEvent) baseElement;

        // An event-registry type takes precedence over event definitions. For example, an event
        // that has both a registry type and a timer definition exports with the event-registry
        // stencil.
        String eventRegistryEventType = BpmnEventConfigurationUtil.getEventRegistryEventType(catchEvent);
        if (StringUtils.isNotEmpty(eventRegistryEventType)) {
            return "IntermediateEventRegistryEventCatching";
        }

        List<EventDefinition> eventDefinitions = catchEvent.getEventDefinitions();

        // Zero definitions or more than one fall back to the timer stencil, as does any definition
        // type not matched below.
        if (eventDefinitions.size() != 1) {
            return "IntermediateTimerEvent";
        } else {
            EventDefinition eventDefinition = eventDefinitions.get(0);
            if (eventDefinition instanceof MessageEventDefinition) {
                return "IntermediateMessageEventCatching";
            } else if (eventDefinition instanceof SignalEventDefinition) {
                return "IntermediateSignalEventCatching";
            } else if (eventDefinition instanceof TimerEventDefinition) {
                return "IntermediateTimerEvent";
            } else if (eventDefinition instanceof VariableListenerEventDefinition) {
                return "IntermediateVariableListenerEventCatching";
            } else {
                return "IntermediateTimerEvent";
            }
        }
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        IntermediateCatchEvent catchEvent = (IntermediateCatchEvent) baseElement;
        // Generic event properties are written first; inbound event-registry properties are added
        // on top only when a registry event type is present.
        BpmnConverterUtil.addEventProperties(catchEvent, propertiesNode, objectMapper);

        String eventRegistryEventType = BpmnEventConfigurationUtil.getEventRegistryEventType(baseElement);
        if (StringUtils.isNotEmpty(eventRegistryEventType)) {
            BpmnEventConfigurationUtil.addInboundEventPropertiesToElement(propertiesNode, baseElement, context);
        }
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
                    Map<String, String> resourceIdMap, ModelConversionContext context) {

        IntermediateCatchEvent catchEvent = new IntermediateCatchEvent();

        // Dispatch uses the super stencil id, so a stencil id not matched below yields a bare
        // IntermediateCatchEvent with no definition built here.
        String stencilId = BpmnJsonConverterUtil.determineSuperStencilId(elementNode);

        // Both the "Catch…" and the "Intermediate…" stencil names lead to the same builder for
        // each event kind.
        if ("CatchTimerEvent".equals(stencilId)
                || "IntermediateTimerEvent".equals(stencilId)) {

            BpmnConverterUtil.convertJsonToTimerDefinition(elementNode, catchEvent);

        } else if ("CatchMessageEvent".equals(stencilId)
                || "IntermediateMessageEventCatching".equals(stencilId)) {

            BpmnConverterUtil.convertJsonToMessageDefinition(elementNode, catchEvent);

        } else if ("CatchSignalEvent".equals(stencilId)
                || "IntermediateSignalEventCatching".equals(stencilId)) {

            BpmnConverterUtil.convertJsonToSignalDefinition(elementNode, catchEvent);

        } else if ("IntermediateVariableListenerEventCatching".equals(stencilId)) {
            BpmnConverterUtil.convertJsonToVariableListenerDefinition(elementNode, catchEvent);

        } else if ("IntermediateEventRegistryEventCatching".equals(stencilId)) {
            // Event-registry catches read their inbound properties through
            // BpmnEventConfigurationUtil, using the conversion context, rather than through a
            // BpmnConverterUtil builder.
            BpmnEventConfigurationUtil.addInboundEventPropertiesToJson(elementNode, catchEvent, context);
        }

        return catchEvent;
    }
    
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // Properties in the event design set count as handled, in addition to those the superclass
        // handles.
        return super.isHandledDesignProperty(propertyName) || EVENT_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
