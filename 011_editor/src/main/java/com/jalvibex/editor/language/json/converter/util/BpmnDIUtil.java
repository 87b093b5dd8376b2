/*
 * Converts the editor's JSON diagram, a tree of childShapes with bounds, source and target
 * references and edge positions or dockers, into BPMN diagram-interchange data on a BpmnModel:
 * shape bounds, edge waypoints, docker points and label positions. Calls must run in order:
 * readShapeDI fills shapeMap, sourceRefMap and the per-edge offset map and stores each shape's
 * bounds in the model; filterAllEdges then pairs each edge with its source and target shapes from
 * those maps; readEdgeDI finally builds the edges from the model's stored bounds. Edges that carry
 * sourcePosition and targetPosition are copied point by point, while docker-based edges are
 * clipped against java.awt.geom outlines of the shapes they join. The stencil lists and lineWidth
 * are static state shared by every geometry helper.
 */
package com.jalvibex.editor.language.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.constants.EditorJsonConstants;
import com.jalvibex.editor.constants.StencilConstants;
import com.jalvibex.editor.language.json.converter.BpmnJsonConverterUtil;
import com.jalvibex.json.common.CommonJsonUtil;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.flowable.bpmn.model.BpmnDiEdge;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.GraphicInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and keeps no per-call state; the caller-supplied maps and the model carry
 * all results between calls.
 */
public class BpmnDIUtil implements EditorJsonConstants, StencilConstants {

    /**
     * Used only to report edges skipped for a missing source or target, at info level.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(BpmnDIUtil.class);

    /**
     * Stencil ids whose outline is an elliptical ring when a docker-based edge is clipped; matched
     * with List.contains, so ids must match exactly, including case and both spellings.
     */
    private static final List<String> DI_CIRCLES = new ArrayList<>();
    /**
     * Stencil ids clipped against a rectangular frame the size of the shape's bounds.
     */
    private static final List<String> DI_RECTANGLES = new ArrayList<>();
    /**
     * Stencil ids clipped against a diamond drawn through the midpoints of the shape's bounds.
     */
    private static final List<String> DI_GATEWAY = new ArrayList<>();

    /**
     * Thickness of every outline ring and of the sliver that gives a line an area; it is a mutable
     * static, so changing it alters the geometry of every later call.
     */
    protected static double lineWidth;

