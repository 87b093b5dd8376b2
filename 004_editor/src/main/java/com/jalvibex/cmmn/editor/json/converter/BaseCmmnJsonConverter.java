package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.CmmnJsonToExtensionElementUtil;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CollectionUtils;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.BaseJsonConverter;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Association;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.Criterion;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.GraphicInfo;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.PlanItemDefinition;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.model.Stage;

/**
 * Base of the element converters. A shape becomes a plan item definition (convertJsonToElement)
 * wrapped in a plan item of the parent stage; a plan item becomes a shape whose properties the
 * subclass fills (convertElementToJson). Properties no converter handles travel as design and
 * flowable extension elements.
 */
public abstract class BaseCmmnJsonConverter extends BaseJsonConverter {

    /**
     * Old stencil attributes: written by earlier editors, removed from exported JSON and never
     * exported as extension elements.
     */
    public static final Set<String> IGNORE_LEGACY_DESIGN_PROPERTIES = new HashSet<>(EditorJsonConstants.OLD_STENCIL_ATTRIBUTES);

    /**
     * Properties this base class maps itself, plus the label layout, which goes to the diagram
     * interchange instead of extension elements.
     */
    protected static final Set<String> BASE_KNOWN_DESIGN_PROPERTIES = new HashSet<>(Arrays.asList("id", "name", "documentation",
            "planitemlifecyclelisteners", EditorJsonConstants.EDITOR_LABEL_POSITION, EditorJsonConstants.EDITOR_LABEL_DIMENSIONS,
            EditorJsonConstants.EDITOR_LABEL_ROTATION));

    protected ObjectMapper objectMapper = mapper;

    protected abstract String getStencilId(BaseElement baseElement);

