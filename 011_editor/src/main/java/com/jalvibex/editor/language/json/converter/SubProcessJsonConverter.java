package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Map;

import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.GraphicInfo;
import org.flowable.bpmn.model.SubProcess;

/**
 * Converts the expanded sub-process and its child shapes in both directions. The children go
 * through the ActivityProcessor, with bounds relative to the sub-process as BpmnDIUtil reads them.
 */
public class SubProcessJsonConverter extends BaseBpmnJsonConverter {

    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    /**
     * The spellings BpmnDIUtil treats as an expanded container; output is "ExpandedSubProcess".
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("ExpandedSubProcess", SubProcessJsonConverter.class);
        convertersToBpmnMap.put("SubProcess", SubProcessJsonConverter.class);
        convertersToBpmnMap.put("Subprocess", SubProcessJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(SubProcess.class, SubProcessJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "ExpandedSubProcess";
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        // The children are added in convertToJson
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {
        return new SubProcess();
    }

    /**
     * The shape is the one the base method adds last; its children are placed relative to the
     * sub-process bounds.
     */
    @Override
    public void convertToJson(BaseElement baseElement, ActivityProcessor processor, BpmnModel model, FlowElementsContainer container,
            ArrayNode shapesArrayNode, double subProcessX, double subProcessY, JsonConversionContext context) {
        super.convertToJson(baseElement, processor, model, container, shapesArrayNode, subProcessX, subProcessY, context);
        GraphicInfo graphicInfo = model.getGraphicInfo(baseElement.getId());
        ArrayNode childShapesNode = (ArrayNode) shapesArrayNode.get(shapesArrayNode.size() - 1).get("childShapes");
        processor.processFlowElements((SubProcess) baseElement, model, childShapesNode, context,
                graphicInfo != null ? graphicInfo.getX() : 0, graphicInfo != null ? graphicInfo.getY() : 0);
    }

    /**
     * The children are converted once the sub-process is in its parent, so that they are also
     * registered in the enclosing containers.
     */
    @Override
    public FlowElement convertToBpmnModel(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement,
            Map<String, JsonNode> shapeMap, Map<String, String> formKeyMap, ModelConversionContext context, BpmnModel bpmnModel) {
        FlowElement subProcess = super.convertToBpmnModel(elementNode, modelNode, processor, parentElement, shapeMap, formKeyMap, context, bpmnModel);
        processor.processJsonElements(elementNode.get("childShapes"), modelNode, subProcess, shapeMap, formKeyMap, context, bpmnModel);
        return subProcess;
    }
}
