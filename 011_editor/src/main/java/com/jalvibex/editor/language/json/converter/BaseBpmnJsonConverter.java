/*
 * Converts between a BPMN model element and an editor JSON shape, in both directions.
 * convertToJson writes bounds relative to the enclosing subprocess, the common properties, then
 * the subclass's own properties, the remaining attributes and references to outgoing flows.
 * convertToBpmnModel lets the subclass build the element, then sets id, name, documentation and
 * listeners itself and exports every unclaimed property through
 * addDesignAndFlowableExtensionElements. The overridable isHandledDesignProperty decides which
 * properties count as claimed, so a subclass that maps a property itself must claim it there to
 * avoid also writing it as an extension element.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.editor.language.json.converter.util.ConditionBuilderJsonUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.BaseJsonConverter;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FieldExtension;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.GraphicInfo;
import org.flowable.bpmn.model.IOParameter;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.TaskWithFieldExtensions;
import org.flowable.bpmn.model.UserTask;

/**
 * Base of the BPMN element converters. A shape becomes an element and back; the properties no
 * converter handles travel as design extension elements (or, when the palette says so, as
 * flowable extension elements and field extensions), and addRemainingAttributes reads them back.
 */
public abstract class BaseBpmnJsonConverter extends BaseJsonConverter {

    /**
     * Event definition and event registry properties, as written by
     * BpmnConverterUtil.addEventProperties and BpmnEventConfigurationUtil.
     */
    protected static final Set<String> EVENT_KNOWN_DESIGN_PROPERTIES = new HashSet<>(Arrays.asList(
            "timedate", "timecycle", "timeduration", "timerenddatedefinition", "timerproperites",
            "signalname", "signalexpression", "messagename", "messageexpression",
            "errorcode", "errorvariablename", "errorvariabletransient", "errorvariablelocalscope", "errorinparameters", "erroroutparameters",
            "variablename", "variablechangetype", "activityref", "terminateall", "terminateMultiInstance",
            "inboundeventconfiguration", "inboundstarteventconfiguration", "inboundchannelreference", "inboundchannelkey"));

    /**
     * Properties every element gets from this class: id, name, documentation, listeners and the
     * label layout.
     */
    protected static final Set<String> KNOWN_DESIGN_PROPERTIES = new HashSet<>(Arrays.asList(
            "id", "overrideid", "name", "documentation", "executionlistener", "tasklistener",
            "labelPosition", "labelDimensions", "labelrotation"));

    /**
     * Starts as the inherited mapper reference; every node built in this class comes from it.
     */
    protected ObjectMapper objectMapper = mapper;

    /**
     * Called once per shape in convertToJson; the result is both the shape's stencil and the id
     * handed to addRemainingAttributes.
     */
    protected abstract String getStencilId(BaseElement baseElement);

