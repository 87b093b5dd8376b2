/*
 * Registers and builds the event sub-process. It reuses SubProcessJsonConverter for the child
 * shapes in both directions and overrides only the stencil id and the element created from JSON.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Map;

import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.EventSubProcess;
import org.flowable.bpmn.model.FlowElement;

/**
 * Converts the event sub-process and its child shapes like the expanded sub-process. Its start
 * events keep their interrupting flag through StartEventJsonConverter.
 */
public class EventSubProcessJsonConverter extends SubProcessJsonConverter {

    /**
     * The unqualified calls resolve to this class's static fill methods, not the inherited ones,
     * so the expanded sub-process ids stay with SubProcessJsonConverter.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    /**
     * "EventSubprocess" is the id BpmnJsonConverterUtil maps the old cloud stencil to.
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        // Both spellings are accepted on input. Output always writes "EventSubProcess", the value
        // getStencilId returns.
        convertersToBpmnMap.put("EventSubProcess", EventSubProcessJsonConverter.class);
        convertersToBpmnMap.put("EventSubprocess", EventSubProcessJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(EventSubProcess.class, EventSubProcessJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "EventSubProcess";
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {
        // Returns an empty EventSubProcess. The inherited convertToBpmnModel then converts the
        // child shapes into it once it sits in its parent.
        return new EventSubProcess();
    }
}
