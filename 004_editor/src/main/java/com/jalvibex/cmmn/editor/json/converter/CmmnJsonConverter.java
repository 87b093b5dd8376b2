/*
 * Converts a case in both directions between the editor's nested shape JSON and a Flowable
 * CmmnModel. Export walks the plan model recursively and writes each stage and each plan item, the
 * latter through a freshly created element converter. Each one's criteria and outgoing connectors
 * go in as sibling shapes, with bounds made relative to the enclosing shape. Import runs in fixed
 * passes that share one CmmnModelIdHelper: collectShapes indexes every shape and its "outgoing"
 * links; processJsonElements builds the case, plan model, stages and plan items and queues
 * criteria and connectors; processCriteria docks criteria and creates sentries; processConnectors
 * turns connectors into sentry on parts and associations. Each pass relies on what the earlier
 * passes recorded.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.CmmnJsonToExtensionElementUtil;
import com.jalvibex.cmmn.editor.constants.CmmnStencilConstants;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnEventConfigurationUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.core.cmmn.model.ExpandedPlanFragment;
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
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.cmmn.model.Association;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnDiEdge;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.Criterion;
import org.flowable.cmmn.model.EventListener;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.GraphicInfo;
import org.flowable.cmmn.model.Milestone;
import org.flowable.cmmn.model.PlanFragment;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.PlanItemDefinition;
import org.flowable.cmmn.model.PlanItemTransition;
import org.flowable.cmmn.model.Sentry;
import org.flowable.cmmn.model.SentryIfPart;
import org.flowable.cmmn.model.SentryOnPart;
import org.flowable.cmmn.model.Stage;
import org.flowable.common.engine.api.FlowableException;

/**
 * Converts a case between the editor JSON and the CmmnModel. The root shape holds the case
 * properties and the "CasePlanModel" shape; stages, criteria and connectors are handled here, every
 * other shape by the element converter registered for its stencil or model class.
 * <p>
 * A criterion is a sibling of the shape it is docked to and is listed in that shape's "outgoing".
 * A connector starts at a plan item (its "source", else the shape listing it in "outgoing") and
 * ends at a criterion ("target"); it becomes an on part of the criterion's sentry plus the
 * association that carries its diagram waypoints.
 */
public class CmmnJsonConverter implements EditorJsonConstants, CmmnStencilConstants, ActivityProcessor {

    /**
     * Stencil id to converter class, used on import. Filled once in the static block below and
     * only read afterwards.
     */
    protected static final Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap = new HashMap<>();
    /**
     * Model class to converter class, used on export. Lookups use the definition's exact runtime
     * class, so a subclass of a registered class finds no converter.
     */
    protected static final Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap = new HashMap<>();

    /**
     * Properties of the root, plan model, stage, criterion and connector shapes mapped by this
     * class, so they are not exported as extension elements.
     */
    protected static final Set<String> KNOWN_DESIGN_PROPERTIES = new HashSet<>(Arrays.asList("description", "initiatorvariablename",
            "creationdate", "modificationdate", "indexingfiltertype", "indexingfilters", "inboundstarteventconfiguration", "ifpartcondition",
            "triggermode", "exittype", "exiteventtype", "transitionevent"));

    /**
     * Every stencil id this class recognises, passed to getHierarchicalStencilId when shapes are
     * classified. The root stencil STENCIL_CASE_DIAGRAM is not in it.
     */
    protected static final List<String> STENCIL_IDS = new ArrayList<>();

    static {
        HumanTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        CaseTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        ProcessTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        CasePageTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        MilestoneJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        ServiceTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        ExternalWorkerServiceTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        RpaFrameworkServiceTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        GenericEventListenerJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        UserEventListenerJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        IntentEventListenerJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        ReactivateEventListenerJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        TimerEventListenerJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        AbbyyServiceTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        AgentTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        AuditServiceTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        DataObjectTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        GenerateDocumentTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        InitVariablesServiceTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        ServiceRegistryTaskJsonConverter.fillTypes(convertersToCmmnMap, convertersToJsonMap);
        // The last three converters register only stencil ids for import; they add nothing to
        // convertersToJsonMap here.
        MailTaskJsonConverter.fillTypes(convertersToCmmnMap);
        ScriptTaskJsonConverter.fillTypes(convertersToCmmnMap);
        SendEventTaskJsonConverter.fillTypes(convertersToCmmnMap);

        // Converter stencils first, then the shapes this class handles itself, so both kinds are
        // classified by the same list.
        STENCIL_IDS.addAll(convertersToCmmnMap.keySet());
        STENCIL_IDS.addAll(Arrays.asList(STENCIL_CASE_PLAN_MODEL, STENCIL_EXPANDED_STAGE, STENCIL_STAGE, STENCIL_EXPANDED_PLAN_FRAGMENT,
                STENCIL_ENTRY_CRITERION, STENCIL_EXIT_CRITERION, STENCIL_CONNECTOR));
    }