    protected abstract void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor,
            BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context);

    protected abstract BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
            BaseElement parentElement, Map<String, JsonNode> shapeMap, CmmnModel cmmnModel,
            CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context);

    protected boolean isHandledDesignProperty(String propertyName) {
        return BASE_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

    /**
     * Adds the shape of the plan item to shapesArrayNode. Bounds are relative to the enclosing
     * shape at subShapeX/subShapeY; the resourceId is the plan item id, property "id" the
     * definition id.
     */
    public void convertToJson(BaseElement baseElement, ActivityProcessor processor, CmmnModel cmmnModel, ArrayNode shapesArrayNode,
            double subShapeX, double subShapeY, JsonConversionContext context) {

        PlanItem planItem = (PlanItem) baseElement;
        PlanItemDefinition definition = planItem.getPlanItemDefinition();
        String stencilId = getStencilId(definition);
        ObjectNode shapeNode = createShape(planItem.getId(), stencilId, cmmnModel.getGraphicInfo(planItem.getId()), subShapeX, subShapeY);
        ObjectNode propertiesNode = objectMapper.createObjectNode();
        putCommonProperties(propertiesNode, definition, planItem.getName());
        if (CollectionUtils.isNotEmpty(definition.getLifecycleListeners())) {
            CmmnModelJsonConverterUtil.convertListenersToJson(definition.getLifecycleListeners(), "planitemlifecyclelisteners", propertiesNode, objectMapper);
        }

        convertElementToJson(shapeNode, propertiesNode, processor, planItem, cmmnModel, context);

        GraphicInfo labelGraphicInfo = cmmnModel.getLabelGraphicInfo(planItem.getId());
        if (labelGraphicInfo != null) {
            CmmnJsonConverterUtil.addLabelProperties(propertiesNode, labelGraphicInfo, subShapeX, subShapeY);
        }
        CmmnJsonConverterUtil.addRemainingAttributes(propertiesNode, definition, stencilId, context);
        shapeNode.set("properties", propertiesNode);
        shapesArrayNode.add(shapeNode);
    }

    /**
     * Converts the shape into a plan item definition, adds it to the parent stage and returns the
     * plan item that refers to it.
     */
    public PlanItem convertToCmmnElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement,
            Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        PlanItemDefinition definition = (PlanItemDefinition) convertJsonToElement(elementNode, modelNode, processor, parentElement,
                shapeMap, cmmnModel, cmmnModelIdHelper, context);
        CmmnModelJsonConverterUtil.convertJsonToListeners(elementNode, "planitemlifecyclelisteners", definition);
        return addPlanItem(elementNode, definition, (Stage) parentElement, this::isHandledDesignProperty, context);
    }

    /**
     * Sets id, name and documentation of the definition, exports its remaining properties as
     * extension elements and links a new plan item to it inside parentStage. The plan item keeps
     * the shape's resourceId unless that is also the definition id.
     */
    protected static PlanItem addPlanItem(JsonNode elementNode, PlanItemDefinition definition, Stage parentStage,
            Predicate<String> handledPredicate, ModelConversionContext context) {

        String resourceId = CmmnJsonConverterUtil.getShapeId(elementNode);
        String elementId = CommonJsonUtil.getElementId(elementNode);
        setCommonProperties(elementNode, definition, context);
        CmmnJsonToExtensionElementUtil.addDesignAndFlowableExtensionElements(definition, elementNode,
                CommonJsonUtil.getStencil(elementNode, context), context, handledPredicate);

        PlanItem planItem = new PlanItem();
        planItem.setId(context.mapId(resourceId.equals(elementId) ? "planItem_" + resourceId : resourceId));
        planItem.setName(definition.getName());
        planItem.setDefinitionRef(definition.getId());
        planItem.setPlanItemDefinition(definition);
        planItem.setParent(parentStage);
        definition.setPlanItemRef(planItem.getId());
        definition.setParent(parentStage);
        parentStage.addPlanItem(planItem);
        parentStage.addPlanItemDefinition(definition);
        return planItem;
    }

    protected static void setCommonProperties(JsonNode elementNode, CaseElement element, ModelConversionContext context) {
        element.setId(context.mapId(CommonJsonUtil.getElementId(elementNode)));
        element.setName(CommonJsonUtil.getPropertyValueAsString("name", elementNode));
        element.setDocumentation(CommonJsonUtil.getPropertyValueAsString("documentation", elementNode));
    }

    /**
     * The plan item name wins over the definition name, as the editor shows one name per shape.
     */
    protected static void putCommonProperties(ObjectNode propertiesNode, CaseElement element, String planItemName) {
        propertiesNode.put("id", element.getId());
        String name = StringUtils.defaultIfEmpty(planItemName, element.getName());
        if (StringUtils.isNotEmpty(name)) {
            propertiesNode.put("name", name);
        }
        if (StringUtils.isNotEmpty(element.getDocumentation())) {
            propertiesNode.put("documentation", element.getDocumentation());
        }
    }

    /**
     * A shape with bounds from the absolute graphic info, made relative to the enclosing shape.
     * Without graphic info the shape is empty and sits at the origin.
     */
    protected static ObjectNode createShape(String resourceId, String stencilId, GraphicInfo graphicInfo, double subShapeX, double subShapeY) {
        if (graphicInfo == null) {
            graphicInfo = new GraphicInfo();
        }
        return CmmnJsonConverterUtil.createChildShape(resourceId, stencilId, graphicInfo.getX() + graphicInfo.getWidth() - subShapeX,
                graphicInfo.getY() + graphicInfo.getHeight() - subShapeY, graphicInfo.getX() - subShapeX, graphicInfo.getY() - subShapeY);
    }

    /**
     * Resource nodes of what leaves the plan item in the editor: its docked entry and exit
     * criteria, then the connectors that start at it.
     */
    protected static ArrayNode getOutgoingConnectors(String planItemId, CmmnModel cmmnModel) {
        ArrayNode outgoingNode = JsonNodeFactory.instance.arrayNode();
        PlanItem planItem = cmmnModel.findPlanItem(planItemId);
        if (planItem != null) {
            for (Criterion criterion : planItem.getEntryCriteria()) {
                outgoingNode.add(CmmnJsonConverterUtil.createResourceNode(criterion.getId()));
            }
            for (Criterion criterion : planItem.getExitCriteria()) {
                outgoingNode.add(CmmnJsonConverterUtil.createResourceNode(criterion.getId()));
            }
        }
        for (Association association : cmmnModel.getAssociations()) {
            if (planItemId.equals(association.getSourceRef()) && cmmnModel.getCriterion(association.getTargetRef()) != null) {
                outgoingNode.add(CmmnJsonConverterUtil.createResourceNode(CmmnJsonConverter.getConnectorId(association)));
            }
        }
        return outgoingNode;
    }

    /**
     * The text of the first extension element with this name, or null.
     */
    protected String getExtensionElementValue(String name, BaseElement element) {
        List<ExtensionElement> extensionElements = element.getExtensionElements().get(name);
        return CollectionUtils.isNotEmpty(extensionElements) ? extensionElements.get(0).getElementText() : null;
    }

    /**
     * Adds a flowable extension element; empty values add nothing.
     */
    protected void addExtensionElement(String name, String value, BaseElement element) {
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty(name, value, element);
    }

    protected String getRuntimeOrDefaultPropertyValue(String propertyName, JsonNode elementNode) {
        return CommonJsonUtil.getRuntimeOrDefaultPropertyValue(propertyName, elementNode);
    }

    protected String getPropertyValueString(String propertyName, JsonNode elementNode) {
        return CommonJsonUtil.getPropertyValueAsString(propertyName, elementNode);
    }

    /**
     * Adds a field extension from a property of a shape or of a plain object such as the "email"
     * property of a mail task; an empty value adds nothing.
     */
    protected void addField(String fieldName, String propertyName, JsonNode node, ServiceTask task) {
        CmmnJsonToExtensionElementUtil.addFieldExtension(task, fieldName, CommonJsonUtil.getPropertyValueAsString(propertyName, node));
    }
}