    static {
        DI_CIRCLES.add("StartErrorEvent");
        DI_CIRCLES.add("StartMessageEvent");
        DI_CIRCLES.add("StartNoneEvent");
        DI_CIRCLES.add("StartTimerEvent");
        DI_CIRCLES.add("StartSignalEvent");
        DI_CIRCLES.add("StartEventRegistryEvent");
        DI_CIRCLES.add("StartVariableListenerEvent");
        DI_CIRCLES.add("BoundaryErrorEvent");
        DI_CIRCLES.add("IntermediateErrorEventBoundary");
        DI_CIRCLES.add("BoundarySignalEvent");
        DI_CIRCLES.add("IntermediateSignalEventBoundary");
        DI_CIRCLES.add("BoundaryTimerEvent");
        DI_CIRCLES.add("IntermediateTimerEventBoundary");
        DI_CIRCLES.add("BoundaryMessageEvent");
        DI_CIRCLES.add("IntermediateMessageEventBoundary");
        DI_CIRCLES.add("BoundaryCancelEvent");
        DI_CIRCLES.add("IntermediateCancelEventBoundary");
        DI_CIRCLES.add("BoundaryCompensationEvent");
        DI_CIRCLES.add("IntermediateCompensationEventBoundary");
        DI_CIRCLES.add("IntermediateEventRegistryEventBoundary");
        DI_CIRCLES.add("IntermediateVariableListenerEventBoundary");
        DI_CIRCLES.add("CatchMessageEvent");
        DI_CIRCLES.add("IntermediateMessageEventCatching");
        DI_CIRCLES.add("CatchSignalEvent");
        DI_CIRCLES.add("IntermediateSignalEventCatching");
        DI_CIRCLES.add("CatchTimerEvent");
        DI_CIRCLES.add("IntermediateTimerEvent");
        DI_CIRCLES.add("IntermediateEventRegistryEventCatching");
        DI_CIRCLES.add("IntermediateVariableListenerEventCatching");
        DI_CIRCLES.add("ThrowNoneEvent");
        DI_CIRCLES.add("IntermediateEvent");
        DI_CIRCLES.add("ThrowSignalEvent");
        DI_CIRCLES.add("IntermediateSignalEventThrowing");
        DI_CIRCLES.add("IntermediateCompensationThrowing");
        DI_CIRCLES.add("EndNoneEvent");
        DI_CIRCLES.add("EndErrorEvent");
        DI_CIRCLES.add("EndCancelEvent");
        DI_CIRCLES.add("EndTerminateEvent");

        DI_RECTANGLES.add("CallActivity");
        DI_RECTANGLES.add("SubProcess");
        DI_RECTANGLES.add("Subprocess");
        DI_RECTANGLES.add("ExpandedSubProcess");
        DI_RECTANGLES.add("CollapsedSubProcess");
        DI_RECTANGLES.add("CollapsedSubprocess");
        DI_RECTANGLES.add("EventSubProcess");
        DI_RECTANGLES.add("EventSubprocess");
        DI_RECTANGLES.add("AdhocSubProcess");
        DI_RECTANGLES.add("BusinessRule");
        DI_RECTANGLES.add("BusinessRuleTask");
        DI_RECTANGLES.add("MailTask");
        DI_RECTANGLES.add("EmailTask");
        DI_RECTANGLES.add("ManualTask");
        DI_RECTANGLES.add("ReceiveTask");
        DI_RECTANGLES.add("ReceiveEventTask");
        DI_RECTANGLES.add("ScriptTask");
        DI_RECTANGLES.add("SendTask");
        DI_RECTANGLES.add("ServiceTask");
        DI_RECTANGLES.add("UserTask");
        DI_RECTANGLES.add("FormTask");
        DI_RECTANGLES.add("SendEventTask");
        DI_RECTANGLES.add("SendAndReceiveEventTask");
        DI_RECTANGLES.add("Task");
        DI_RECTANGLES.add("CamelTask");
        DI_RECTANGLES.add("MuleTask");
        DI_RECTANGLES.add("HttpTask");
        DI_RECTANGLES.add("DmnTask");
        DI_RECTANGLES.add("DecisionTask");
        DI_RECTANGLES.add("ShellTask");
        DI_RECTANGLES.add("CaseTask");
        DI_RECTANGLES.add("VariableActivity");
        DI_RECTANGLES.add("ServiceRegistryTask");
        DI_RECTANGLES.add("ExternalWorkerTask");
        DI_RECTANGLES.add("AuditTask");
        DI_RECTANGLES.add("GenerateDocumentTask");
        DI_RECTANGLES.add("CreateConversationActivity");
        DI_RECTANGLES.add("SendMessageActivity");
        DI_RECTANGLES.add("TextAnnotation");
        DI_RECTANGLES.add("DataObject");
        DI_RECTANGLES.add("DataStore");

        DI_GATEWAY.add("EventGateway");
        DI_GATEWAY.add("EventbasedGateway");
        DI_GATEWAY.add("ExclusiveGateway");
        DI_GATEWAY.add("Exclusive_Databased_Gateway");
        DI_GATEWAY.add("InclusiveGateway");
        DI_GATEWAY.add("ParallelGateway");

        // 0.05 keeps the rings and line slivers thin enough that the point found by intersection
        // sits on the drawn border.
        lineWidth = 0.05;
    }

    /**
     * Same walk with an idMapper that leaves ids unchanged.
     */
    public static void readShapeDI(JsonNode objectNode, double parentX, double parentY, Map<String, JsonNode> shapeMap,
        Map<String, JsonNode> sourceRefMap, BpmnModel bpmnModel, Map<String, GraphicInfo> sequenceFlowOffsetMap) {
        readShapeDI(objectNode, parentX, parentY, shapeMap, sourceRefMap, bpmnModel, Function.identity(), sequenceFlowOffsetMap);
    }
    