    /**
     * Used only to create the root node on export; each element converter brings its own mapper.
     */
    protected ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Builds the root canvas node. Export reads only the primary case and expects it to have a
     * plan model.
     */
    public ObjectNode convertToJson(CmmnModel model, JsonConversionContext context) {
        Case caseModel = model.getPrimaryCase();
        Stage planModel = caseModel.getPlanModel();

        ObjectNode modelNode = objectMapper.createObjectNode();
        double maxX = 0;
        double maxY = 0;
        // The canvas grows to the furthest right and bottom edge of any shape. Example: a shape at
        // x 100 with width 50 and another at x 300 with width 20 give maxX 320. With no graphic
        // info both stay 0.
        for (GraphicInfo graphicInfo : model.getLocationMap().values()) {
            maxX = Math.max(maxX, graphicInfo.getX() + graphicInfo.getWidth());
            maxY = Math.max(maxY, graphicInfo.getY() + graphicInfo.getHeight());
        }
        // The maxima go first and the zeros last, matching the lower right then upper left order
        // that createShape passes to createChildShape.
        modelNode.set("bounds", CmmnJsonConverterUtil.createBoundsNode(maxX, maxY, 0, 0));
        modelNode.put("resourceId", "canvas");
        modelNode.putObject("stencil").put("id", STENCIL_CASE_DIAGRAM);

        ObjectNode propertiesNode = modelNode.putObject("properties");
        propertiesNode.put("id", caseModel.getId());
        CommonJsonUtil.setPropertyValue("name", caseModel.getName(), propertiesNode);
        CommonJsonUtil.setPropertyValue("description", caseModel.getDocumentation(), propertiesNode);
        CommonJsonUtil.setPropertyValue("initiatorvariablename", caseModel.getInitiatorVariableName(), propertiesNode);
        // A start event configuration is written only when the case has a start event type;
        // convertToCmmnModel reads it back through the same utility.
        if (StringUtils.isNotEmpty(caseModel.getStartEventType())) {
            CmmnEventConfigurationUtil.addInboundStartEventConfigToModelJsonFromCmmnElement(caseModel.getStartEventType(), caseModel, propertiesNode);
        }
        // Indexing filters are stored on the plan model's extension elements but shown on the root
        // shape. Import reads them back from the root onto the plan model.
        CmmnModelJsonConverterUtil.convertIndexingFilterItemsToJson(planModel.getExtensionElements(), propertiesNode);
        CmmnJsonConverterUtil.addRemainingAttributes(propertiesNode, caseModel, STENCIL_CASE_DIAGRAM, context);

        ArrayNode shapesArrayNode = modelNode.putArray("childShapes");
        // Falls back to an empty GraphicInfo, so a plan model without diagram info is placed at
        // the origin instead of failing.
        GraphicInfo planModelInfo = getGraphicInfo(model, planModel.getId());
        // Offsets are 0 because the plan model sits directly on the canvas, whose origin is the
        // absolute origin.
        ObjectNode planModelNode = BaseCmmnJsonConverter.createShape(planModel.getId(), STENCIL_CASE_PLAN_MODEL, planModelInfo, 0, 0);
        ObjectNode planModelPropertiesNode = planModelNode.putObject("properties");
        // No plan item name is passed, since the plan model has no plan item; its own name is
        // used.
        BaseCmmnJsonConverter.putCommonProperties(planModelPropertiesNode, planModel, null);
        CmmnJsonConverterUtil.addRemainingAttributes(planModelPropertiesNode, planModel, STENCIL_CASE_PLAN_MODEL, context);
        // Listing the exit criteria as "outgoing" lets collectShapes map each criterion back to
        // the plan model on import, which is how processCriteria docks them again.
        ArrayNode planModelOutgoingNode = planModelNode.putArray("outgoing");
        for (Criterion criterion : planModel.getExitCriteria()) {
            planModelOutgoingNode.add(CmmnJsonConverterUtil.createResourceNode(criterion.getId()));
        }
        shapesArrayNode.add(planModelNode);
        // The plan model's criteria become siblings of the plan model shape on the canvas, not
        // children of it.
        addCriterionShapes(planModel.getExitCriteria(), model, shapesArrayNode, 0, 0, context);

        // Children are offset by the plan model's absolute position, so their bounds become
        // relative to it. The cast expects the shape to carry a childShapes array.
        processPlanItems(planModel, model, (ArrayNode) planModelNode.get("childShapes"), context, planModelInfo.getX(), planModelInfo.getY());
        return modelNode;
    }

