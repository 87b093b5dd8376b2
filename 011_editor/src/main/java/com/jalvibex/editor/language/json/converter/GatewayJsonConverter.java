/*
 * Maps the four gateway kinds to editor stencils and back, with no gateway-specific properties. On
 * output, getStencilId tests the element's class. On input, convertJsonToElement tests the
 * resolved stencil id and creates a new gateway of the matching kind. The exclusive gateway is the
 * fallback in both directions, so an unrecognised class or id always ends up exclusive.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Map;

import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.EventGateway;
import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.InclusiveGateway;
import org.flowable.bpmn.model.ParallelGateway;

/**
 * Converts the exclusive, parallel, inclusive and event-based gateways. The default flow of a
 * gateway travels as the "defaultflow" property of its sequence flow (see SequenceFlowJsonConverter
 * and BpmnJsonConverter.linkSequenceFlows).
 */
public class GatewayJsonConverter extends BaseBpmnJsonConverter {

    /**
     * Registers the six JSON ids and the four model classes handled by this converter.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    /**
     * Both spellings of the exclusive and the event-based gateway are accepted on input; output
     * uses "ExclusiveGateway" and "EventGateway".
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("ExclusiveGateway", GatewayJsonConverter.class);
        // This spelling has no branch of its own in convertJsonToElement. It reaches the
        // ExclusiveGateway fallback there, which gives the intended result.
        convertersToBpmnMap.put("Exclusive_Databased_Gateway", GatewayJsonConverter.class);
        convertersToBpmnMap.put("ParallelGateway", GatewayJsonConverter.class);
        convertersToBpmnMap.put("InclusiveGateway", GatewayJsonConverter.class);
        convertersToBpmnMap.put("EventGateway", GatewayJsonConverter.class);
        // convertJsonToElement tests this alternate spelling explicitly, because the fallback
        // there would otherwise turn it into an exclusive gateway.
        convertersToBpmnMap.put("EventbasedGateway", GatewayJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(ExclusiveGateway.class, GatewayJsonConverter.class);
        convertersToJsonMap.put(ParallelGateway.class, GatewayJsonConverter.class);
        convertersToJsonMap.put(InclusiveGateway.class, GatewayJsonConverter.class);
        convertersToJsonMap.put(EventGateway.class, GatewayJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        // The instanceof tests run in the order parallel, inclusive, event. Any other gateway,
        // ExclusiveGateway included, is written as "ExclusiveGateway".
        if (baseElement instanceof ParallelGateway) {
            return "ParallelGateway";
        } else if (baseElement instanceof InclusiveGateway) {
            return "InclusiveGateway";
        } else if (baseElement instanceof EventGateway) {
            return "EventGateway";
        }
        return "ExclusiveGateway";
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        // No element-specific json conversion
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {

        // Example: an id resolving to "EventbasedGateway" becomes an EventGateway.
        // "Exclusive_Databased_Gateway", "ExclusiveGateway" or an unknown id becomes an
        // ExclusiveGateway.
        String stencilId = BpmnJsonConverterUtil.determineSuperStencilId(elementNode);
        if ("ParallelGateway".equals(stencilId)) {
            return new ParallelGateway();
        } else if ("InclusiveGateway".equals(stencilId)) {
            return new InclusiveGateway();
        } else if ("EventGateway".equals(stencilId) || "EventbasedGateway".equals(stencilId)) {
            return new EventGateway();
        }
        return new ExclusiveGateway();
    }
}