    /**
     * Runs after id, name, documentation, listeners and label properties are written, so it can
     * overwrite them, and before addRemainingAttributes.
     */
    protected abstract void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context);

    /**
     * May return null, which drops the shape.
     */
    protected abstract FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context);

    /**
     * Handled properties are not exported as extension elements.
     */
    protected boolean isHandledDesignProperty(String propertyName) {
        // Used as the handled check on import; any property this returns false for is written
        // again as an extension element.
        return KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

    /**
     * Adds the element's shape to shapesArrayNode. Bounds are relative to the enclosing
     * subprocess at subProcessX, subProcessY.
     */
    public void convertToJson(BaseElement baseElement, ActivityProcessor processor, BpmnModel model, FlowElementsContainer container,
            ArrayNode shapesArrayNode, double subProcessX, double subProcessY, JsonConversionContext context) {

        GraphicInfo graphicInfo = model.getGraphicInfo(baseElement.getId());
        // Without layout information the default GraphicInfo is used, which leaves the shape with
        // zero size at the origin, shifted by the subprocess offset.
        if (graphicInfo == null) {
            graphicInfo = new GraphicInfo();
        }
        // Example: an element at x 250 inside a subprocess at x 100 gets relative x 150.
        double x = graphicInfo.getX() - subProcessX;
        double y = graphicInfo.getY() - subProcessY;
        String stencilId = getStencilId(baseElement);
        // The arguments are the lower-right and then the upper-left corner; with x 150, y 40,
        // width 100 and height 80 they are (250, 120) and (150, 40).
        ObjectNode shapeNode = BpmnJsonConverterUtil.createChildShape(baseElement.getId(), stencilId,
                x + graphicInfo.getWidth(), y + graphicInfo.getHeight(), x, y);

        ObjectNode propertiesNode = objectMapper.createObjectNode();
        // The id is written for every element, but name, documentation and execution listeners
        // only for flow elements.
        propertiesNode.put("id", baseElement.getId());
        if (baseElement instanceof FlowElement flowElement) {
            setPropertyValue("name", flowElement.getName(), propertiesNode);
            setPropertyValue("documentation", flowElement.getDocumentation(), propertiesNode);
            // Listener properties are left out entirely when the list is empty; the boolean
            // chooses execution listeners (true) or task listeners (false).
            if (!flowElement.getExecutionListeners().isEmpty()) {
                BpmnJsonConverterUtil.convertListenersToJson(flowElement.getExecutionListeners(), true, propertiesNode);
            }
        }
        if (baseElement instanceof UserTask userTask && !userTask.getTaskListeners().isEmpty()) {
            BpmnJsonConverterUtil.convertListenersToJson(userTask.getTaskListeners(), false, propertiesNode);
        }
        GraphicInfo labelGraphicInfo = model.getLabelGraphicInfo(baseElement.getId());
        // Label bounds get the same subprocess offset as the shape, so they stay aligned with it.
        if (labelGraphicInfo != null) {
            BpmnJsonConverterUtil.addLabelProperties(propertiesNode, labelGraphicInfo, subProcessX, subProcessY);
        }

        // The subclass runs before addRemainingAttributes, so the remaining-attributes step sees
        // everything the subclass has already written.
        convertElementToJson(propertiesNode, baseElement, context);
        addRemainingAttributes(propertiesNode, baseElement, stencilId, context);
        shapeNode.set("properties", propertiesNode);

        // The outgoing array is always set and stays empty for elements that are not flow nodes.
        ArrayNode outgoingNode = objectMapper.createArrayNode();
        if (baseElement instanceof FlowNode flowNode) {
            for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
                outgoingNode.add(BpmnJsonConverterUtil.createResourceNode(sequenceFlow.getId()));
            }
        }
        shapeNode.set("outgoing", outgoingNode);
        shapesArrayNode.add(shapeNode);
    }

    /**
     * Converts one shape and adds the element to parentElement when that is a container. The
     * element id is the shape's element id passed through context.mapId.
     */
    public FlowElement convertToBpmnModel(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement,
            Map<String, JsonNode> shapeMap, Map<String, String> formKeyMap, ModelConversionContext context, BpmnModel bpmnModel) {

        FlowElement flowElement = convertJsonToElement(elementNode, modelNode, shapeMap, formKeyMap, context);
        // A null element means the shape is dropped: nothing is mapped, and nothing is added to
        // the parent.
        if (flowElement == null) {
            return null;
        }

        // These values overwrite whatever the subclass set, so a subclass cannot keep its own id,
        // name or documentation. The id goes through the context mapping.
        flowElement.setId(context.mapId(CommonJsonUtil.getElementId(elementNode)));
        flowElement.setName(getPropertyValueString("name", elementNode));
        flowElement.setDocumentation(getPropertyValueString("documentation", elementNode));
        BpmnJsonConverterUtil.convertJsonToListeners(elementNode, flowElement);
        // Passing this::isHandledDesignProperty means a subclass override decides which properties
        // are skipped during export.
        addDesignAndFlowableExtensionElements(flowElement, elementNode, CommonJsonUtil.getStencil(elementNode, context), context,
                this::isHandledDesignProperty);

        // Only containers receive the element; for any other parent, the caller has to place the
        // returned element itself.
        if (parentElement instanceof FlowElementsContainer container) {
            container.addFlowElement(flowElement);
        }
        return flowElement;
    }

    /**
     * The text of the first extension element of that name, or null.
     */
    protected String getExtensionElementValue(String name, BaseElement baseElement) {
        return BpmnConverterUtil.getExtensionElementText(name, baseElement);
    }

    /**
     * Adds a design extension element; empty values add nothing.
     */
    protected void addExtensionElement(String name, String value, BaseElement baseElement) {
        // Null or empty values add no element, so reading the value back later gives null.
        if (StringUtils.isNotEmpty(value)) {
            baseElement.addExtensionElement(BpmnJsonConverterUtil.createDesignExtensionElement(name, value));
        }
    }

    protected String getRuntimeOrDefaultPropertyValue(String name, JsonNode elementNode) {
        return CommonJsonUtil.getRuntimeOrDefaultPropertyValue(name, elementNode);
    }

    protected String getPropertyValueString(String name, JsonNode elementNode) {
        return CommonJsonUtil.getPropertyValueAsString(name, elementNode);
    }

    protected void addRemainingAttributes(ObjectNode propertiesNode, BaseElement baseElement, String stencilId, JsonConversionContext context) {
        // Kept as a protected hook so that subclasses can change how leftover attributes are
        // restored for their stencil.
        BpmnJsonConverterUtil.addRemainingAttributes(propertiesNode, baseElement, stencilId, context);
    }

    protected void setServiceTaskSkipExpression(JsonNode elementNode, ServiceTask task) {
        JsonNode skipNode = CommonJsonUtil.getProperty("skipexpression", elementNode);
        // The property may be built by the condition builder; an empty result leaves any skip
        // expression already on the task unchanged.
        String skipExpression = ConditionBuilderJsonUtil.handleConditionBuilderProperty(skipNode, "skipExpression", task);
        if (StringUtils.isNotEmpty(skipExpression)) {
            task.setSkipExpression(skipExpression);
        }
    }

    /**
     * Reads the valueName array of the property. Items need a source or sourceExpression; a source
     * holding "${" or "#{" is taken as an expression.
     */
    protected List<IOParameter> convertToIOParameters(String propertyName, String valueName, JsonNode elementNode) {
        List<IOParameter> parameters = new ArrayList<>();
        JsonNode parametersNode = CommonJsonUtil.validateIfNodeIsTextual(CommonJsonUtil.getProperty(propertyName, elementNode));
        // When the helper yields null, there is nothing to read and the list comes back empty.
        if (parametersNode == null) {
            return parameters;
        }

        // A missing valueName array is a missing node, which iterates as empty.
        for (JsonNode itemNode : parametersNode.path(valueName)) {
            String source = itemNode.path("source").asText(null);
            String sourceExpression = itemNode.path("sourceExpression").asText(null);
            // Example: source "${amount}" with no sourceExpression becomes sourceExpression
            // "${amount}" with source null.
            if (StringUtils.isEmpty(sourceExpression) && StringUtils.containsAny(source, "${", "#{")) {
                sourceExpression = source;
                source = null;
            }
            // Rows with neither a source nor a sourceExpression are dropped, even if they have a
            // target.
            if (StringUtils.isNotEmpty(source) || StringUtils.isNotEmpty(sourceExpression)) {
                IOParameter parameter = new IOParameter();
                // defaultIfEmpty turns empty strings into null, so the model never holds "" for
                // these fields.
                parameter.setSource(StringUtils.defaultIfEmpty(source, null));
                parameter.setSourceExpression(StringUtils.defaultIfEmpty(sourceExpression, null));
                parameter.setTarget(StringUtils.defaultIfEmpty(itemNode.path("target").asText(null), null));
                parameter.setTargetExpression(StringUtils.defaultIfEmpty(itemNode.path("targetExpression").asText(null), null));
                // Transient defaults to false when absent, which matches addJsonParameters writing
                // it only when true.
                parameter.setTransient(itemNode.path("transient").asBoolean(false));
                parameters.add(parameter);
            }
        }
        return parameters;
    }

    /**
     * The counterpart of convertToIOParameters; the array is written even when empty.
     */
    protected void addJsonParameters(String propertyName, String valueName, List<IOParameter> parameterList, ObjectNode propertiesNode) {
        // putObject replaces any existing property of that name; the empty array is still written
        // so that the editor receives an empty table.
        ArrayNode itemsNode = propertiesNode.putObject(propertyName).putArray(valueName);
        for (IOParameter parameter : parameterList) {
            ObjectNode itemNode = itemsNode.addObject();
            setPropertyValue("source", parameter.getSource(), itemNode);
            setPropertyValue("sourceExpression", parameter.getSourceExpression(), itemNode);
            setPropertyValue("target", parameter.getTarget(), itemNode);
            setPropertyValue("targetExpression", parameter.getTargetExpression(), itemNode);
            // Only true is written; false is implied by its absence when the JSON is read back.
            if (parameter.isTransient()) {
                itemNode.put("transient", true);
            }
        }
    }

    /**
     * Exports the properties that isHandledDesignProperty does not claim. Translations of
     * multi-language stencil properties become translation elements; palette properties flagged for
     * export go to the flowable namespace under their XML name or become field extensions (with
     * their default when absent from the JSON); everything else goes to the design namespace under
     * its JSON name. "-run" and language suffixes are stripped before the handled check.
     */
    protected static void addDesignAndFlowableExtensionElements(BaseElement baseElement, JsonNode elementNode, Stencil stencil,
            ModelConversionContext context, Predicate<String> handledProperty) {
        JsonNode propertiesNode = elementNode.get("properties");
        // With no properties object, even the stencil defaults in the final loop are skipped.
        if (propertiesNode == null) {
            return;
        }

        Map<String, Property> stencilProperties = CommonJsonUtil.getStencilProperties(stencil, context);
        // A null context means there are no language codes, so no translations are written and no
        // suffixes are stripped.
        String primaryLanguageCode = context != null ? context.getPrimaryLanguageCode() : null;
        Collection<String> secondaryLanguageCodes = context != null ? context.getSecondaryLanguageCodes() : Collections.emptyList();

        Set<String> languageProperties = new HashSet<>();
        for (Property property : stencilProperties.values()) {
            String propertyKey = property.getId().toLowerCase();
            // Only multi-language properties are translated, and ids starting with elementlabel
            // are excluded.
            if (!Boolean.TRUE.equals(property.getMultiLanguage()) || propertyKey.startsWith("elementlabel")) {
                continue;
            }
            // The primary-language key is only reserved, so the main loop skips it; translations
            // are written for secondary codes only.
            if (primaryLanguageCode != null) {
                languageProperties.add(propertyKey + "_" + primaryLanguageCode);
            }
            for (String code : secondaryLanguageCodes) {
                String languageProperty = propertyKey + "_" + code;
                languageProperties.add(languageProperty);
                // The "-run" value wins unless it is missing or null. For property "name" and code
                // "de", name_de-run is read first, then name_de.
                JsonNode valueNode = propertiesNode.path(languageProperty + "-run");
                if (valueNode.isMissingNode() || valueNode.isNull()) {
                    valueNode = propertiesNode.path(languageProperty);
                }
                // The value may be null when neither key exists.
                BpmnJsonConverterUtil.addTranslationProperty(baseElement, property, code, valueNode.asText(null));
            }
        }

        Set<String> exportedProperties = new HashSet<>();
        Iterator<Map.Entry<String, JsonNode>> fields = propertiesNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String attributeName = field.getKey();
            JsonNode attributeNode = field.getValue();
            // JSON nulls are never exported.
            if (attributeNode.isNull()) {
                continue;
            }

            String shortName = attributeName;
            // Example: "formkey-run" becomes "formkey". With primary language "en", "name_en"
            // becomes "name".
            if (attributeName.endsWith("-run")) {
                shortName = attributeName.substring(0, attributeName.length() - 4);
            } else if (primaryLanguageCode != null && attributeName.endsWith("_" + primaryLanguageCode)) {
                shortName = StringUtils.removeEnd(attributeName, "_" + primaryLanguageCode);
            } else {
                // There is no break, so if several secondary codes match, the last one in the
                // collection decides the short name.
                for (String code : secondaryLanguageCodes) {
                    if (attributeName.endsWith("_" + code)) {
                        shortName = StringUtils.removeEnd(attributeName, "_" + code);
                    }
                }
            }
            // Both names are checked, so "name_de" matches through the full name and "name_de-run"
            // through its short name "name_de".
            if (handledProperty.test(shortName) || languageProperties.contains(shortName) || languageProperties.contains(attributeName)) {
                continue;
            }

            // The stencil lookup uses the short name, so "-run" and language variants share the
            // palette definition of their base property.
            Property property = stencilProperties.get(shortName);
            if (stencil != null && property != null) {
                // A property flagged as not exported is dropped completely, not even written to
                // the design namespace.
                if (Boolean.FALSE.equals(property.getExportToXml())) {
                    continue;
                }
                if (Boolean.TRUE.equals(property.getExportAsExtensionElement())) {
                    // The flowable element is named after the XML name and keeps default values,
                    // unlike design elements.
                    addPropertyExtensionElement(baseElement, property, BpmnJsonConverterUtil.getXmlName(property), attributeNode,
                            "http://flowable.org/bpmn", "flowable", true);
                    exportedProperties.add(property.getId());
                    continue;
                }
                if (Boolean.TRUE.equals(property.getExportAsFieldExtension())) {
                    // On elements that cannot hold field extensions, such properties are silently
                    // dropped.
                    if (baseElement instanceof TaskWithFieldExtensions task) {
                        addPropertyFieldExtension(task, property, attributeNode);
                        exportedProperties.add(property.getId());
                    }
                    continue;
                }
            }
            // Fallback for everything else: the design namespace under the full JSON name,
            // including any "-run" or language suffix. The property may be null here.
            addPropertyExtensionElement(baseElement, property, attributeName, attributeNode, "http://flowable.org/design", "design", false);
        }

        // Adds defaults for flagged palette properties that were not exported above, for example
        // because they were absent from the JSON, null or handled. The exportedProperties set
        // prevents a second copy.
        if (stencil != null && stencil.getProperties() != null) {
            for (Property property : stencil.getProperties()) {
                if (exportedProperties.contains(property.getId())) {
                    continue;
                }
                if (Boolean.TRUE.equals(property.getExportAsExtensionElement())) {
                    addPropertyExtensionElement(baseElement, property, BpmnJsonConverterUtil.getXmlName(property), null,
                            "http://flowable.org/bpmn", "flowable", true);
                } else if (Boolean.TRUE.equals(property.getExportAsFieldExtension()) && baseElement instanceof TaskWithFieldExtensions task) {
                    addPropertyFieldExtension(task, property, null);
                }
            }
        }
    }

    /**
     * Arrays are stored as their JSON text, objects with items as one element per item, tree view
     * references as their key and scalars as text (a null node takes the property default). A
     * scalar is skipped when empty, when an element of that name exists in any spelling, or,
     * unless keepDefaultValue, when it equals the property default.
     */
    protected static void addPropertyExtensionElement(BaseElement baseElement, Property property, String elementName, JsonNode attributeNode,
            String namespace, String namespacePrefix, boolean keepDefaultValue) {

        if (attributeNode != null && attributeNode.isArray()) {
            // Empty arrays add nothing. ["a","b"] is stored as the text ["a","b"].
            if (attributeNode.size() > 0) {
                baseElement.addExtensionElement(BpmnJsonConverterUtil.createExtensionElement(elementName, attributeNode.toString(), namespace, namespacePrefix));
            }

        } else if (attributeNode != null && attributeNode.isObject()) {
            JsonNode itemsNode = attributeNode.path("items");
            addItemElements(property, itemsNode, elementName, namespace, namespacePrefix, baseElement::addExtensionElement);
            // The tree-view key is used only when the object has no items field at all.
            if (itemsNode.isMissingNode() && property != null && "TreeView".equals(property.getType())) {
                String referenceKey = attributeNode.path("key").asText(null);
                if (StringUtils.isNotEmpty(referenceKey)) {
                    baseElement.addExtensionElement(BpmnJsonConverterUtil.createExtensionElement(elementName, referenceKey, namespace, namespacePrefix));
                }
            }

        } else {
            // A null node is only passed together with a stencil property, whose default value
            // then stands in.
            String value = attributeNode != null ? attributeNode.asText(null) : property.getValue();
            // hasExtensionElement lets an earlier element of the same name win, such as one
            // written by the subclass or from a "-run" variant. Example: a design property whose
            // value "false" equals its default is skipped unless keepDefaultValue is set.
            if (StringUtils.isNotEmpty(value) && !hasExtensionElement(elementName, baseElement)
                    && (keepDefaultValue || property == null || !Objects.equals(value, property.getValue()))) {
                baseElement.addExtensionElement(BpmnJsonConverterUtil.createExtensionElement(elementName, value, namespace, namespacePrefix));
            }
        }
    }

    /**
     * One element per item. With complex item definitions their XML names become attributes (nested
     * arrays become child elements); without, every field of the item does.
     */
    protected static void addItemElements(Property property, JsonNode itemsNode, String elementName, String namespace, String namespacePrefix,
            Consumer<ExtensionElement> elementConsumer) {

        // Each item gets its own element, handed to the consumer before its attributes are filled
        // in.
        for (JsonNode itemNode : itemsNode) {
            ExtensionElement itemElement = BpmnJsonConverterUtil.createExtensionElement(elementName, null, namespace, namespacePrefix);
            elementConsumer.accept(itemElement);

            if (property != null && property.getComplexItems() != null) {
                for (Property complexItem : property.getComplexItems()) {
                    String attributeName = BpmnJsonConverterUtil.getXmlName(complexItem);
                    JsonNode valueNode = itemNode.path(complexItem.getId());
                    if (valueNode.isArray()) {
                        // Nested arrays recurse without a namespace and are attached as child
                        // elements of this item.
                        addItemElements(complexItem, valueNode, attributeName, null, null, itemElement::addChildElement);
                    } else {
                        // An empty or missing value falls back to the complex item's default.
                        String value = StringUtils.defaultIfEmpty(valueNode.asText(null), complexItem.getValue());
                        BpmnJsonConverterUtil.addExtensionAttribute(itemElement, attributeName, value);
                    }
                }

            } else {
                // Without item definitions, field names are used as they are, and arrays become
                // child elements named after their field.
                Iterator<Map.Entry<String, JsonNode>> fields = itemNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    if (field.getValue().isArray()) {
                        addItemElements(null, field.getValue(), field.getKey(), null, null, itemElement::addChildElement);
                    } else {
                        BpmnJsonConverterUtil.addExtensionAttribute(itemElement, field.getKey(), field.getValue().asText(null));
                    }
                }
            }
        }
    }

    /**
     * Text values are used as they are, objects with items as their JSON text; a null node takes
     * the property default. A value holding "${" or "#{" and "}" becomes an expression field.
     */
    protected static void addPropertyFieldExtension(TaskWithFieldExtensions task, Property property, JsonNode propertyNode) {
        String value;
        if (propertyNode == null) {
            // Only the property default is used here; this is how the final loop of
            // addDesignAndFlowableExtensionElements fills in absent fields.
            value = property.getValue();
        } else if (propertyNode.isValueNode()) {
            // Scalars become their text, e.g. the number 5 becomes "5".
            value = propertyNode.asText();
        } else {
            // Arrays and objects without a non-empty items array yield null and therefore no
            // field.
            value = propertyNode.path("items").size() > 0 ? propertyNode.toString() : null;
        }

        if (StringUtils.isNotEmpty(value)) {
            FieldExtension field = new FieldExtension();
            field.setFieldName(BpmnJsonConverterUtil.getXmlName(property));
            // "${order.total}" becomes an expression field; "#{x" without a closing brace stays a
            // string value.
            if (StringUtils.containsAny(value, "${", "#{") && value.contains("}")) {
                field.setExpression(value);
            } else {
                field.setStringValue(value);
            }
            task.getFieldExtensions().add(field);
        }
    }

    /**
     * Compares lower-cased names without dashes or a "-run" suffix, so "form-key-run" matches an
     * existing "formKey".
     */
    protected static boolean hasExtensionElement(String name, BaseElement baseElement) {
        // Only the probe name loses "-run". An existing key "formkey-run" normalizes to
        // "formkeyrun", which does not match a probe of "formkey".
        String normalizedName = name.toLowerCase().replace("-run", "").replace("-", "");
        for (String extensionElementName : baseElement.getExtensionElements().keySet()) {
            if (extensionElementName.toLowerCase().replace("-", "").equals(normalizedName)) {
                return true;
            }
        }
        return false;
    }
}