    /**
     * Also called back by element converters, which receive this instance as their
     * ActivityProcessor.
     */
    @Override
    public void processPlanItems(PlanFragment parentStage, CmmnModel cmmnModel, ArrayNode shapesArrayNode, JsonConversionContext conversionContext,
            double subShapeX, double subShapeY) {

        for (PlanItem planItem : parentStage.getPlanItems()) {
            PlanItemDefinition definition = planItem.getPlanItemDefinition();
            if (definition instanceof Stage stage) {
                // Only expanded plan fragments keep their own stencil; every other stage is
                // written as an expanded stage. A shape imported with the plain "Stage" stencil
                // therefore comes back as "ExpandedStage".
                String stencilId = stage instanceof ExpandedPlanFragment ? STENCIL_EXPANDED_PLAN_FRAGMENT : STENCIL_EXPANDED_STAGE;
                // Stage diagram info is stored under the plan item id, not the stage id; import
                // stores it the same way through addPlanItemDI.
                GraphicInfo stageInfo = getGraphicInfo(cmmnModel, planItem.getId());
                ObjectNode stageNode = BaseCmmnJsonConverter.createShape(planItem.getId(), stencilId, stageInfo, subShapeX, subShapeY);
                ObjectNode propertiesNode = stageNode.putObject("properties");
                BaseCmmnJsonConverter.putCommonProperties(propertiesNode, stage, planItem.getName());
                CmmnJsonConverterUtil.addRemainingAttributes(propertiesNode, stage, stencilId, conversionContext);
                // The outgoing list names this stage's docked criteria and the connectors leaving
                // it, which collectShapes uses on import to rebuild both.
                stageNode.set("outgoing", BaseCmmnJsonConverter.getOutgoingConnectors(planItem.getId(), cmmnModel));
                shapesArrayNode.add(stageNode);
                // Recurses with the stage's absolute corner as the new offset. Example: a stage at
                // (200, 100) with a child at (250, 130) gives the child relative bounds starting
                // at (50, 30).
                processPlanItems(stage, cmmnModel, (ArrayNode) stageNode.get("childShapes"), conversionContext, stageInfo.getX(), stageInfo.getY());

            } else if (convertersToJsonMap.containsKey(definition.getClass())) {
                // A new converter instance is created for every plan item, so converters keep no
                // state between shapes.
                createConverter(convertersToJsonMap.get(definition.getClass()))
                        .convertToJson(planItem, this, cmmnModel, shapesArrayNode, subShapeX, subShapeY, conversionContext);

            } else {
                // no converter for this kind of plan item
                continue;
            }

            // Reached only for stages and converted plan items; the continue above also skips the
            // criteria and connectors of plan items that get no shape.
            addCriterionShapes(planItem.getEntryCriteria(), cmmnModel, shapesArrayNode, subShapeX, subShapeY, conversionContext);
            addCriterionShapes(planItem.getExitCriteria(), cmmnModel, shapesArrayNode, subShapeX, subShapeY, conversionContext);
            // Scans every association for each plan item. Only links from this plan item to a
            // criterion become connectors, and they are placed in the source's container.
            for (Association association : cmmnModel.getAssociations()) {
                if (planItem.getId().equals(association.getSourceRef()) && cmmnModel.getCriterion(association.getTargetRef()) != null) {
                    addConnectorShape(association, cmmnModel, shapesArrayNode);
                }
            }
        }
    }

    /**
     * Writes one shape per criterion into the same array and with the same offset as the shape it
     * is docked to. The plan model's criteria use offset 0.
     */
    protected void addCriterionShapes(List<Criterion> criteria, CmmnModel cmmnModel, ArrayNode shapesArrayNode, double subShapeX, double subShapeY,
            JsonConversionContext context) {

        for (Criterion criterion : criteria) {
            // Anything not marked as entry is written as an exit criterion.
            String stencilId = criterion.isEntryCriterion() ? STENCIL_ENTRY_CRITERION : STENCIL_EXIT_CRITERION;
            GraphicInfo criterionInfo = getGraphicInfo(cmmnModel, criterion.getId());
            ObjectNode criterionNode = BaseCmmnJsonConverter.createShape(criterion.getId(), stencilId, criterionInfo, subShapeX, subShapeY);
            ObjectNode propertiesNode = criterionNode.putObject("properties");
            // Criteria have no plan item, so their own name is used.
            BaseCmmnJsonConverter.putCommonProperties(propertiesNode, criterion, null);
            Sentry sentry = criterion.getSentry();
            // Without a sentry no if-part or trigger mode is written; the exit values below are
            // written either way.
            if (sentry != null) {
                if (sentry.getSentryIfPart() != null) {
                    CommonJsonUtil.setPropertyValue("ifpartcondition", sentry.getSentryIfPart().getCondition(), propertiesNode);
                }
                CommonJsonUtil.setPropertyValue("triggermode", sentry.getTriggerMode(), propertiesNode);
            }
            CommonJsonUtil.setPropertyValue("exittype", criterion.getExitType(), propertiesNode);
            CommonJsonUtil.setPropertyValue("exiteventtype", criterion.getExitEventType(), propertiesNode);
            CmmnJsonConverterUtil.addRemainingAttributes(propertiesNode, criterion, stencilId, context);
            // A single docker at the criterion's centre, relative to its own bounds. Example: a
            // criterion 12 wide and 18 high gets a docker at (6, 9).
            criterionNode.putArray("dockers").add(CmmnJsonConverterUtil.createPositionNode(criterionInfo.getWidth() / 2, criterionInfo.getHeight() / 2));
            shapesArrayNode.add(criterionNode);
        }
    }