    /**
     * Recursive walk over childShapes: parentX and parentY are the absolute top-left of the
     * containing shape, 0 at the root, and are added to each child's relative bounds.
     */
    public static void readShapeDI(JsonNode objectNode, double parentX, double parentY, Map<String, JsonNode> shapeMap,
                    Map<String, JsonNode> sourceRefMap, BpmnModel bpmnModel,
                                   Function<String, String> idMapper, Map<String, GraphicInfo> sequenceFlowOffsetMap) {
        // A node without childShapes is a leaf, which ends the recursion.
        if (objectNode.get("childShapes") != null) {
            for (JsonNode jsonChildNode : objectNode.get("childShapes")) {

                // Edge stencils are kept out of shapeMap and the model's bounds; they are handled
                // in the else branch.
                String stencilId = BpmnJsonConverterUtil.determineSuperStencilId(jsonChildNode);
                // need all shapes for additional info on edges
                if (!"SequenceFlow".equals(stencilId) && !"Association".equals(stencilId) && !"Association_Undirected".equals(stencilId)
                        && !"AssociationUndirected".equals(stencilId) && !"MessageFlow".equals(stencilId)) {

                    GraphicInfo graphicInfo = new GraphicInfo();
                    JsonNode boundsNode = jsonChildNode.get("bounds");
                    ObjectNode upperLeftNode = (ObjectNode) boundsNode.get("upperLeft");
                    ObjectNode lowerRightNode = (ObjectNode) boundsNode.get("lowerRight");
                    graphicInfo.setX(upperLeftNode.get("x").asDouble() + parentX);
                    graphicInfo.setY(upperLeftNode.get("y").asDouble() + parentY);
                    // Width and height stay relative: upperLeft.x 20, lowerRight.x 120 under
                    // parentX 100 give X 120 and width 120 - 120 + 100 = 100.
                    graphicInfo.setWidth(lowerRightNode.get("x").asDouble() - graphicInfo.getX() + parentX);
                    graphicInfo.setHeight(lowerRightNode.get("y").asDouble() - graphicInfo.getY() + parentY);

                    // shapeMap is keyed by the mapped resourceId, while the model's bounds use the
                    // mapped element id, so every later lookup must pass ids through the same
                    // idMapper.
                    String childShapeId = idMapper.apply(jsonChildNode.get("resourceId").asText());
                    String elementId = idMapper.apply(CommonJsonUtil.getElementId(jsonChildNode));
                    bpmnModel.addGraphicInfo(elementId, graphicInfo);
                    // The label is shifted by the same parent origin as the shape, which makes its
                    // position absolute too.
                    addLabelGraphicInfo(bpmnModel, jsonChildNode, elementId, parentX, parentY);
                    shapeMap.put(childShapeId, jsonChildNode);
                    // outgoing is expected to be a JSON array of objects carrying a resourceId.
                    ArrayNode outgoingNode = (ArrayNode) jsonChildNode.get("outgoing");
                    if (outgoingNode != null && outgoingNode.size() > 0) {
                        for (JsonNode outgoingChildNode : outgoingNode) {
                            JsonNode resourceNode = outgoingChildNode.get("resourceId");
                            if (resourceNode != null) {
                                // Maps each outgoing flow's id to the shape it leaves;
                                // filterAllEdges relies on this when an edge has no source field,
                                // and a flow listed by two shapes keeps the later one.
                                sourceRefMap.put(idMapper.apply(resourceNode.asText()), jsonChildNode);
                            }
                        }
                    }
                    // Children of an ordinary container are offset by the container's absolute
                    // top-left, while children of a collapsed subprocess restart at origin 0,0.
                    if (!"CollapsedSubProcess".equals(stencilId) && !"CollapsedSubprocess".equals(stencilId)) {
                        readShapeDI(jsonChildNode, graphicInfo.getX(), graphicInfo.getY(), shapeMap, sourceRefMap, bpmnModel, idMapper, sequenceFlowOffsetMap);
                    } else {
                        readShapeDI(jsonChildNode, 0d, 0d, shapeMap, sourceRefMap, bpmnModel, idMapper, sequenceFlowOffsetMap);
                    }

                } else {
                    // Edges get no bounds here; the current parent origin is stored under the edge
                    // id so readEdgeDI can offset the edge label by the same amount.
                    String elementId = idMapper.apply(CommonJsonUtil.getElementId(jsonChildNode));
                    sequenceFlowOffsetMap.put(elementId, new GraphicInfo(parentX, parentY));
                }
            }
        }
    }

    /**
     * Same collection with an idMapper that leaves ids unchanged.
     */
    public static void filterAllEdges(JsonNode objectNode, Map<String, JsonNode> edgeMap,
        Map<String, List<JsonNode>> sourceAndTargetMap, Map<String, JsonNode> shapeMap,
        Map<String, JsonNode> sourceRefMap) {
        filterAllEdges(objectNode, edgeMap, sourceAndTargetMap, shapeMap, sourceRefMap, Function.identity());
    }
    
