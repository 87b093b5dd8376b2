/*
 * Defines the two-way conversion of a container's flow elements. processFlowElements writes BPMN
 * elements into the editor's JSON array, and processJsonElements reads a JSON shape back into
 * BPMN.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Map;

import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElementsContainer;

public interface ActivityProcessor {

    /**
     * The subProcessX and subProcessY arguments carry the enclosing sub-process's coordinates into
     * the conversion.
     */
    void processFlowElements(FlowElementsContainer container, BpmnModel model, ArrayNode propertiesNode,
            JsonConversionContext context, double subProcessX, double subProcessY);

    /**
     * The parentElement argument is the element the converted shape belongs under. The shapeMap
     * and formKeyMap arguments supply lookups for shapes and form keys to the JSON-to-BPMN
     * conversion.
     */
    void processJsonElements(JsonNode shapeNode, JsonNode modelNode, BaseElement parentElement, Map<String, JsonNode> shapeMap,
            Map<String, String> formKeyMap, ModelConversionContext modelConversionContext, BpmnModel bpmnModel);
}