    /**
     * Positions are absolute. Without waypoints the connector runs between the centres of its
     * source and target.
     */
    protected void addConnectorShape(Association association, CmmnModel cmmnModel, ArrayNode shapesArrayNode) {
        // Waypoints are absolute. Fewer than two cannot give both a start and an end, so the
        // centres are computed instead.
        List<GraphicInfo> waypoints = cmmnModel.getFlowLocationGraphicInfo(association.getId());
        if (waypoints == null || waypoints.size() < 2) {
            waypoints = new ArrayList<>();
            for (String elementId : Arrays.asList(association.getSourceRef(), association.getTargetRef())) {
                GraphicInfo elementInfo = getGraphicInfo(cmmnModel, elementId);
                // Example: a source at (100, 50) sized 100 by 80 gives the start point (150, 90).
                waypoints.add(createGraphicInfo(elementInfo.getX() + elementInfo.getWidth() / 2, elementInfo.getY() + elementInfo.getHeight() / 2));
            }
        }

        String connectorId = getConnectorId(association);
        // Created with zero bounds only to get the common shape layout; the bounds are then
        // removed because a connector is described by its positions.
        ObjectNode connectorNode = CmmnJsonConverterUtil.createChildShape(connectorId, STENCIL_CONNECTOR, 0, 0, 0, 0);
        connectorNode.remove("bounds");
        connectorNode.set("sourcePosition", CmmnJsonConverterUtil.createPositionNode(waypoints.get(0).getX(), waypoints.get(0).getY()));
        ArrayNode bendPointsNode = connectorNode.putArray("bendPoints");
        // Only the interior waypoints become bend points; with exactly two waypoints the list is
        // empty.
        for (GraphicInfo bendPoint : waypoints.subList(1, waypoints.size() - 1)) {
            bendPointsNode.add(CmmnJsonConverterUtil.createPositionNode(bendPoint.getX(), bendPoint.getY()));
        }
        GraphicInfo targetPosition = waypoints.get(waypoints.size() - 1);
        connectorNode.set("targetPosition", CmmnJsonConverterUtil.createPositionNode(targetPosition.getX(), targetPosition.getY()));
        // Plain ids that equal the resourceIds of the plan item and criterion shapes.
        // processConnectors accepts the target as text or as an object with a resourceId.
        connectorNode.put("source", association.getSourceRef());
        connectorNode.put("target", association.getTargetRef());
        ObjectNode propertiesNode = connectorNode.putObject("properties");
        propertiesNode.put("id", connectorId);
        // Written so that import keeps the exported event rather than falling back to the default
        // for the source type.
        CommonJsonUtil.setPropertyValue("transitionevent", association.getTransitionEvent(), propertiesNode);
        shapesArrayNode.add(connectorNode);
    }

    /**
     * The connector id of an association. The XML export prefixes edge ids with "CMMNEdge_" and
     * the parser keeps the prefix, so it is dropped to keep ids stable across round trips.
     */
    protected static String getConnectorId(Association association) {
        // Example: an association without id from "a" to "b" yields "connector_a_b".
        if (association.getId() == null) {
            return "connector_" + association.getSourceRef() + "_" + association.getTargetRef();
        }
        return StringUtils.removeStart(association.getId(), "CMMNEdge_");
    }

    /**
     * Builds a CmmnModel from the root JSON node. The passes below share one CmmnModelIdHelper and
     * must run in this order.
     */
    public CmmnModel convertToCmmnModel(JsonNode modelNode, ModelConversionContext context) {
        CmmnModel cmmnModel = new CmmnModel();
        // The target namespace and the design namespace prefix are set up front, before any
        // extension elements are added.
        cmmnModel.setTargetNamespace(FLOWABLE_NAMESPACE);
        cmmnModel.addNamespace(DESIGN_NAMESPACE_PREFIX, DESIGN_NAMESPACE);

        Case caseModel = new Case();
        caseModel.setId(CommonJsonUtil.getPropertyValueAsString("id", modelNode));
        caseModel.setName(CommonJsonUtil.getPropertyValueAsString("name", modelNode));
        caseModel.setDocumentation(CommonJsonUtil.getPropertyValueAsString("description", modelNode));
        caseModel.setInitiatorVariableName(CommonJsonUtil.getPropertyValueAsString("initiatorvariablename", modelNode));
        // The pair holds the start event type on the left and the extension elements that
        // configure it on the right; null means the root has no configuration.
        Pair<String, List<ExtensionElement>> startEventConfiguration = CmmnEventConfigurationUtil.createInboundStartEventConfigExtensionElementsFromModelJson(modelNode);
        if (startEventConfiguration != null) {
            caseModel.setStartEventType(startEventConfiguration.getKey());
            startEventConfiguration.getRight().forEach(caseModel::addExtensionElement);
        }
        // Root properties that neither this class nor the base converter maps are kept as design
        // and flowable extension elements on the case.
        CmmnJsonToExtensionElementUtil.addDesignAndFlowableExtensionElements(caseModel, modelNode, CommonJsonUtil.getStencil(modelNode, context),
                context, this::isHandledDesignProperty);
        cmmnModel.addCase(caseModel);

        CmmnModelIdHelper cmmnModelIdHelper = new CmmnModelIdHelper();
        Map<String, JsonNode> shapeMap = new HashMap<>();
        // Runs over the whole tree first, so the host of every criterion and connector is known
        // before any of them is resolved.
        collectShapes(modelNode, shapeMap, cmmnModelIdHelper);
        processJsonElements(modelNode.path("childShapes"), modelNode, caseModel, shapeMap, context, cmmnModel, cmmnModelIdHelper);
        // Needs every plan item and the plan model already in elementMap, so it runs after all
        // shapes are converted.
        processCriteria(cmmnModel, cmmnModelIdHelper);
        // Runs after processCriteria because a connector is kept only when its target criterion
        // already has a sentry.
        processConnectors(cmmnModel, cmmnModelIdHelper, context);

        // The plan model exists only if a CasePlanModel shape was found directly under the root.
        if (caseModel.getPlanModel() != null) {
            CmmnModelJsonConverterUtil.convertJsonToIndexingFilterItems(modelNode, caseModel.getPlanModel());
        }
        return cmmnModel;
    }