    /**
     * Walks the same tree as readShapeDI and needs its maps filled first, since source and target
     * shapes are looked up in shapeMap and sourceRefMap.
     */
    public static void filterAllEdges(JsonNode objectNode, Map<String, JsonNode> edgeMap,
                    Map<String, List<JsonNode>> sourceAndTargetMap, Map<String, JsonNode> shapeMap,
                                      Map<String, JsonNode> sourceRefMap,
                                      Function<String, String> idMapper) {
        if (objectNode.get("childShapes") != null) {
            for (JsonNode jsonChildNode : objectNode.get("childShapes")) {
                ObjectNode childNode = (ObjectNode) jsonChildNode;
                String stencilId = BpmnJsonConverterUtil.determineSuperStencilId(childNode);
                // Containers are descended into rather than inspected, so edges nested at any
                // depth of subprocesses, pools or lanes are found.
                if (!"SubProcess".equals(stencilId) && !"Subprocess".equals(stencilId) &&
                    !"ExpandedSubProcess".equals(stencilId) &&
                    !"Pool".equals(stencilId) && !"Lane".equals(stencilId) &&
                    !"CollapsedSubProcess".equals(stencilId) && !"CollapsedSubprocess".equals(stencilId) &&
                    !"EventSubProcess".equals(stencilId) && !"EventSubprocess".equals(stencilId)) {

                    // Only these four stencils are collected as edges; MessageFlow and all other
                    // leaf shapes are passed over here.
                    if ("SequenceFlow".equals(stencilId) || "Association".equals(stencilId) ||
                        "Association_Undirected".equals(stencilId) || "AssociationUndirected".equals(stencilId)) {

                        String childEdgeId = idMapper.apply(CommonJsonUtil.getElementId(childNode));

                        JsonNode sourceNode = childNode.get("source");
                        JsonNode targetNode = childNode.get("target");

                        // An edge without a target still goes into edgeMap but gets no source and
                        // target list, so readEdgeDI later skips it with a log line.
                        if (targetNode != null && !targetNode.isNull()) {

                            List<JsonNode> sourceAndTargetList = new ArrayList<>();
                            // With a source field, both ends are read as ids and looked up in
                            // shapeMap; a missing shape leaves a null entry that readEdgeDI
                            // checks.
                            if (sourceNode != null && !sourceNode.isNull()) {
                                sourceAndTargetList.add(shapeMap.get(idMapper.apply(sourceNode.asText())));
                                sourceAndTargetList.add(shapeMap.get(idMapper.apply(targetNode.asText())));

                            } else {
                                // Without a source field the target is an object holding
                                // resourceId, and the source is recovered from the outgoing lists
                                // via the edge's own resourceId.
                                String targetRefId = targetNode.get("resourceId").asText();

                                sourceAndTargetList.add(sourceRefMap.get(idMapper.apply(childNode.get("resourceId").asText())));
                                sourceAndTargetList.add(shapeMap.get(idMapper.apply(targetRefId)));
                            }

                            sourceAndTargetMap.put(childEdgeId, sourceAndTargetList);
                        }

                        // Keyed by the mapped element id, the same key used for sourceAndTargetMap
                        // and later for the model's edge info.
                        edgeMap.put(childEdgeId, childNode);
                    }

                } else {
                    filterAllEdges(childNode, edgeMap, sourceAndTargetMap, shapeMap, sourceRefMap, idMapper);
                }
            }
        }
    }

    /**
     * Same edge reading with an idMapper that leaves ids unchanged.
     */
    public static void readEdgeDI(Map<String, JsonNode> edgeMap, Map<String, List<JsonNode>> sourceAndTargetMap,
        BpmnModel bpmnModel, Map<String, GraphicInfo> sequenceFlowOffsetMap) {
        readEdgeDI(edgeMap, sourceAndTargetMap, bpmnModel, Function.identity(), sequenceFlowOffsetMap);
    }
    
