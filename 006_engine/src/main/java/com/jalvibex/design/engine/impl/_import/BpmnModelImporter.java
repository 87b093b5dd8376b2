/*
 * Converts an uploaded BPMN XML file into an editor JSON model stored under the main process id in
 * the import context. importModel parses the bytes, requires at least one process, auto-lays out
 * diagrams that carry no DI, and copies name, documentation, template, shared-workspace and app
 * settings from the process and definitions attributes. It resolves a palette through the base
 * class. It then converts the whole BpmnModel to JSON with that palette, and adds the process
 * tags. Before conversion, files from outside a package import whose exporter and palette
 * attribute do not mark them as the editor's own get resized events and gateways and re-anchored
 * flow ends.
 */
package com.jalvibex.design.engine.impl._import;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.converter.BpmnJsonConverter;
import com.jalvibex.palette.model.PaletteModel;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.BpmnAutoLayout;
import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.Event;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.Gateway;
import org.flowable.bpmn.model.GraphicInfo;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public class BpmnModelImporter extends PaletteBasedModelImporter {

    protected BpmnJsonConverter jsonConverter = new BpmnJsonConverter();
    protected BpmnXMLConverter xmlConverter = new BpmnXMLConverter();

    /**
     * Only these two suffixes are accepted without a model type; a plain ".xml" file is accepted
     * only when the caller names the bpmn type.
     */
    private final static List<String> SUPPORTED_BPMN_EXTENSIONS = List.of(".bpmn", ".bpmn20.xml");

    protected BpmnModelImporter(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public boolean canImportModel(String filename) {
        return SUPPORTED_BPMN_EXTENSIONS.stream().anyMatch(filename::endsWith);
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        // An explicit bpmn type widens the match to any ".xml" name, so "orders.xml" passes here
        // but fails the one-argument check.
        return modelType == ModelType.bpmn && (canImportModel(filename) || filename.endsWith(".xml"));
    }

    @Override
    public void importModel(String filename, Context context) {
        byte[] content = context.getContent().asByteArray();
        // The content is read into a byte array once, so the supplier can hand the converter a
        // fresh stream each time it asks for one.
        BpmnModel bpmnModel = xmlConverter.convertToBpmnModel(() -> new ByteArrayInputStream(content), false, true);

        if (bpmnModel.getProcesses().isEmpty()) {
            throw new FlowableIllegalArgumentException("No processes for import in " + filename);
        }

        // An empty location map means the XML has no diagram interchange, so positions are
        // generated here; otherwise the file's own layout is kept.
        if (bpmnModel.getLocationMap().isEmpty()) {
            new BpmnAutoLayout(bpmnModel).execute();
        }

        // Only the main process supplies the key, name, description and tags, but the JSON
        // conversion below receives the full model with every process.
        Process process = bpmnModel.getMainProcess();

        String modelKey = process.getId();
        ImportModel model = context.getOrCreateImportModel(modelKey, ModelType.bpmn);
        model.setName(StringUtils.defaultIfEmpty(process.getName(), modelKey));
        model.setDescription(process.getDocumentation());

        // The palette attribute is null when absent; that null is passed to the palette lookup and
        // also makes isFlowableModel depend on the exporter alone.
        String paletteDefinitionKey = bpmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "palette");
        String template = bpmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "template");
        // Boolean.parseBoolean yields false for null or any value other than "true" in any case,
        // so a missing attribute leaves the model a normal one.
        if (Boolean.parseBoolean(template)) {
            model.useAsModelTemplate();
        }

        String sharedWorkspace = bpmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "shared-workspace");
        if (Boolean.parseBoolean(sharedWorkspace)) {
            model.fromSharedWorkspace();
            // The app key and name are read only for shared-workspace models, and an empty app key
            // skips both; the app name may still be null when set.
            String appKey = bpmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "app-key");
            if (StringUtils.isNotEmpty(appKey)) {
                model.setAppKey(appKey);
                model.setAppName(bpmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "app-name"));
            }
        }

        PaletteModel paletteModel = getPaletteModel(paletteDefinitionKey, ModelType.bpmn, modelKey, context);
        model.setPaletteDefinitionKey(paletteModel.getId());

        // If there is an external BPMN, imported not as part of the Flowable Design zip,
        // then the node icons and positions might not look good in the design, so we're fixing them

        if (!context.isPackageImport() && !isFlowableModel(bpmnModel, paletteDefinitionKey)) {
            // Adaptation changes the GraphicInfo objects in place, so it has to run before the
            // JSON conversion to affect the stored content.
            adaptExternalBpmnModel(bpmnModel);
        }

        model.setContent(jsonConverter.convertToJson(bpmnModel, createConversionContext(paletteModel, context)));

        // Each "tag" extension element on the main process adds its text as a tag; when there are
        // none, the empty default adds nothing.
        for (ExtensionElement tagElement : process.getExtensionElements().getOrDefault("tag", Collections.emptyList())) {
            model.addTag(tagElement.getElementText());
        }
    }

    protected boolean isFlowableModel(BpmnModel bpmnModel, String paletteDefinitionKey) {
        // Either condition is enough: the exporter string matches, or a palette attribute is
        // present at all, even an empty one.
        return "Flowable Design".equals(bpmnModel.getExporter()) || paletteDefinitionKey != null;
    }

    /**
     * Walks every process in the model, not just the main one, so secondary processes are adjusted
     * too.
     */
    protected void adaptExternalBpmnModel(BpmnModel model) {
        for (Process process : model.getProcesses()) {
            Collection<FlowElement> flowElements = process.getFlowElements();
            adaptExternalBpmnModel(model, flowElements);
        }
    }

    /**
     * Flow nodes are resized by kind: end events to 28, other events to 30, gateways to 40. Nested
     * containers are descended into but keep their own size, and other nodes such as tasks are
     * left as they are.
     */
    protected void adaptExternalBpmnModel(BpmnModel model, Collection<FlowElement> flowElements) {
        for (FlowElement flowElement : flowElements) {
            if (flowElement instanceof FlowNode flowNode) {

                GraphicInfo graphicInfo = model.getGraphicInfo(flowElement.getId());
                Double fixSize = null;

                if (flowElement instanceof EndEvent) {
                    fixSize = 28d;
                } else if (flowElement instanceof Event) {
                    fixSize = 30d;
                } else if (flowElement instanceof Gateway) {
                    fixSize = 40d;
                } else if (flowElement instanceof FlowElementsContainer elementsContainer) {
                    adaptExternalBpmnModel(model, elementsContainer.getFlowElements());
                }

                // Nodes with no diagram shape, or of a kind with no fixed size, are skipped.
                if (fixSize != null && graphicInfo != null) {

                    double x = graphicInfo.getX();
                    double y = graphicInfo.getY();
                    double width = graphicInfo.getWidth();
                    double height = graphicInfo.getHeight();

                    // Worked example: a 36 by 36 event at (100, 200) gives a difference of 6 on
                    // each side, so it becomes a 30 by 30 shape at (103, 203), keeping the same
                    // centre.
                    if (width != fixSize || height != fixSize) {
                        double widthDiff = width - fixSize;
                        double heightDiff = height - fixSize;

                        // Half the size difference is added to each coordinate so the shape
                        // shrinks or grows around its centre instead of its top-left corner.
                        graphicInfo.setX(x + widthDiff / 2d);
                        graphicInfo.setY(y + heightDiff / 2d);
                        graphicInfo.setWidth(fixSize);
                        graphicInfo.setHeight(fixSize);

                        // The old x, width, y and height are passed along because the node's
                        // GraphicInfo now holds the new values; waypoints are matched against the
                        // old edges.
                        for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
                            List<GraphicInfo> flowGraphicInfoList = model.getFlowLocationGraphicInfo(sequenceFlow.getId());
                            if (flowGraphicInfoList != null && !flowGraphicInfoList.isEmpty()) {
                                // For an outgoing flow the first waypoint is the one that touches
                                // this node.
                                GraphicInfo info = flowGraphicInfoList.get(0);
                                fixSequenceFlowGraphicInfo(graphicInfo, info, x, width, y, height);
                            }
                        }
                        for (SequenceFlow incomingFlow : flowNode.getIncomingFlows()) {
                            List<GraphicInfo> flowGraphicInfoList = model.getFlowLocationGraphicInfo(incomingFlow.getId());
                            if (flowGraphicInfoList != null && !flowGraphicInfoList.isEmpty()) {
                                // For an incoming flow the last waypoint is the one that touches
                                // this node.
                                GraphicInfo info = flowGraphicInfoList.get(flowGraphicInfoList.size() - 1);
                                fixSequenceFlowGraphicInfo(graphicInfo, info, x, width, y, height);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves a waypoint only if a coordinate sits exactly on the node's old left, right, top or
     * bottom edge, onto the matching new edge. In the example above, a waypoint at x 100 moves to
     * 103 and one at x 136 moves to 133; a waypoint at x 118 keeps its x. The two axes are checked
     * independently.
     */
    protected static void fixSequenceFlowGraphicInfo(GraphicInfo nodeGraphicInfo, GraphicInfo sequenceFlowGraphicInfo, double x, double width, double y, double height) {
        if (sequenceFlowGraphicInfo.getX() == x) {
            sequenceFlowGraphicInfo.setX(nodeGraphicInfo.getX());
        } else if (sequenceFlowGraphicInfo.getX() == (x + width)) {
            sequenceFlowGraphicInfo.setX(nodeGraphicInfo.getX() + nodeGraphicInfo.getWidth());
        }
        if (sequenceFlowGraphicInfo.getY() == y) {
            sequenceFlowGraphicInfo.setY(nodeGraphicInfo.getY());
        } else if (sequenceFlowGraphicInfo.getY() == (y + height)) {
            sequenceFlowGraphicInfo.setY(nodeGraphicInfo.getY() + nodeGraphicInfo.getHeight());
        }
    }
}