    /**
     * Fills the shape map and, for every entry of an "outgoing" list, the shape it leaves from. The
     * "outgoing" of a connector names its target, not something docked to it.
     */
    protected void collectShapes(JsonNode parentNode, Map<String, JsonNode> shapeMap, CmmnModelIdHelper cmmnModelIdHelper) {
        // Indexes shapes of every nesting level in one flat map by resourceId; a repeated
        // resourceId replaces the earlier entry. If two shapes list the same outgoing id, the last
        // one visited becomes its host.
        for (JsonNode shapeNode : parentNode.path("childShapes")) {
            shapeMap.put(CmmnJsonConverterUtil.getShapeId(shapeNode), shapeNode);
            if (!STENCIL_CONNECTOR.equals(CmmnJsonConverterUtil.getHierarchicalStencilId(shapeNode, STENCIL_IDS))) {
                for (JsonNode outgoingNode : shapeNode.path("outgoing")) {
                    cmmnModelIdHelper.sourceRefMap.put(outgoingNode.path("resourceId").asText(), shapeNode);
                }
            }
            collectShapes(shapeNode, shapeMap, cmmnModelIdHelper);
        }
    }

    /**
     * Called recursively for the plan model and each stage, and may be called back by element
     * converters through ActivityProcessor.
     */
    @Override
    public void processJsonElements(JsonNode shapesArrayNode, JsonNode modelNode, BaseElement parentStage, Map<String, JsonNode> sourceAndTargetMap,
            ModelConversionContext conversionContext, CmmnModel cmmnModel, CmmnModelIdHelper cmmnModelIdHelper) {

        // Case-level shapes are read relative to the origin. Inside a stage, the offset is the
        // stage's own absolute position, which is registered before the recursion into its
        // children.
        GraphicInfo parentInfo = new GraphicInfo();
        if (parentStage instanceof Stage stage) {
            // The plan model's diagram info is stored under its own id, a child stage's under its
            // plan item id.
            parentInfo = getGraphicInfo(cmmnModel, stage.isPlanModel() ? stage.getId() : stage.getPlanItem().getId());
        }

        for (JsonNode shapeNode : shapesArrayNode) {
            String stencilId = CmmnJsonConverterUtil.getHierarchicalStencilId(shapeNode, STENCIL_IDS);
            String resourceId = CmmnJsonConverterUtil.getShapeId(shapeNode);

            // A plan model shape is honoured only directly under the case; anywhere else it
            // matches no branch and is ignored. A second plan model shape replaces the first on
            // the case.
            if (STENCIL_CASE_PLAN_MODEL.equals(stencilId) && parentStage instanceof Case caseModel) {
                Stage planModel = new Stage();
                planModel.setPlanModel(true);
                planModel.setCase(caseModel);
                caseModel.setPlanModel(planModel);
                BaseCmmnJsonConverter.setCommonProperties(shapeNode, planModel, conversionContext);
                addExtensionElements(planModel, shapeNode, conversionContext);
                // Graphic info is stored under the model id, while elementMap uses the shape's
                // resourceId, which processCriteria and processConnectors look up.
                cmmnModel.addGraphicInfo(planModel.getId(), readGraphicInfo(shapeNode, parentInfo));
                cmmnModelIdHelper.elementMap.put(resourceId, planModel);
                processJsonElements(shapeNode.path("childShapes"), modelNode, planModel, sourceAndTargetMap, conversionContext, cmmnModel, cmmnModelIdHelper);

            } else if ((STENCIL_EXPANDED_STAGE.equals(stencilId) || STENCIL_STAGE.equals(stencilId) || STENCIL_EXPANDED_PLAN_FRAGMENT.equals(stencilId))
                    && parentStage instanceof Stage stage) {
                // "Stage" and "ExpandedStage" shapes both become plain stages; only the plan
                // fragment stencil picks the other class.
                Stage childStage = STENCIL_EXPANDED_PLAN_FRAGMENT.equals(stencilId) ? new ExpandedPlanFragment() : new Stage();
                PlanItem planItem = BaseCmmnJsonConverter.addPlanItem(shapeNode, childStage, stage, this::isHandledDesignProperty, conversionContext);
                // The back link lets the nested call find the stage's plan item id for its parent
                // offset.
                childStage.setPlanItem(planItem);
                addPlanItemDI(planItem, shapeNode, parentInfo, cmmnModel, cmmnModelIdHelper);
                processJsonElements(shapeNode.path("childShapes"), modelNode, childStage, sourceAndTargetMap, conversionContext, cmmnModel, cmmnModelIdHelper);

            } else if (STENCIL_ENTRY_CRITERION.equals(stencilId) || STENCIL_EXIT_CRITERION.equals(stencilId)) {
                Criterion criterion = new Criterion();
                criterion.setEntryCriterion(STENCIL_ENTRY_CRITERION.equals(stencilId));
                criterion.setExitCriterion(!criterion.isEntryCriterion());
                BaseCmmnJsonConverter.setCommonProperties(shapeNode, criterion, conversionContext);
                addExtensionElements(criterion, shapeNode, conversionContext);
                cmmnModel.addGraphicInfo(criterion.getId(), readGraphicInfo(shapeNode, parentInfo));
                cmmnModelIdHelper.elementMap.put(resourceId, criterion);
                cmmnModelIdHelper.criterionShapes.add(shapeNode);

            } else if (STENCIL_CONNECTOR.equals(stencilId)) {
                // Connectors are only queued here; they are resolved in processConnectors after
                // criteria are docked.
                cmmnModelIdHelper.connectorShapes.add(shapeNode);

            } else if (convertersToCmmnMap.containsKey(stencilId) && parentStage instanceof Stage) {
                PlanItem planItem = createConverter(convertersToCmmnMap.get(stencilId)).convertToCmmnElement(shapeNode, modelNode, this, parentStage,
                        sourceAndTargetMap, cmmnModel, cmmnModelIdHelper, conversionContext);
                addPlanItemDI(planItem, shapeNode, parentInfo, cmmnModel, cmmnModelIdHelper);
            }
        }
    }