    /**
     * For each collected edge, resolves both end shapes, then builds waypoints either from
     * explicit positions or, when those are absent, from the legacy dockers list.
     */
    public static void readEdgeDI(Map<String, JsonNode> edgeMap, Map<String, List<JsonNode>> sourceAndTargetMap,
                    BpmnModel bpmnModel, Function<String, String> idMapper, Map<String, GraphicInfo> sequenceFlowOffsetMap) {
        for (String edgeId : edgeMap.keySet()) {
            JsonNode edgeNode = edgeMap.get(edgeId);
            List<JsonNode> sourceAndTargetList = sourceAndTargetMap.get(edgeId);
            
            JsonNode sourceRefNode = null;
            JsonNode targetRefNode = null;
            
            // A missing list, or one with fewer than two entries, leaves both ends null and the
            // edge is skipped.
            if (sourceAndTargetList != null && sourceAndTargetList.size() > 1) {
                sourceRefNode = sourceAndTargetList.get(0);
                targetRefNode = sourceAndTargetList.get(1);
            }
            
            if (sourceRefNode == null) {
                LOGGER.info("Skipping edge {} because source ref is null", edgeId);
                continue;
            }
            
            if (targetRefNode == null) {
                LOGGER.info("Skipping edge {} because target ref is null", edgeId);
                continue;
            }
            
            JsonNode sourcePositionNode = edgeNode.get("sourcePosition");
            JsonNode targetPositionNode = edgeNode.get("targetPosition");
            
            // Both positions must be present and non-null for the direct path; otherwise the
            // dockers-based path computes the waypoints.
            if (sourcePositionNode != null && !sourcePositionNode.isNull() && targetPositionNode != null && !targetPositionNode.isNull()) {
                BpmnDiEdge edgeInfo = new BpmnDiEdge();
                
                List<GraphicInfo> graphicInfoList = new ArrayList<>();
                // Waypoints run source position, bend points in order, then target position,
                // copied without any parent offset, so this list always holds at least two points.
                GraphicInfo sourceDockerInfo = createEdgeGraphicInfo(sourcePositionNode);
                GraphicInfo targetDockerInfo = createEdgeGraphicInfo(targetPositionNode);
                
                graphicInfoList.add(sourceDockerInfo);
                JsonNode bendPointsNode = edgeNode.get("bendPoints");
                if (bendPointsNode != null) {
                    for (JsonNode bendPointNode : bendPointsNode) {
                        graphicInfoList.add(createEdgeGraphicInfo(bendPointNode));
                    }
                }
                graphicInfoList.add(targetDockerInfo);
                
                edgeInfo.setWaypoints(graphicInfoList);
                
                // When the end shape's bounds are known, its docker is the shape's centre in local
                // coordinates, rounded: width 100 and height 80 give (50, 40), and width 35 gives
                // 17.5, rounded to 18.
                GraphicInfo sourceInfo = bpmnModel.getGraphicInfo(idMapper.apply(CommonJsonUtil.getElementId(sourceRefNode)));
                if (sourceInfo != null) {
                    GraphicInfo finalSourceDockerInfo = new GraphicInfo();
                    finalSourceDockerInfo.setX(Math.round(sourceInfo.getWidth() / 2.0));
                    finalSourceDockerInfo.setY(Math.round(sourceInfo.getHeight() / 2.0));
                    edgeInfo.setSourceDockerInfo(finalSourceDockerInfo);
                    
                } else {
                    // Without stored bounds for the shape, the raw source position serves as the
                    // docker.
                    edgeInfo.setSourceDockerInfo(sourceDockerInfo);
                }
                
                GraphicInfo targetInfo = bpmnModel.getGraphicInfo(idMapper.apply(CommonJsonUtil.getElementId(targetRefNode)));
                if (targetInfo != null) {
                    GraphicInfo finalTargetDockerInfo = new GraphicInfo();
                    finalTargetDockerInfo.setX(Math.round(targetInfo.getWidth() / 2.0));
                    finalTargetDockerInfo.setY(Math.round(targetInfo.getHeight() / 2.0));
                    edgeInfo.setTargetDockerInfo(finalTargetDockerInfo);
                    
                } else {
                    edgeInfo.setTargetDockerInfo(targetDockerInfo);
                }
                
                bpmnModel.addEdgeInfo(edgeId, edgeInfo);
                
                if (graphicInfoList.size() > 1) {
                    bpmnModel.addFlowGraphicInfoList(edgeId, graphicInfoList);
                }
                
                // The label offset is the parent origin recorded by readShapeDI for this edge, or
                // 0,0 when none was recorded.
                double parentX = 0d;
                double parentY = 0d;
                GraphicInfo parentOffset  = sequenceFlowOffsetMap.get(edgeId);
                if (parentOffset != null) {
                    parentX = parentOffset.getX();
                    parentY = parentOffset.getY();
                }
                addLabelGraphicInfo(bpmnModel, edgeNode, edgeId, parentX, parentY);
                
            } else { // interchange between legacy and actual format
                readEdgeDILegacy(edgeId, edgeNode, sourceRefNode, targetRefNode, bpmnModel, idMapper);
            }
            
        }
    }

    /**
     * Reads only x and y; width and height stay at GraphicInfo defaults.
     */
    protected static GraphicInfo createEdgeGraphicInfo(JsonNode positionNode) {
        GraphicInfo dockerInfo = new GraphicInfo();
        dockerInfo.setX(positionNode.get("x").asDouble());
        dockerInfo.setY(positionNode.get("y").asDouble());
        return dockerInfo;
    }
    
