/*
 * Maps BPMN end events to editor stencils and back. On output, getStencilId picks the stencil from
 * the element's first event definition, and convertElementToJson writes the shared event
 * properties through BpmnConverterUtil. On input, convertJsonToElement builds a fresh EndEvent and
 * adds an error or terminate definition, chosen by the resolved stencil id. The static fill
 * methods register this class under three stencil ids and the EndEvent class, so both lookup maps
 * route every end event here.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Map;

import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.ErrorEventDefinition;
import org.flowable.bpmn.model.EventDefinition;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.TerminateEventDefinition;

/**
 * Converts end events in both directions: EndNoneEvent, EndTerminateEvent with its terminate flags
 * and EndErrorEvent with its error code. The first event definition decides the stencil.
 */
public class EndEventJsonConverter extends BaseBpmnJsonConverter {

    /**
     * Fills both registries at once. Calling it again only overwrites the same keys with the same
     * class.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        // All three ids lead to one class. The id resolved at conversion time decides which
        // definition, if any, is built.
        convertersToBpmnMap.put("EndNoneEvent", EndEventJsonConverter.class);
        convertersToBpmnMap.put("EndTerminateEvent", EndEventJsonConverter.class);
        convertersToBpmnMap.put("EndErrorEvent", EndEventJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        // One entry covers every end event whatever its definitions, so getStencilId has to tell
        // them apart.
        convertersToJsonMap.put(EndEvent.class, EndEventJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        EndEvent endEvent = (EndEvent) baseElement;
        // With no definitions, or with a first definition of another kind such as a message or
        // signal definition, control falls through to EndNoneEvent. Definitions after the first
        // are never examined.
        if (!endEvent.getEventDefinitions().isEmpty()) {
            EventDefinition eventDefinition = endEvent.getEventDefinitions().get(0);
            if (eventDefinition instanceof TerminateEventDefinition) {
                return "EndTerminateEvent";
            } else if (eventDefinition instanceof ErrorEventDefinition) {
                return "EndErrorEvent";
            }
        }
        return "EndNoneEvent";
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        // The cast relies on this converter being reached only through the EndEvent registration.
        BpmnConverterUtil.addEventProperties((EndEvent) baseElement, propertiesNode, objectMapper);
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {

        EndEvent endEvent = new EndEvent();
        // The resolved id, not the raw node, chooses the branch. Any id other than the error and
        // terminate ones yields a plain end event with no definitions, for example "EndNoneEvent".
        String stencilId = BpmnJsonConverterUtil.determineSuperStencilId(elementNode);
        if ("EndErrorEvent".equals(stencilId)) {
            BpmnConverterUtil.convertJsonToErrorDefinition(elementNode, endEvent);

        } else if ("EndTerminateEvent".equals(stencilId)) {
            TerminateEventDefinition eventDefinition = new TerminateEventDefinition();
            // The two flags are read and set independently, so one shape may carry both
            // terminate-all and terminate-multi-instance.
            eventDefinition.setTerminateAll(CommonJsonUtil.getPropertyValueAsBoolean("terminateall", elementNode));
            eventDefinition.setTerminateMultiInstance(CommonJsonUtil.getPropertyValueAsBoolean("terminateMultiInstance", elementNode));
            endEvent.getEventDefinitions().add(eventDefinition);
        }
        return endEvent;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // Adds the shared event property names to the names the base class already treats as
        // handled.
        return super.isHandledDesignProperty(propertyName) || EVENT_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
