/*
 * Converts a process model between the editor's JSON shape tree and a BpmnModel in both
 * directions. A static block fills two shared maps once, one from stencil id and one from BPMN
 * element class to converter class, and each element then gets a fresh converter made by
 * reflection. Toward JSON, the canvas size comes from the diagram bounds, the main process fills
 * the root properties, and flow elements go to their converters along with this processor. From
 * JSON, diagram information is read first, then the process properties, then the child shapes;
 * sequence flows are linked to their nodes only after every element exists.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.language.json.converter.util.BpmnDIUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.Activity;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.Gateway;
import org.flowable.bpmn.model.GraphicInfo;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.Signal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between the editor JSON of a process model and a BpmnModel. The root shape holds the
 * process properties, its child shapes the elements; each element goes through the converter
 * registered for its stencil (looked up through the stencil hierarchy) or for its BPMN class.
 * Elements without a converter are left out.
 */
public class BpmnJsonConverter implements ActivityProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(BpmnJsonConverter.class);

    /**
     * Serves as the stencil of the canvas shape and as the stencil id passed when the remaining
     * process attributes are written.
     */
    protected static final String ROOT_STENCIL_ID = "BPMNDiagram";

    /**
     * Keyed by stencil id and filled only by the static block below; the shared STENCIL_IDS list
     * is built from its keys.
     */
    protected static final Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap = new HashMap<>();
    /**
     * Keyed by the exact runtime class, because processFlowElements looks up
     * flowElement.getClass(); a subclass with no entry of its own finds no converter and is
     * skipped.
     */
    protected static final Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap = new HashMap<>();

    /**
     * Root properties read by this class; the others become design extension elements of the
     * process. The dates are the model metadata the engine keeps in the same properties.
     */
    protected static final Set<String> PROCESS_KNOWN_DESIGN_PROPERTIES = new HashSet<>(Arrays.asList(
            "id", "process_id", "name", "documentation", "isexecutable", "process_namespace", "executionlistener", "eventlisteners",
            "signaldefinitions", "messagedefinitions", "dataproperties", "indexingfilters", "indexingfiltertype",
            "creationdate", "modificationdate"));

    static {
        // Each call puts into the same two HashMaps, so if two converters register the same key,
        // the later call replaces the earlier entry.
        StartEventJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        CatchEventJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        EndEventJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        UserTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        ServiceTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        HttpTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        CaseTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        AgentTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        AbbyyServiceTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        DataObjectTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        ServiceRegistryTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        CallActivityJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        SubProcessJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        EventSubProcessJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        ScriptTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        BusinessRuleTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        GatewayJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        SequenceFlowJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
    }

    /**
     * Static initializers run in textual order, so this list is built after the block above has
     * filled the map; declared before the block, it would copy an empty key set.
     */
    protected static final List<String> STENCIL_IDS = new ArrayList<>(convertersToBpmnMap.keySet());

    protected ObjectMapper objectMapper = new ObjectMapper();

    public ObjectNode convertToJson(BpmnModel model, JsonConversionContext context) {
        // Both start at 0, so an empty location map gives a 0 by 0 canvas; a shape at x=100 with
        // width 50 makes maxX 150.
        double maxX = 0;
        double maxY = 0;
        for (GraphicInfo graphicInfo : model.getLocationMap().values()) {
            maxX = Math.max(maxX, graphicInfo.getX() + graphicInfo.getWidth());
            maxY = Math.max(maxY, graphicInfo.getY() + graphicInfo.getHeight());
        }
        ObjectNode modelNode = BpmnJsonConverterUtil.createChildShape("canvas", ROOT_STENCIL_ID, maxX, maxY, 0, 0);
        ObjectNode propertiesNode = modelNode.putObject("properties");

        // Without a main process only the empty canvas with its properties object is returned, and
        // no child shapes are added.
        Process process = model.getMainProcess();
        if (process != null) {
            propertiesNode.put("process_id", process.getId());
            CommonJsonUtil.setPropertyValue("name", process.getName(), propertiesNode);
            CommonJsonUtil.setPropertyValue("documentation", process.getDocumentation(), propertiesNode);
            CommonJsonUtil.setPropertyValue("process_namespace", model.getTargetNamespace(), propertiesNode);
            propertiesNode.put("isexecutable", process.isExecutable());
            // Listener conversion is skipped when the list is empty; signal and message
            // definitions below are converted unconditionally.
            if (!process.getExecutionListeners().isEmpty()) {
                BpmnJsonConverterUtil.convertListenersToJson(process.getExecutionListeners(), true, propertiesNode);
            }
            if (!process.getEventListeners().isEmpty()) {
                BpmnJsonConverterUtil.convertEventListenersToJson(process.getEventListeners(), propertiesNode);
            }
            BpmnJsonConverterUtil.convertSignalDefinitionsToJson(model, propertiesNode);
            BpmnJsonConverterUtil.convertMessagesToJson(model, propertiesNode);
            if (!process.getDataObjects().isEmpty()) {
                BpmnJsonConverterUtil.convertDataPropertiesToJson(process.getDataObjects(), propertiesNode);
            }
            BpmnJsonConverterUtil.convertIndexingFilterItemsToJson(process.getExtensionElements(), propertiesNode);
            BpmnJsonConverterUtil.addRemainingAttributes(propertiesNode, process, ROOT_STENCIL_ID, context);

            // Top-level elements use offsets 0,0; the converter also receives this processor,
            // which it can use to convert the elements of nested containers.
            processFlowElements(process, model, (ArrayNode) modelNode.get("childShapes"), context, 0, 0);
        }
        return modelNode;
    }

    /**
     * The process id is "process_id", else the root "id". The design namespace is declared and
     * the palette of the context is recorded as the "palette" definitions attribute.
     */
    public BpmnModel convertToBpmnModel(JsonNode modelNode, ModelConversionContext context) {
        BpmnModel bpmnModel = new BpmnModel();
        bpmnModel.addNamespace("design", "http://flowable.org/design");
        // The palette attribute is written only when the context carries a palette model.
        if (context.getPaletteModel() != null) {
            bpmnModel.addDefinitionsAttribute(BpmnJsonConverterUtil.createDesignExtensionAttribute("palette", context.getPaletteModel().getId()));
        }
        // The namespace is set only when it is non-empty, so otherwise the model keeps its own
        // default.
        String targetNamespace = CommonJsonUtil.getPropertyValueAsString("process_namespace", modelNode);
        if (StringUtils.isNotEmpty(targetNamespace)) {
            bpmnModel.setTargetNamespace(targetNamespace);
        }

        // These maps are filled by the three diagram reads below; shapes must come first, because
        // edge filtering uses shapeMap and sourceRefMap, and shapeMap is later handed to every
        // element converter.
        Map<String, JsonNode> shapeMap = new HashMap<>();
        Map<String, JsonNode> sourceRefMap = new HashMap<>();
        Map<String, JsonNode> edgeMap = new HashMap<>();
        Map<String, List<JsonNode>> sourceAndTargetMap = new HashMap<>();
        Map<String, GraphicInfo> sequenceFlowOffsetMap = new HashMap<>();
        BpmnDIUtil.readShapeDI(modelNode, 0, 0, shapeMap, sourceRefMap, bpmnModel, context::mapId, sequenceFlowOffsetMap);
        BpmnDIUtil.filterAllEdges(modelNode, edgeMap, sourceAndTargetMap, shapeMap, sourceRefMap, context::mapId);
        BpmnDIUtil.readEdgeDI(edgeMap, sourceAndTargetMap, bpmnModel, context::mapId, sequenceFlowOffsetMap);

        Process process = new Process();
        String processId = CommonJsonUtil.getPropertyValueAsString("process_id", modelNode);
        // An empty or missing "process_id" falls back to "id"; for example, process_id "" with id
        // "p1" gives process id "p1".
        process.setId(StringUtils.isNotEmpty(processId) ? processId : CommonJsonUtil.getPropertyValueAsString("id", modelNode));
        process.setName(CommonJsonUtil.getPropertyValueAsString("name", modelNode));
        process.setDocumentation(CommonJsonUtil.getPropertyValueAsString("documentation", modelNode));
        // A missing "isexecutable" defaults to true.
        process.setExecutable(CommonJsonUtil.getPropertyValueAsBoolean("isexecutable", modelNode, true));

        BpmnJsonConverterUtil.convertJsonToListeners(modelNode, process);
        JsonNode eventListenersNode = CommonJsonUtil.validateIfNodeIsTextual(CommonJsonUtil.getProperty("eventlisteners", modelNode));
        // Event listeners are parsed only when the validated property node is present; its "items"
        // entry is passed on.
        if (eventListenersNode != null) {
            BpmnJsonConverterUtil.parseEventListeners(eventListenersNode.get("items"), process);
        }
        BpmnJsonConverterUtil.convertJsonToMessages(modelNode, bpmnModel);
        convertJsonToSignals(modelNode, bpmnModel);
        process.setDataObjects(BpmnJsonConverterUtil.convertJsonToDataProperties(CommonJsonUtil.getProperty("dataproperties", modelNode), process));
        BpmnJsonConverterUtil.convertJsonToIndexingFilterItems(modelNode, process);
        // The predicate marks the properties already read above, so they are not written a second
        // time as design extension elements.
        BaseBpmnJsonConverter.addDesignAndFlowableExtensionElements(process, modelNode, CommonJsonUtil.getStencil(modelNode, context), context,
                PROCESS_KNOWN_DESIGN_PROPERTIES::contains);
        // The process is added before its children are converted, so lookups through bpmnModel
        // during and after conversion can find its elements.
        bpmnModel.addProcess(process);

        // A new form key map is created for each conversion, so entries are never shared between
        // models.
        processJsonElements(modelNode.get("childShapes"), modelNode, process, shapeMap, new HashMap<>(), context, bpmnModel);
        // Linking runs last because a flow may point at a node that appears later in the shape
        // array.
        linkSequenceFlows(bpmnModel, process);
        return bpmnModel;
    }

    @Override
    public void processFlowElements(FlowElementsContainer container, BpmnModel model, ArrayNode shapesArrayNode,
            JsonConversionContext context, double subProcessX, double subProcessY) {
        for (FlowElement flowElement : container.getFlowElements()) {
            // A class with no registered converter makes createConverter return null, and the
            // element is left out of the JSON without a log entry.
            BaseBpmnJsonConverter converter = createConverter(convertersToJsonMap.get(flowElement.getClass()));
            if (converter != null) {
                converter.convertToJson(flowElement, this, model, container, shapesArrayNode, subProcessX, subProcessY, context);
            }
        }
    }

    @Override
    public void processJsonElements(JsonNode shapesArrayNode, JsonNode modelNode, BaseElement parentElement, Map<String, JsonNode> shapeMap,
            Map<String, String> formKeyMap, ModelConversionContext context, BpmnModel bpmnModel) {
        // A null array, such as from a shape with no "childShapes", converts nothing.
        if (shapesArrayNode == null) {
            return;
        }
        for (JsonNode shapeNode : shapesArrayNode) {
            String stencilId = BpmnJsonConverterUtil.getHierarchicalStencilId(shapeNode, STENCIL_IDS);
            BaseBpmnJsonConverter converter = createConverter(convertersToBpmnMap.get(stencilId));
            if (converter != null) {
                converter.convertToBpmnModel(shapeNode, modelNode, this, parentElement, shapeMap, formKeyMap, context, bpmnModel);
            } else {
                // Shapes without a converter are only logged at debug level and are absent from
                // the resulting model.
                LOGGER.debug("No converter for shape {} with stencil {}", shapeNode.path("resourceId").asText(), stencilId);
            }
        }
    }

    /**
     * A new instance is made for every element, so converters hold no state between elements; each
     * needs an accessible no-argument constructor, and a reflection failure becomes an
     * IllegalStateException.
     */
    protected BaseBpmnJsonConverter createConverter(Class<? extends BaseBpmnJsonConverter> converterClass) {
        if (converterClass == null) {
            return null;
        }
        try {
            return converterClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create converter " + converterClass.getName(), e);
        }
    }

    /**
     * Items with an id become signals with their name and scope.
     */
    protected void convertJsonToSignals(JsonNode modelNode, BpmnModel bpmnModel) {
        JsonNode signalsNode = CommonJsonUtil.validateIfNodeIsTextual(CommonJsonUtil.getProperty("signaldefinitions", modelNode));
        if (signalsNode == null) {
            return;
        }
        // path() returns a missing node when "items" is absent, and iterating it yields nothing.
        for (JsonNode signalNode : signalsNode.path("items")) {
            String signalId = CommonJsonUtil.getValueAsString("id", signalNode);
            // Items without an id are skipped entirely, even if they have a name or scope.
            if (StringUtils.isNotEmpty(signalId)) {
                Signal signal = new Signal(signalId, CommonJsonUtil.getValueAsString("name", signalNode));
                signal.setScope(CommonJsonUtil.getValueAsString("scope", signalNode));
                bpmnModel.addSignal(signal);
            }
        }
    }

    /**
     * Registers every sequence flow with its source and target nodes and turns the
     * "is-default-flow" marker into the default flow of its source.
     */
    protected void linkSequenceFlows(BpmnModel bpmnModel, Process process) {
        // The true flag includes flows inside subprocesses, so nested flows are linked as well.
        for (SequenceFlow sequenceFlow : process.findFlowElementsOfType(SequenceFlow.class, true)) {
            // The marker is removed whether or not a default can be set, so it never remains as an
            // extension element of the flow.
            boolean isDefaultFlow = sequenceFlow.getExtensionElements().remove("is-default-flow") != null;
            FlowElement source = bpmnModel.getFlowElement(sequenceFlow.getSourceRef());
            // If the source id is unknown or not a FlowNode, that side of the flow is left
            // unlinked; the target is still handled.
            if (source instanceof FlowNode sourceNode) {
                sequenceFlow.setSourceFlowElement(sourceNode);
                sourceNode.getOutgoingFlows().add(sequenceFlow);
                // Only activities and gateways take a default flow; for any other source, such as
                // an event, the marker is dropped with no effect.
                if (isDefaultFlow && source instanceof Activity activity) {
                    activity.setDefaultFlow(sequenceFlow.getId());
                } else if (isDefaultFlow && source instanceof Gateway gateway) {
                    gateway.setDefaultFlow(sequenceFlow.getId());
                }
            }
            FlowElement target = bpmnModel.getFlowElement(sequenceFlow.getTargetRef());
            if (target instanceof FlowNode targetNode) {
                sequenceFlow.setTargetFlowElement(targetNode);
                targetNode.getIncomingFlows().add(sequenceFlow);
            }
        }
    }
}