    /**
     * Dockers-based format: the first docker is relative to the source shape, the last is relative
     * to the target shape, and any in between are absolute bend points; at least two dockers are
     * needed.
     */
    protected static void readEdgeDILegacy(String edgeId, JsonNode edgeNode, JsonNode sourceRefNode,
                    JsonNode targetRefNode, BpmnModel bpmnModel,
                                            Function<String, String> idMapper) {
        JsonNode dockersNode = edgeNode.get("dockers");
        double sourceDockersX = dockersNode.get(0).get("x").asDouble();
        double sourceDockersY = dockersNode.get(0).get("y").asDouble();
        
        GraphicInfo sourceInfo = bpmnModel.getGraphicInfo(idMapper.apply(CommonJsonUtil.getElementId(sourceRefNode)));
        GraphicInfo targetInfo = bpmnModel.getGraphicInfo(idMapper.apply(CommonJsonUtil.getElementId(targetRefNode)));
        
        // The model has no bounds for the source shape, so nothing is added for this edge.
        if (sourceInfo == null) {
            LOGGER.info("Skipping edge {} because source ref is null", edgeId);
            return;
        }
        
        if (targetInfo == null) {
            LOGGER.info("Skipping edge {} because target ref is null", edgeId);
            return;
        }
        
        // calculate start point for edge
        double sourceRefLineX = sourceInfo.getX() + sourceDockersX;
        // Start of the first segment in absolute terms: source at (100, 50) with docker (18, 18)
        // gives (118, 68).
        double sourceRefLineY = sourceInfo.getY() + sourceDockersY;
        
        double nextPointInLineX = dockersNode.get(1).get("x").asDouble();
        double nextPointInLineY = dockersNode.get(1).get("y").asDouble();
        // With exactly two dockers, the second one is target-relative and is shifted by the
        // target's top-left; with more, docker 1 is already an absolute bend point.
        if (dockersNode.size() == 2) {
            nextPointInLineX += targetInfo.getX();
            nextPointInLineY += targetInfo.getY();
        }
        
        Line2D firstLine = new Line2D.Double(sourceRefLineX, sourceRefLineY, nextPointInLineX, nextPointInLineY);
        
        String sourceRefStencilId = BpmnJsonConverterUtil.determineSuperStencilId(sourceRefNode);
        String targetRefStencilId = BpmnJsonConverterUtil.determineSuperStencilId(targetRefNode);
        
        List<GraphicInfo> graphicInfoList = new ArrayList<>();
        
        Area source2D = null;
        // The stencil picks which outline to clip against; a stencil in none of the lists adds no
        // start waypoint.
        if (DI_CIRCLES.contains(sourceRefStencilId)) {
            
            // The first docker's offsets serve as the ellipse's half-width and half-height, so a
            // docker at the event's centre yields its full circle.
            source2D = createEllipse(sourceInfo, sourceDockersX, sourceDockersY);
            
        } else if (DI_RECTANGLES.contains(sourceRefStencilId)) {
            
            source2D = createRectangle(sourceInfo);
            
        } else if (DI_GATEWAY.contains(sourceRefStencilId)) {
            
            source2D = createGateway(sourceInfo);
        }
        
        if (source2D != null) {
            // Only the first reported point is used; when the segment misses the outline, the
            // unclipped docker point is the start instead.
            Collection<Point2D> intersections = getIntersections(firstLine, source2D);
            if (intersections != null && intersections.size() > 0) {
                Point2D intersection = intersections.iterator().next();
                graphicInfoList.add(createGraphicInfo(intersection.getX(), intersection.getY()));
            } else {
                graphicInfoList.add(createGraphicInfo(sourceRefLineX, sourceRefLineY));
            }
        }
        
        // calculate last line before arriving to target element
        Line2D lastLine = null;
        // Middle dockers are appended unchanged as bend points, and the last segment runs from the
        // second-to-last docker to the last docker shifted by the target's top-left.
        if (dockersNode.size() > 2) {
            for (int i = 1; i < dockersNode.size() - 1; i++) {
                double x = dockersNode.get(i).get("x").asDouble();
                double y = dockersNode.get(i).get("y").asDouble();
                graphicInfoList.add(createGraphicInfo(x, y));
            }
            
            double startLastLineX = dockersNode.get(dockersNode.size() - 2).get("x").asDouble();
            double startLastLineY = dockersNode.get(dockersNode.size() - 2).get("y").asDouble();
            double endLastLineX = dockersNode.get(dockersNode.size() - 1).get("x").asDouble();
            double endLastLineY = dockersNode.get(dockersNode.size() - 1).get("y").asDouble();
            endLastLineX += targetInfo.getX();
            endLastLineY += targetInfo.getY();
            lastLine = new Line2D.Double(startLastLineX, startLastLineY, endLastLineX, endLastLineY);
            
        } else {
            // With two dockers a single segment joins both shapes, so the same line is clipped at
            // each end.
            lastLine = firstLine;
        }
        
        BpmnDiEdge edgeInfo = new BpmnDiEdge();
        edgeInfo.setWaypoints(graphicInfoList);
        
        // Docker infos keep the raw first and last docker values, local to their shapes, unlike
        // the absolute waypoints.
        GraphicInfo sourceDockerInfo = new GraphicInfo();
        sourceDockerInfo.setX(dockersNode.get(0).get("x").asDouble());
        sourceDockerInfo.setY(dockersNode.get(0).get("y").asDouble());
        edgeInfo.setSourceDockerInfo(sourceDockerInfo);
        
        GraphicInfo targetDockerInfo = new GraphicInfo();
        targetDockerInfo.setX(dockersNode.get(dockersNode.size() - 1).get("x").asDouble());
        targetDockerInfo.setY(dockersNode.get(dockersNode.size() - 1).get("y").asDouble());
        edgeInfo.setTargetDockerInfo(targetDockerInfo);
        
        bpmnModel.addEdgeInfo(edgeId, edgeInfo);
        
        // The three stencil lists share no ids, so the order of these checks does not change which
        // outline is chosen.
        Area target2D = null;
        if (DI_RECTANGLES.contains(targetRefStencilId)) {
            
            target2D = createRectangle(targetInfo);
            
        } else if (DI_CIRCLES.contains(targetRefStencilId)) {
            
            // The target ellipse takes its half sizes from the last docker, mirroring how the
            // source ellipse uses the first.
            double targetDockersX = dockersNode.get(dockersNode.size() - 1).get("x").asDouble();
            double targetDockersY = dockersNode.get(dockersNode.size() - 1).get("y").asDouble();
            
            target2D = createEllipse(targetInfo, targetDockersX, targetDockersY);
            
        } else if (DI_GATEWAY.contains(targetRefStencilId)) {
            
            target2D = createGateway(targetInfo);
        }
        
        if (target2D != null) {
            Collection<Point2D> intersections = getIntersections(lastLine, target2D);
            if (intersections != null && intersections.size() > 0) {
                Point2D intersection = intersections.iterator().next();
                graphicInfoList.add(createGraphicInfo(intersection.getX(), intersection.getY()));
            } else {
                // When the last segment misses the outline, its absolute end point becomes the
                // final waypoint.
                graphicInfoList.add(createGraphicInfo(lastLine.getX2(), lastLine.getY2()));
            }
        }
        
        // When neither end shape has a known outline and there are two dockers, the list stays
        // empty and only the edge info is stored.
        if (graphicInfoList.size() > 1) {
            bpmnModel.addFlowGraphicInfoList(edgeId, graphicInfoList);
        }
    }
    