    /**
     * Docks each criterion to the plan item (or the plan model) listing it in "outgoing", with a
     * sentry named after it in the stage that holds that plan item. Undocked criteria are dropped.
     */
    protected void processCriteria(CmmnModel cmmnModel, CmmnModelIdHelper cmmnModelIdHelper) {
        // The host is found in two steps: sourceRefMap gives the shape listing this criterion in
        // "outgoing", and elementMap gives the element made from that shape.
        for (JsonNode shapeNode : cmmnModelIdHelper.criterionShapes) {
            String resourceId = CmmnJsonConverterUtil.getShapeId(shapeNode);
            Criterion criterion = (Criterion) cmmnModelIdHelper.elementMap.get(resourceId);
            JsonNode hostNode = cmmnModelIdHelper.sourceRefMap.get(resourceId);
            BaseElement host = hostNode != null ? cmmnModelIdHelper.elementMap.get(CmmnJsonConverterUtil.getShapeId(hostNode)) : null;
            Stage sentryStage;
            // The sentry goes to the stage holding the plan item, not to the plan item itself.
            if (host instanceof PlanItem planItem) {
                sentryStage = planItem.getParentStage();
                if (criterion.isEntryCriterion()) {
                    planItem.addEntryCriterion(criterion);
                } else {
                    planItem.addExitCriterion(criterion);
                }
            } else if (host instanceof Stage planModel && criterion.isExitCriterion()) {
                sentryStage = planModel;
                planModel.addExitCriterion(criterion);
            } else {
                continue;
            }

            Sentry sentry = new Sentry();
            // Example: criterion "c1" gets sentry "sentryc1".
            sentry.setId("sentry" + criterion.getId());
            String ifPartCondition = CommonJsonUtil.getPropertyValueAsString("ifpartcondition", shapeNode);
            if (StringUtils.isNotEmpty(ifPartCondition)) {
                SentryIfPart sentryIfPart = new SentryIfPart();
                sentryIfPart.setCondition(ifPartCondition);
                sentry.setSentryIfPart(sentryIfPart);
            }
            // An empty trigger mode becomes null, so an empty string is never stored on the
            // sentry.
            sentry.setTriggerMode(StringUtils.defaultIfEmpty(CommonJsonUtil.getPropertyValueAsString("triggermode", shapeNode), null));
            sentry.setParent(sentryStage);
            sentryStage.addSentry(sentry);
            criterion.setSentryRef(sentry.getId());
            criterion.setSentry(sentry);
            if (criterion.isExitCriterion()) {
                // Exit type and exit event type are read only for exit criteria; on entry criteria
                // they are ignored.
                criterion.setExitType(StringUtils.defaultIfEmpty(CommonJsonUtil.getPropertyValueAsString("exittype", shapeNode), null));
                criterion.setExitEventType(StringUtils.defaultIfEmpty(CommonJsonUtil.getPropertyValueAsString("exiteventtype", shapeNode), null));
            }
            // host is a plan item or the plan model here, as every other case continued above.
            criterion.setAttachedToRefId(host.getId());
            criterion.setParent(sentryStage);
            // Registering the criterion is what lets cmmnModel.getCriterion find it, which export
            // uses to tell connectors from other associations.
            cmmnModel.addCriterion(criterion.getId(), criterion);
        }
    }

