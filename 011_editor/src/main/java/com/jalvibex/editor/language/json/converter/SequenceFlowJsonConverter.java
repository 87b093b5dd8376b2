/*
 * Converts sequence flows between the editor's JSON shape model and BPMN SequenceFlow objects, and
 * registers itself under the "SequenceFlow" stencil and the SequenceFlow class in the maps passed
 * to fillTypes. convertJsonToElement resolves the source and target through the shape map and the
 * context's id mapping, then copies the condition, skip and default settings. It returns null when
 * either endpoint stays unresolved. convertToJson goes the other way: it builds a child shape with
 * docking positions, bend points, label placement and condition-builder or plain expression
 * properties, then appends it to the shapes array. The known design property set lets
 * isHandledDesignProperty report which properties these two methods already handle.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.language.json.converter.util.ConditionBuilderJsonUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.Activity;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.GraphicInfo;
import org.flowable.bpmn.model.SequenceFlow;

public class SequenceFlowJsonConverter extends BaseBpmnJsonConverter {

    /**
     * Lower-case JSON property names that this converter reads or writes itself;
     * isHandledDesignProperty checks them together with those of the base class.
     */
    private static final Set<String> SEQUENCE_FLOW_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        SEQUENCE_FLOW_KNOWN_DESIGN_PROPERTIES.add("skipexpression");
        SEQUENCE_FLOW_KNOWN_DESIGN_PROPERTIES.add("conditionexpression");
        SEQUENCE_FLOW_KNOWN_DESIGN_PROPERTIES.add("defaultflow");
        SEQUENCE_FLOW_KNOWN_DESIGN_PROPERTIES.add("showdiamondmarker");
        SEQUENCE_FLOW_KNOWN_DESIGN_PROPERTIES.add("conditiontype");
    }

    /**
     * Registers the converter in both directions, so JSON shapes with this stencil and BPMN
     * SequenceFlow objects both reach this class.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("SequenceFlow", SequenceFlowJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(SequenceFlow.class, SequenceFlowJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "SequenceFlow";
    }

    /**
     * Left empty because the overridden convertToJson below builds the whole properties node
     * itself.
     */
    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        // No element-specific json conversion
    }

    /**
     * Returns null instead of a flow when the source or target ref is still empty after
     * resolution, so callers must handle a missing element.
     */
    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {
        SequenceFlow flow = new SequenceFlow();

        JsonNode sourceNode = elementNode.get("source");
        JsonNode targetNode = elementNode.get("target");
        // With a "source" field, the text id is mapped, looked up in shapeMap, and that shape's
        // element id is mapped again. A null at any step leaves the ref unset. For example, source
        // "s1" maps to a shapeMap key whose shape has element id "task1", and mapId("task1")
        // becomes the sourceRef.
        if (sourceNode != null && !sourceNode.isNull()) {
            String bpmnIdentifiedSourceId = context.mapId(sourceNode.asText());
            if (bpmnIdentifiedSourceId != null) {
                JsonNode sourceNodeShape = shapeMap.get(bpmnIdentifiedSourceId);
                if (sourceNodeShape != null) {
                    String sourceId = context.mapId(CommonJsonUtil.getElementId(sourceNodeShape));
                    if (sourceId != null) {
                        flow.setSourceRef(sourceId);
                    }
                }
            }

            // The target is resolved here the same way, but only when a "target" field exists; on
            // this branch the target is read as plain text.
            String bpmnIdentifiedTargetId = targetNode != null ? context.mapId(targetNode.asText()) : null;
            if (bpmnIdentifiedTargetId != null) {
                JsonNode targetNodeShape = shapeMap.get(bpmnIdentifiedTargetId);
                if (targetNodeShape != null) {
                    String targetId = context.mapId(CommonJsonUtil.getElementId(targetNodeShape));
                    if (targetId != null) {
                        flow.setTargetRef(targetId);
                    }
                }
            }

        } else {
            // Without a usable "source" field, the source is found by searching the model's
            // childShapes for a shape that refers to this flow's resourceId. The target is then
            // read from the nested "resourceId" of the target node, not from its text.
            String flowSourceId = CommonJsonUtil.lookForSourceRef(elementNode.get("resourceId").asText(), modelNode.get("childShapes"));
            if (flowSourceId != null) {
                // mapId may return null here, which leaves the sourceRef empty and makes the
                // method return null further down.
                flow.setSourceRef(context.mapId(flowSourceId));
                if (targetNode != null && !targetNode.isNull()) {
                    String bpmnIdentifiedTargetId = context.mapId(targetNode.get("resourceId").asText());
                    if (shapeMap.get(bpmnIdentifiedTargetId) != null) {
                        String targetVal = context.mapId(CommonJsonUtil.getElementId(shapeMap.get(bpmnIdentifiedTargetId)));
                        flow.setTargetRef(targetVal);
                    }
                }
            }
        }

        // A flow only gets properties and is returned when both ends resolved to non-empty ids.
        if (StringUtils.isNotEmpty(flow.getSourceRef()) && StringUtils.isNotEmpty(flow.getTargetRef())) {

            JsonNode conditionNodeExp = CommonJsonUtil.getProperty("conditionexpression", elementNode);
            // The helper receives the raw property node and the name "condition", which is the
            // same targetAttribute value that convertToJson matches when it reads extension
            // elements back. The returned string becomes the plain condition expression.
            String conditionExpression = ConditionBuilderJsonUtil.handleConditionBuilderProperty(conditionNodeExp, "condition", flow);

            if (StringUtils.isNotEmpty(conditionExpression)) {
                flow.setConditionExpression(conditionExpression);
            }

            JsonNode skipNode = CommonJsonUtil.getProperty("skipexpression", elementNode);
            String skipExpression = ConditionBuilderJsonUtil.handleConditionBuilderProperty(skipNode, "skipExpression", flow);
            if (StringUtils.isNotEmpty(skipExpression)) {
                flow.setSkipExpression(skipExpression);
            }

            // The default marker is stored as an "is-default-flow" extension element on the flow
            // itself; the source gateway or activity is not changed here.
            boolean isDefault = CommonJsonUtil.getPropertyValueAsBoolean("defaultflow", elementNode);
            if (isDefault) {
                addExtensionElement("is-default-flow", "true", flow);
            }

            return flow;
        }

        return null;
    }

    @Override
    public void convertToJson(BaseElement baseElement, ActivityProcessor processor, BpmnModel model,
            FlowElementsContainer container, ArrayNode shapesArrayNode, double subProcessX, double subProcessY,
            JsonConversionContext context) {
        SequenceFlow sequenceFlow = (SequenceFlow) baseElement;

        ObjectNode flowNode = BpmnJsonConverterUtil.createChildShape(sequenceFlow.getId(), "SequenceFlow");
        ArrayNode bendPointsArrayNode = objectMapper.createArrayNode();
        ObjectNode dockNode = objectMapper.createObjectNode();
        List<GraphicInfo> flowGraphicInfoList = model.getFlowLocationGraphicInfo(sequenceFlow.getId());
        // Waypoints map as follows: the first is the source position, the last is the target
        // position, and any in between become bend points. With 4 waypoints, indices 1 and 2
        // become bend points. With a single waypoint, source and target share that point.
        if (flowGraphicInfoList != null && !flowGraphicInfoList.isEmpty()) {

            // first entry is the source anchor
            dockNode.put("x", flowGraphicInfoList.get(0).getX());
            dockNode.put("y", flowGraphicInfoList.get(0).getY());
            flowNode.set("sourcePosition", dockNode);

            if (flowGraphicInfoList.size() > 2) {
                for (int i = 1; i < flowGraphicInfoList.size() - 1; i++) {
                    GraphicInfo graphicInfo = flowGraphicInfoList.get(i);
                    dockNode = objectMapper.createObjectNode();
                    dockNode.put("x", graphicInfo.getX());
                    dockNode.put("y", graphicInfo.getY());
                    bendPointsArrayNode.add(dockNode);
                }
            }

            // last entry is the target anchor
            dockNode = objectMapper.createObjectNode();
            dockNode.put("x", flowGraphicInfoList.get(flowGraphicInfoList.size() - 1).getX());
            dockNode.put("y", flowGraphicInfoList.get(flowGraphicInfoList.size() - 1).getY());
            flowNode.set("targetPosition", dockNode);

        } else { // no docker info, use default docker for source and target

            // Without waypoints, the source docks at the middle of its right edge and the target
            // at the middle of its left edge. For example, a source at x=100, y=50, width=100,
            // height=80 gives (200, 90). An end whose graphic info is missing gets no position.
            GraphicInfo sourceGraphicInfo = model.getGraphicInfo(sequenceFlow.getSourceRef());
            if (sourceGraphicInfo != null) {
                dockNode = objectMapper.createObjectNode();
                dockNode.put("x", sourceGraphicInfo.getX() + sourceGraphicInfo.getWidth());
                dockNode.put("y", sourceGraphicInfo.getY() + sourceGraphicInfo.getHeight() / 2.0);
                flowNode.set("sourcePosition", dockNode);
            }

            GraphicInfo targetGraphicInfo = model.getGraphicInfo(sequenceFlow.getTargetRef());
            if (targetGraphicInfo != null) {
                dockNode = objectMapper.createObjectNode();
                dockNode.put("x", targetGraphicInfo.getX());
                dockNode.put("y", targetGraphicInfo.getY() + targetGraphicInfo.getHeight() / 2.0);
                flowNode.set("targetPosition", dockNode);
            }
        }

        // bendPoints is always written, and stays empty when there are two or fewer waypoints.
        flowNode.set("bendPoints", bendPointsArrayNode);
        flowNode.put("source", sequenceFlow.getSourceRef());
        flowNode.put("target", sequenceFlow.getTargetRef());

        ObjectNode propertiesNode = objectMapper.createObjectNode();
        propertiesNode.put("id", sequenceFlow.getId());
        if (StringUtils.isNotEmpty(sequenceFlow.getName())) {
            propertiesNode.put("name", sequenceFlow.getName());
        }
        if (StringUtils.isNotEmpty(sequenceFlow.getDocumentation())) {
            propertiesNode.put("documentation", sequenceFlow.getDocumentation());
        }

        GraphicInfo labelGraphicInfo = model.getLabelGraphicInfo(baseElement.getId());
        // The label offset depends on the model format that getFlowableVersion detects. For the
        // fixed version string, the offset is the position of the source's parent container, or
        // (0, 0) when that container or its graphic info is absent. Otherwise the subprocess
        // offset passed in is used.
        if (labelGraphicInfo != null) {

            double sourceParentX = 0;
            double sourceParentY = 0;
            FlowElement source = model.getFlowElement(sequenceFlow.getSourceRef());
            if (source != null && source.getParentContainer() != null) {

                GraphicInfo sourceParentInfo = model.getGraphicInfo(source.getParentContainer().getId());
                if (sourceParentInfo != null) {
                    sourceParentX = sourceParentInfo.getX();
                    sourceParentY = sourceParentInfo.getY();
                }
            }

            // Models in the 3.17.0 format use the position of the source's parent as label offset
            if ("3.17.0".equals(getFlowableVersion(model))) {
                BpmnJsonConverterUtil.addLabelProperties(propertiesNode, labelGraphicInfo, sourceParentX, sourceParentY);
            } else {
                BpmnJsonConverterUtil.addLabelProperties(propertiesNode, labelGraphicInfo, subProcessX, subProcessY);
            }
        }

        // These flags stop the plain expressions from overwriting condition-builder output written
        // from extension elements.
        boolean conditionExtensionFound = false;
        boolean skipExtensionFound = false;

        // Each "condition" extension element selects the property it fills through its
        // targetAttribute. Elements with any other targetAttribute value are ignored.
        List<ExtensionElement> conditionGroupElements = sequenceFlow.getExtensionElements()
                .get("condition");
        if (conditionGroupElements != null && conditionGroupElements.size() > 0) {

            for (ExtensionElement conditionGroupElement : conditionGroupElements) {

                String targetAttribute = conditionGroupElement.getAttributeValue(null, "targetAttribute");
                if ("condition".equals(targetAttribute)) {
                    conditionExtensionFound = true;
                    ConditionBuilderJsonUtil.buildConditionBuilderJson(conditionGroupElement, "conditionexpression", propertiesNode);

                } else if ("skipExpression".equals(targetAttribute)) {
                    skipExtensionFound = true;
                    ConditionBuilderJsonUtil.buildConditionBuilderJson(conditionGroupElement, "skipexpression", propertiesNode);
                }
            }
        }

        // The plain condition expression is written only when no condition-builder element
        // targeted "condition".
        if (!conditionExtensionFound && StringUtils.isNotEmpty(sequenceFlow.getConditionExpression())) {
            propertiesNode.put("conditionexpression", sequenceFlow.getConditionExpression());
        }

        // The default flag is derived from the source element looked up in the given container,
        // not the whole model. Only ExclusiveGateway and Activity sources are checked, so other
        // source types never mark the flow as default.
        if (StringUtils.isNotEmpty(sequenceFlow.getSourceRef())) {
            FlowElement sourceFlowElement = container.getFlowElement(sequenceFlow.getSourceRef());
            if (sourceFlowElement != null) {
                String defaultFlowId = null;
                if (sourceFlowElement instanceof ExclusiveGateway) {
                    defaultFlowId = ((ExclusiveGateway) sourceFlowElement).getDefaultFlow();
                } else if (sourceFlowElement instanceof Activity) {
                    defaultFlowId = ((Activity) sourceFlowElement).getDefaultFlow();
                }

                if (defaultFlowId != null && defaultFlowId.equals(sequenceFlow.getId())) {
                    propertiesNode.put("defaultflow", true);
                }
            }
        }

        // Likewise, the plain skip expression is used only when no condition-builder element
        // targeted "skipExpression".
        if (!skipExtensionFound) {
            setPropertyValue("skipexpression", sequenceFlow.getSkipExpression(), propertiesNode);
        }

        if (sequenceFlow.getExecutionListeners().size() > 0) {
            BpmnJsonConverterUtil.convertListenersToJson(sequenceFlow.getExecutionListeners(), true, propertiesNode);
        }

        // addRemainingAttributes receives the same propertiesNode that is already attached, so
        // anything it adds still ends up in flowNode.
        flowNode.set("properties", propertiesNode);
        final String stencilId = getStencilId(baseElement);
        addRemainingAttributes(propertiesNode, baseElement, stencilId, context);
        shapesArrayNode.add(flowNode);
    }

    /**
     * Returns "unknown" when there are no definitions attributes or nothing matches. A "palette"
     * definitions attribute with no exporter set yields the fixed version string. Otherwise, if
     * the exporter equals the named designer exporter and has a version, that version is returned.
     * For example, a null exporter without "palette" gives "unknown".
     */
    protected String getFlowableVersion(BpmnModel model) {
        Map<String, List<ExtensionAttribute>> definitionsAttributes = model.getDefinitionsAttributes();

        String flowableVersion = "unknown";
        if (definitionsAttributes != null) {
            if (definitionsAttributes.containsKey("palette") && model.getExporter() == null) {
                flowableVersion = "3.17.0";

            } else if ("Flowable Design".equals(model.getExporter()) && model.getExporterVersion() != null) {
                flowableVersion = model.getExporterVersion();
            }
        }

        return flowableVersion;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // The result is the union of this converter's names and whatever the base class handles.
        return SEQUENCE_FLOW_KNOWN_DESIGN_PROPERTIES.contains(propertyName) || super.isHandledDesignProperty(propertyName);
    }
}