    /**
     * Builds a ring of thickness lineWidth: the outer ellipse spans 2 * halfWidth by 2 *
     * halfHeight from the shape's top-left, and the inner one is inset by lineWidth on every side.
     * Half sizes of 15 give a 30 by 30 outer and a 29.9 by 29.9 inner ellipse.
     */
    protected static Area createEllipse(GraphicInfo sourceInfo, double halfWidth, double halfHeight) {
        // calculate circle
        Area outerCircle = new Area(new Ellipse2D.Double(sourceInfo.getX(), sourceInfo.getY(), halfWidth * 2, halfHeight * 2));
        Area innerCircle = new Area(new Ellipse2D.Double(sourceInfo.getX() + lineWidth, sourceInfo.getY() + lineWidth,
                        2 * (halfWidth - lineWidth), 2 * (halfHeight - lineWidth)));
        outerCircle.subtract(innerCircle);
        return outerCircle;
    }
    
    /**
     * A frame of thickness lineWidth around the shape's bounds, made by removing an inner
     * rectangle inset by lineWidth on every side.
     */
    protected static Area createRectangle(GraphicInfo graphicInfo) {
        Area outerRectangle = new Area(new Rectangle2D.Double(graphicInfo.getX(), graphicInfo.getY(), graphicInfo.getWidth(), graphicInfo.getHeight()));
        Area innerRectangle = new Area(new Rectangle2D.Double(graphicInfo.getX() + lineWidth, graphicInfo.getY() + lineWidth,
                        graphicInfo.getWidth() - 2 * lineWidth, graphicInfo.getHeight() - 2 * lineWidth));
        outerRectangle.subtract(innerRectangle);
        return outerRectangle;
    }
    