    /**
     * Turns each connector from a plan item to a docked criterion into an on part of the
     * criterion's sentry and an association whose diagram edge holds the connector's positions
     * (the centres of both ends when it has none). The event defaults to "occur" for milestones
     * and event listeners and to "complete" otherwise.
     */
    protected void processConnectors(CmmnModel cmmnModel, CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {
        for (JsonNode shapeNode : cmmnModelIdHelper.connectorShapes) {
            // The explicit "source" wins; otherwise the host is the shape that lists this
            // connector in "outgoing".
            String sourceId = shapeNode.path("source").asText(null);
            JsonNode sourceRefNode = cmmnModelIdHelper.sourceRefMap.get(CmmnJsonConverterUtil.getShapeId(shapeNode));
            if (StringUtils.isEmpty(sourceId) && sourceRefNode != null) {
                sourceId = CmmnJsonConverterUtil.getShapeId(sourceRefNode);
            }
            JsonNode targetNode = shapeNode.path("target");
            String targetId = targetNode.isObject() ? targetNode.path("resourceId").asText(null) : targetNode.asText(null);
            // Skipped when either end is missing, the source is not a plan item (so the plan model
            // cannot be a source), or the target criterion was not docked and so has no sentry.
            if (sourceId == null || targetId == null || !(cmmnModelIdHelper.elementMap.get(sourceId) instanceof PlanItem source)
                    || !(cmmnModelIdHelper.elementMap.get(targetId) instanceof Criterion target) || target.getSentry() == null) {
                continue;
            }

            // One id is shared by the on part, the association, the diagram edge and the waypoint
            // list, so export finds the waypoints again under the association id.
            String connectorId = context.mapId(CommonJsonUtil.getElementId(shapeNode));
            String standardEvent = CommonJsonUtil.getPropertyValueAsString("transitionevent", shapeNode);
            if (StringUtils.isEmpty(standardEvent)) {
                PlanItemDefinition definition = source.getPlanItemDefinition();
                standardEvent = definition instanceof Milestone || definition instanceof EventListener ? PlanItemTransition.OCCUR : PlanItemTransition.COMPLETE;
            }

            SentryOnPart onPart = new SentryOnPart();
            onPart.setId(connectorId);
            onPart.setSourceRef(source.getId());
            onPart.setSource(source);
            onPart.setStandardEvent(standardEvent);
            target.getSentry().addSentryOnPart(onPart);

            Association association = new Association();
            association.setId(connectorId);
            association.setSourceRef(source.getId());
            association.setSourceElement(source);
            association.setTargetRef(target.getId());
            association.setTargetElement(target);
            association.setTransitionEvent(standardEvent);
            cmmnModel.addAssociation(association);

            GraphicInfo sourceInfo = getGraphicInfo(cmmnModel, source.getId());
            GraphicInfo targetInfo = getGraphicInfo(cmmnModel, target.getId());
            List<GraphicInfo> waypoints = new ArrayList<>();
            // Stored positions are absolute and taken as is; only when one of them is absent are
            // the centres of both ends used.
            if (shapeNode.has("sourcePosition") && shapeNode.has("targetPosition")) {
                waypoints.add(readPosition(shapeNode.get("sourcePosition")));
                shapeNode.path("bendPoints").forEach(bendPoint -> waypoints.add(readPosition(bendPoint)));
                waypoints.add(readPosition(shapeNode.get("targetPosition")));
            } else {
                waypoints.add(createGraphicInfo(sourceInfo.getX() + sourceInfo.getWidth() / 2, sourceInfo.getY() + sourceInfo.getHeight() / 2));
                waypoints.add(createGraphicInfo(targetInfo.getX() + targetInfo.getWidth() / 2, targetInfo.getY() + targetInfo.getHeight() / 2));
            }
            CmmnDiEdge edgeInfo = new CmmnDiEdge();
            edgeInfo.setId(connectorId);
            edgeInfo.setCmmnElementRef(source.getId());
            edgeInfo.setTargetCmmnElementRef(target.getId());
            // Dockers are relative to each shape. Example: a source 100 wide and 80 high gets a
            // docker at (50, 40).
            edgeInfo.setSourceDockerInfo(createGraphicInfo(sourceInfo.getWidth() / 2, sourceInfo.getHeight() / 2));
            edgeInfo.setTargetDockerInfo(createGraphicInfo(targetInfo.getWidth() / 2, targetInfo.getHeight() / 2));
            edgeInfo.setWaypoints(waypoints);
            cmmnModel.addEdgeInfo(connectorId, edgeInfo);
            cmmnModel.addFlowGraphicInfoList(connectorId, waypoints);
        }
    }

    /**
     * Must run before any child of the plan item's stage is processed, because the child offset is
     * read from this graphic info.
     */
    protected void addPlanItemDI(PlanItem planItem, JsonNode shapeNode, GraphicInfo parentInfo, CmmnModel cmmnModel, CmmnModelIdHelper cmmnModelIdHelper) {
        cmmnModel.addGraphicInfo(planItem.getId(), readGraphicInfo(shapeNode, parentInfo));
        cmmnModelIdHelper.elementMap.put(CmmnJsonConverterUtil.getShapeId(shapeNode), planItem);

        JsonNode labelPositionNode = shapeNode.path("properties").path(EDITOR_LABEL_POSITION);
        // Label info is added only when a position object exists. Missing dimensions or rotation
        // read as 0, since path returns a missing node whose asDouble is 0.
        if (labelPositionNode.isObject()) {
            // The label position is relative to the enclosing shape and made absolute like the
            // shape's bounds.
            GraphicInfo labelInfo = createGraphicInfo(labelPositionNode.path("x").asDouble() + parentInfo.getX(), labelPositionNode.path("y").asDouble() + parentInfo.getY());
            JsonNode labelDimensionsNode = shapeNode.path("properties").path(EDITOR_LABEL_DIMENSIONS);
            labelInfo.setWidth(labelDimensionsNode.path("width").asDouble());
            labelInfo.setHeight(labelDimensionsNode.path("height").asDouble());
            labelInfo.setRotation(shapeNode.path("properties").path(EDITOR_LABEL_ROTATION).asDouble());
            cmmnModel.addLabelGraphicInfo(planItem.getId(), labelInfo);
        }
    }

    /**
     * Absolute bounds from the shape's bounds, which are relative to the enclosing shape.
     */
    protected GraphicInfo readGraphicInfo(JsonNode shapeNode, GraphicInfo parentInfo) {
        JsonNode upperLeftNode = shapeNode.path("bounds").path("upperLeft");
        JsonNode lowerRightNode = shapeNode.path("bounds").path("lowerRight");
        // Example: a parent at (200, 100) and bounds from (20, 30) to (120, 110) give x 220, y
        // 130, width 100 and height 80. Missing bounds read as zeros, so the shape sits at the
        // parent's corner with no size.
        GraphicInfo graphicInfo = createGraphicInfo(upperLeftNode.path("x").asDouble() + parentInfo.getX(), upperLeftNode.path("y").asDouble() + parentInfo.getY());
        graphicInfo.setWidth(lowerRightNode.path("x").asDouble() - upperLeftNode.path("x").asDouble());
        graphicInfo.setHeight(lowerRightNode.path("y").asDouble() - upperLeftNode.path("y").asDouble());
        return graphicInfo;
    }

    /**
     * Positions are not offset, as connector positions are already absolute.
     */
    protected GraphicInfo readPosition(JsonNode positionNode) {
        return createGraphicInfo(positionNode.path("x").asDouble(), positionNode.path("y").asDouble());
    }

    protected GraphicInfo createGraphicInfo(double x, double y) {
        GraphicInfo graphicInfo = new GraphicInfo();
        graphicInfo.setX(x);
        graphicInfo.setY(y);
        return graphicInfo;
    }

    /**
     * Never returns null, so callers can read coordinates of elements without diagram info.
     */
    protected GraphicInfo getGraphicInfo(CmmnModel cmmnModel, String elementId) {
        GraphicInfo graphicInfo = cmmnModel.getGraphicInfo(elementId);
        return graphicInfo != null ? graphicInfo : new GraphicInfo();
    }

    protected void addExtensionElements(CaseElement element, JsonNode shapeNode, ModelConversionContext context) {
        CmmnJsonToExtensionElementUtil.addDesignAndFlowableExtensionElements(element, shapeNode, CommonJsonUtil.getStencil(shapeNode, context),
                context, this::isHandledDesignProperty);
    }

    /**
     * Used as the filter when extension elements are created for the case, plan model, stages and
     * criteria, so both sets of known properties stay out of the extension elements.
     */
    protected boolean isHandledDesignProperty(String propertyName) {
        return BaseCmmnJsonConverter.BASE_KNOWN_DESIGN_PROPERTIES.contains(propertyName) || KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

    protected BaseCmmnJsonConverter createConverter(Class<? extends BaseCmmnJsonConverter> converterClass) {
        try {
            // Needs a no-argument constructor; any reflective failure is rethrown as a
            // FlowableException naming the class.
            return converterClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new FlowableException("Could not create converter " + converterClass.getName(), e);
        }
    }

    /**
     * State of one JSON to CMMN conversion: the shape each "outgoing" entry leaves from, the
     * element made from each shape (by resourceId), and the criteria and connectors that are
     * resolved once all plan items exist.
     */
    public static class CmmnModelIdHelper {

        /**
         * Keyed by the resourceId named in an "outgoing" list, valued by the shape that lists it.
         */
        protected final Map<String, JsonNode> sourceRefMap = new HashMap<>();
        /**
         * Keyed by shape resourceId, which for plan items can differ from the model id.
         */
        protected final Map<String, BaseElement> elementMap = new HashMap<>();
        /**
         * Kept in document order and docked in that order by processCriteria.
         */
        protected final List<JsonNode> criterionShapes = new ArrayList<>();
        /**
         * Kept in document order and resolved by processConnectors once every criterion has its
         * sentry.
         */
        protected final List<JsonNode> connectorShapes = new ArrayList<>();
    }
}