    /**
     * A diamond frame of thickness lineWidth, made from two diamonds of which the inner one is
     * inset by lineWidth on every side.
     */
    protected static Area createGateway(GraphicInfo graphicInfo) {
        Area outerGatewayArea = new Area(createGatewayShape(graphicInfo.getX(), graphicInfo.getY(), graphicInfo.getWidth(), graphicInfo.getHeight()));
        Area innerGatewayArea = new Area(createGatewayShape(graphicInfo.getX() + lineWidth, graphicInfo.getY() + lineWidth,
                        graphicInfo.getWidth() - 2 * lineWidth, graphicInfo.getHeight() - 2 * lineWidth));
        outerGatewayArea.subtract(innerGatewayArea);
        return outerGatewayArea;
    }
    
    /**
     * A bare segment encloses no area, so intersecting it with an Area would always be empty; a
     * thin triangle whose third corner sits lineWidth past the end diagonally gives it a sliver of
     * area.
     */
    protected static Shape getLineShape(Line2D line2D) {
        Path2D line = new Path2D.Double(Path2D.WIND_NON_ZERO, 4);
        line.moveTo(line2D.getX1(), line2D.getY1());
        line.lineTo(line2D.getX2(), line2D.getY2());
        line.lineTo(line2D.getX2() + lineWidth, line2D.getY2() + lineWidth);
        line.closePath();
        return line;
    }
    
    /**
     * Calculates the intersection between the line and the shape.
     *
     * @param line  must not be {@code null}.
     * @param shape must not be {@code null}.
     *
     * @return the intersection points or an empty set if there's none.
     */
    protected static Collection<Point2D> getIntersections(Line2D line, Area shape) {
        
        // The sliver is intersected with the outline ring, and the top-left corner of the
        // overlap's bounding box is reported as the single point; a horizontal segment crossing a
        // frame's right side at x 200 yields a point near x 200.
        Area intersectionArea = new Area(getLineShape(line));
        intersectionArea.intersect(shape);
        
        if (!intersectionArea.isEmpty()) {
            Rectangle2D bounds2D = intersectionArea.getBounds2D();
            HashSet<Point2D> intersections = new HashSet<>(1);
            intersections.add(new Point2D.Double(bounds2D.getX(), bounds2D.getY()));
            return intersections;
            
        } else {
            return Collections.emptySet();
        }
    }
    
    /**
     * Diamond through the edge midpoints, taken left, top, right, bottom: x 0, y 0, width 40,
     * height 40 gives (0, 20), (20, 0), (40, 20), (20, 40).
     */
    protected static Path2D.Double createGatewayShape(double x, double y, double width, double height) {
        double middleX = x + width / 2;
        double middleY = y + height / 2;
        Path2D.Double gatewayShape = new Path2D.Double(Path2D.WIND_NON_ZERO, 4);
        gatewayShape.moveTo(x, middleY);
        gatewayShape.lineTo(middleX, y);
        gatewayShape.lineTo(x + width, middleY);
        gatewayShape.lineTo(middleX, y + height);
        gatewayShape.closePath();
        return gatewayShape;
    }
    
    protected static GraphicInfo createGraphicInfo(double x, double y) {
        GraphicInfo graphicInfo = new GraphicInfo();
        graphicInfo.setX(x);
        graphicInfo.setY(y);
        return graphicInfo;
    }
    
    /**
     * Adds label bounds only when properties.labelPosition exists; the position is shifted by the
     * parent origin, while dimensions are copied unshifted.
     */
    protected static void addLabelGraphicInfo(BpmnModel bpmnModel, JsonNode element, String elementId, double parentX, double parentY) {
        if (element.get("properties") != null && element.get("properties").get("labelPosition") != null) {
            
            GraphicInfo labelGraphicInfo = new GraphicInfo();
            JsonNode labelPositionNode = element.get("properties").get("labelPosition");
            labelGraphicInfo.setX(labelPositionNode.get("x").asDouble() + parentX);
            labelGraphicInfo.setY(labelPositionNode.get("y").asDouble() + parentY);
            
            if (element.get("properties").get("labelDimensions") != null) {
                JsonNode labelDimensionsNode = element.get("properties").get("labelDimensions");
                labelGraphicInfo.setWidth(labelDimensionsNode.get("width").asDouble());
                labelGraphicInfo.setHeight(labelDimensionsNode.get("height").asDouble());
            }
            
            // Only a positive labelrotation is stored; zero, negative or missing values leave the
            // GraphicInfo default.
            if (element.get("properties").get("labelrotation") != null && element.get("properties").get("labelrotation").asDouble() > 0) {
                labelGraphicInfo.setRotation(element.get("properties").get("labelrotation").asDouble());
            }
            
            bpmnModel.addLabelGraphicInfo(elementId, labelGraphicInfo);
        }
    }
}
