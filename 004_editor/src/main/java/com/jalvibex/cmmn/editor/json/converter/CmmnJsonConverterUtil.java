/*
 * Converts between the Flowable CMMN model and the editor's JSON form. One direction copies
 * extension elements, field extensions and translations of a BaseElement into a JSON properties
 * node, steered by the properties of the element's stencil. The other direction builds the
 * Flowable extension elements and attributes that carry editor values back into the model. Shape,
 * bounds and position nodes are built for the diagram JSON. Legacy "One…" stencil ids and the
 * current ids are mapped in both directions, so stencil lookups and the stencilid/stencilsuperid
 * properties written at the end of addRemainingAttributes always use the current names.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.CmmnStencilConstants;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CollectionUtils;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.LinkedCaseInsensitiveMap;
import com.jalvibex.json.common.converter.expression.ExpressionUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.ExtensionAttribute;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.FieldExtension;
import org.flowable.cmmn.model.GraphicInfo;
import org.flowable.cmmn.model.HasExtensionAttributes;
import org.flowable.cmmn.model.TaskWithFieldExtensions;

public class CmmnJsonConverterUtil implements EditorJsonConstants, CmmnStencilConstants {

    /**
     * One shared mapper is used only as a factory for new ObjectNode and ArrayNode instances;
     * nothing is serialized through it.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Property types whose values are lists of structured items; with complex items defined they
     * become an "items" array with a "totalCount", and nested items recurse through
     * populateItemFromPropertyAndExtensionElement.
     */
    private static final Set<String> ITEM_PROPERTY_TYPES = new HashSet<>(Arrays.asList("Complex", "FormList", "BasicFormList", "DataTableColumns"));
    private static final String TYPE_PROPERTY_TREEVIEW = "TreeView";

    private static final String TYPE_PROPERTY_BOOLEAN = "Boolean";
    private static final String TYPE_PROPERTY_INTEGER = "Integer";
    private static final String TYPE_PROPERTY_FLOAT = "Float";

    /**
     * Maps legacy stencil ids to current ones, for example "OneHumanTask" to "HumanTask";
     * convertOldStencilIdToNew returns any id not in the map unchanged.
     */
    private static Map<String, String> OLD_STENCIL_ID_TO_NEW_STENCIL_ID = new LinkedCaseInsensitiveMap<>();
    
    static {
    	
    	// These lowercase keys map plain legacy ids onto their current spelling, and "dmnrule"
    	// becomes "DmnRuleTask".
    	OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("audittask","AuditTask");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("serviceregistrytask","ServiceRegistryTask");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("variableactivity","VariableActivity");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("dmnrule","DmnRuleTask");
	    
	    // Every "One" prefixed palette id maps back to its base stencil id;
	    // getDefaultPaletteStencilId maps most of these the other way.
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneTask","Task");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneHumanTask","HumanTask");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneCaseTask","CaseTask");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneProcessTask","ProcessTask");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneMilestone","Milestone");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneScriptTask","ScriptTask");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneDecisionTask","DecisionTask");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneDmnRuleTask","DmnRuleTask");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneVariableActivity","VariableActivity");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneHttpTask","HttpTask");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneExpandedStage","ExpandedStage");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneExpandedPlanFragment","ExpandedPlanFragment");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneEntryCriterion","EntryCriterion");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneExitCriterion","ExitCriterion");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneEventListener","EventListener");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneTimerEventListener","TimerEventListener");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneUserEventListener","UserEventListener");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneSignalEventListener","SignalEventListener");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneConnector","Connector");
	    OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("OneServiceTask","ServiceTask");
    }
    

    /**
     * Copies the text of every extension element with the given name into one property; a single
     * element is copied as is, several are joined with commas, and the result goes through
     * checkRuntimeValueAndAddAttribute.
     */
    public static void addExtensionValuesToListProperty(BaseElement parentElement, String extensionElementName, String propertyName, ObjectNode propertiesNode) {
        List<ExtensionElement> extensionElements = parentElement.getExtensionElements().get(extensionElementName);
        if (CollectionUtils.isNotEmpty(extensionElements)) {

            if (extensionElements.size() == 1) {
                checkRuntimeValueAndAddAttribute(propertyName, extensionElements.get(0).getElementText(), propertiesNode);

            } else {
                // Joins texts with a comma only between entries, so elements with texts "a" and
                // "b" give "a,b" with no trailing comma.
                StringBuilder values = new StringBuilder();
                for (ExtensionElement extensionElement : extensionElements) {
                    if (values.length() > 0) {
                        values.append(",");
                    }
                    values.append(extensionElement.getElementText());
                }

                // The runtime check runs on the joined string as a whole, so whether it counts as
                // an expression is decided once for the combined value.
                checkRuntimeValueAndAddAttribute(propertyName, values.toString(), propertiesNode);
            }
        }
    }
    
    /**
     * Same joining as addExtensionValuesToListProperty, but the value is always written under the
     * plain property name and never under the "-run" key.
     */
    public static void addExtensionValuesToNonRuntimeListProperty(BaseElement parentElement, String extensionElementName, String propertyName, ObjectNode propertiesNode) {
        List<ExtensionElement> extensionElements = parentElement.getExtensionElements().get(extensionElementName);
        if (CollectionUtils.isNotEmpty(extensionElements)) {

            if (extensionElements.size() == 1) {
                propertiesNode.put(propertyName, extensionElements.get(0).getElementText());

            } else {
                StringBuilder values = new StringBuilder();
                for (ExtensionElement extensionElement : extensionElements) {
                    if (values.length() > 0) {
                        values.append(",");
                    }
                    values.append(extensionElement.getElementText());
                }

                propertiesNode.put(propertyName, values.toString());
            }
        }
    }

    /**
     * Reads only the first matching extension element, does not write keys for a missing element,
     * and routes expressions to the "-run" key.
     */
    public static void addExtensionValueToProperty(BaseElement parentElement, String extensionElementName, String propertyName, ObjectNode propertiesNode) {
        addExtensionValueToProperty(parentElement, extensionElementName, propertyName, propertiesNode, false, true);
    }

    /**
     * Reads only the first matching extension element and always writes its text under the plain
     * property name, even when it is an expression.
     */
    public static void addExtensionValueToPropertyNoRuntimeCheck(BaseElement parentElement, String extensionElementName, String propertyName, ObjectNode propertiesNode) {
        addExtensionValueToProperty(parentElement, extensionElementName, propertyName, propertiesNode, false, false);
    }

    /**
     * Like addExtensionValueToProperty, but when the element is absent both the property and its
     * "-run" twin are written as explicit JSON nulls.
     */
    public static void addExtensionValueToPropertyAddIfMissing(BaseElement parentElement, String extensionElementName, String propertyName, ObjectNode propertiesNode) {
        addExtensionValueToProperty(parentElement, extensionElementName, propertyName, propertiesNode, true, true);
    }

    /**
     * Reads an attribute without a namespace from the extension element and copies it only when it
     * is non-empty, so an existing property is kept when the attribute is missing.
     */
    public static void addExtensionAttributeValueToProperty(ExtensionElement parentElement, String attributeName, String propertyName, ObjectNode propertiesNode) {
        String value = parentElement.getAttributeValue(null, attributeName);
        if (StringUtils.isNotEmpty(value)) {
            propertiesNode.put(propertyName, value);
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case; any other non-empty text, such as
     * "yes", is stored as false.
     */
    public static void addExtensionAttributeValueToBooleanProperty(ExtensionElement parentElement, String attributeName, String propertyName, ObjectNode propertiesNode) {
        String value = parentElement.getAttributeValue(null, attributeName);
        if (StringUtils.isNotEmpty(value)) {
            propertiesNode.put(propertyName, Boolean.valueOf(value));
        }
    }

    /**
     * Shared body of the three addExtensionValueToProperty variants; addIfMissing controls whether
     * an absent element still produces null keys, and checkRuntime decides whether expressions go
     * to the "-run" key.
     */
    protected static void addExtensionValueToProperty(BaseElement parentElement, String extensionElementName, String propertyName, ObjectNode propertiesNode,
            boolean addIfMissing, boolean checkRuntime) {
        List<ExtensionElement> extensionElements = parentElement.getExtensionElements().get(extensionElementName);
        if (CollectionUtils.isNotEmpty(extensionElements)) {
            // Only the first element is used; any further elements with the same name are ignored
            // here.
            String value = extensionElements.get(0).getElementText();
            if (checkRuntime) {
                checkRuntimeValueAndAddAttribute(propertyName, value, propertiesNode);
            } else {
                propertiesNode.put(propertyName, value);
            }

        } else if (addIfMissing) {
            // Both keys are written as explicit nulls so the editor sees the property and its
            // runtime twin even without a value.
            propertiesNode.putNull(propertyName);
            propertiesNode.putNull(propertyName + "-run");
        }
    }

    /**
     * Writes the value under exactly one key: "<name>-run" when ExpressionUtil treats it as a
     * backend expression, otherwise the plain name, so a property named "x" holding an expression
     * gets only "x-run".
     */
    public static void checkRuntimeValueAndAddAttribute(String attributeName, String value, ObjectNode propertiesNode) {
        if (ExpressionUtil.isBackendExpressionValue(value)) {
            propertiesNode.put(attributeName + "-run", value);

        } else {
            propertiesNode.put(attributeName, value);
        }
    }

    /**
     * Returns the text of the first element with the given name, or defaultValue when the lookup
     * yields no elements.
     */
    public static String getExtensionElementTextOrDefault(BaseElement parentElement, String extensionElementName, String defaultValue) {

        List<ExtensionElement> extensionElements = parentElement.getExtensionElements().get(extensionElementName);
        if (CollectionUtils.isNotEmpty(extensionElements)) {
            return extensionElements.get(0).getElementText();
        }
        return defaultValue;
    }

    /**
     * Builds a diagram shape node with its bounds, resourceId, an empty childShapes array and a
     * stencil object holding the type; the lower right corner comes first in the argument list.
     */
    public static ObjectNode createChildShape(String id, String type, double lowerRightX, double lowerRightY, double upperLeftX, double upperLeftY) {
        ObjectNode shapeNode = objectMapper.createObjectNode();
        shapeNode.set("bounds", CmmnJsonConverterUtil.createBoundsNode(lowerRightX, lowerRightY, upperLeftX, upperLeftY));
        shapeNode.put("resourceId", id);
        ArrayNode shapesArrayNode = objectMapper.createArrayNode();
        shapeNode.set("childShapes", shapesArrayNode);
        ObjectNode stencilNode = objectMapper.createObjectNode();
        stencilNode.put("id", type);
        shapeNode.set("stencil", stencilNode);
        return shapeNode;
    }

    /**
     * The bounds object holds a lowerRight and an upperLeft position node built from the matching
     * coordinate pairs.
     */
    public static ObjectNode createBoundsNode(double lowerRightX, double lowerRightY, double upperLeftX, double upperLeftY) {
        ObjectNode boundsNode = objectMapper.createObjectNode();
        boundsNode.set("lowerRight", CmmnJsonConverterUtil.createPositionNode(lowerRightX, lowerRightY));
        boundsNode.set("upperLeft", CmmnJsonConverterUtil.createPositionNode(upperLeftX, upperLeftY));
        return boundsNode;
    }

    public static ObjectNode createPositionNode(double x, double y) {
        ObjectNode positionNode = objectMapper.createObjectNode();
        positionNode.put("x", x);
        positionNode.put("y", y);
        return positionNode;
    }

    /**
     * Builds a bare reference node that carries only a resourceId, without bounds or stencil.
     */
    public static ObjectNode createResourceNode(String id) {
        ObjectNode resourceNode = objectMapper.createObjectNode();
        resourceNode.put("resourceId", id);
        return resourceNode;
    }

    /**
     * Takes the stencil id from the properties first and falls back to the editor stencil id when
     * that is empty, then maps legacy ids, so "OneHumanTask" comes back as "HumanTask".
     */
    public static String determineStencilId(JsonNode objectNode) {
        String stencilId = CommonJsonUtil.getPropertiesStencilId(objectNode);
        if (StringUtils.isEmpty(stencilId)) {
            stencilId = CommonJsonUtil.getEditorStencilId(objectNode);
        }
        return convertOldStencilIdToNew(stencilId);
    }

    /**
     * Same fallback order as determineStencilId, but the first choice is the super stencil id.
     */
    public static String determineSuperStencilId(JsonNode objectNode) {
        String stencilId = CommonJsonUtil.getSuperStencilId(objectNode);
        if (StringUtils.isEmpty(stencilId)) {
            stencilId = CommonJsonUtil.getEditorStencilId(objectNode);
        }
        return convertOldStencilIdToNew(stencilId);
    }

    /**
     * Adds a Flowable namespaced element only when the text is non-empty, so empty editor values
     * produce no element at all.
     */
    public static void addExtensionElementIfTextNotEmpty(String name, String elementText, BaseElement element) {
        if (StringUtils.isNotEmpty(elementText)) {
            element.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(name, elementText));
        }
    }

    /**
     * Returns the first id the caller allows, checking in order the own stencil id, the super
     * stencil id and then the parent stencil ids; with allowed ["Task"], own id "HumanTask" and
     * super id "Task", the result is "Task".
     */
    public static String getHierarchicalStencilId(JsonNode objectNode, List<String> allowedStencilTypes) {

        String stencilId = CmmnJsonConverterUtil.determineStencilId(objectNode);
        if (stencilId == null || !allowedStencilTypes.contains(stencilId)) {
            stencilId = CmmnJsonConverterUtil.determineSuperStencilId(objectNode);
            if (stencilId == null || !allowedStencilTypes.contains(stencilId)) {

                List<String> parentStencilIds = CommonJsonUtil.getParentStencilIds(objectNode);
                for (String parentId : parentStencilIds) {
                    if (allowedStencilTypes.contains(parentId)) {
                        return parentId;
                    }
                }
            }
        }
        // When no parent id matches either, the super stencil id is returned even though it is not
        // in the allowed list, and it may be null.
        return stencilId;
    }

    /**
     * Requires a "resourceId" field on the node; the text of that field is returned.
     */
    public static String getShapeId(JsonNode objectNode) {
        return objectNode.get("resourceId").asText();
    }

    /**
     * An explicit "formkey" property wins; otherwise the "id" of the "form_entry" property is
     * looked up in formMap, and null is returned when either step fails or formMap is null.
     */
    public static String getPropertyFormKey(JsonNode elementNode, Map<String, String> formMap) {
        String formKey = CommonJsonUtil.getPropertyValueAsString("formkey", elementNode);

        if (StringUtils.isNotEmpty(formKey)) {
            return formKey;

        } else {
            JsonNode formReferenceNode = CommonJsonUtil.getProperty("form_entry", elementNode);
            if (formReferenceNode != null && formReferenceNode.get("id") != null && formMap != null && formMap.containsKey(formReferenceNode.get("id").asText())) {
                return formMap.get(formReferenceNode.get("id").asText());
            }
        }
        return null;
    }
    
    /**
     * Unknown ids, including null, are returned as passed in.
     */
    public static String convertOldStencilIdToNew(String stencilId) {
        return OLD_STENCIL_ID_TO_NEW_STENCIL_ID.getOrDefault(stencilId, stencilId);
    }

    /**
     * Maps current stencil ids to the palette ids the editor uses, mostly the "One" prefixed
     * forms; "AuditTask" and any unlisted id are returned unchanged.
     */
    public static String getDefaultPaletteStencilId(String stencilId, ObjectNode propertiesNode) {
        if (stencilId.equals("Task")) {
            return "OneTask";
        } else if (stencilId.equals("HumanTask")) {
            return "OneHumanTask";
        } else if (stencilId.equals("CaseTask")) {
            return "OneCaseTask";
        } else if (stencilId.equals("ProcessTask")) {
            return "OneProcessTask";
        } else if (stencilId.equals("Milestone")) {
            return "OneMilestone";
        } else if (stencilId.equals("ScriptTask")) {
            return "OneScriptTask";
        } else if (stencilId.equals("DecisionTask")) {
            return "OneDecisionTask";
        } else if (stencilId.equals("DmnRuleTask")) {
            return "OneDmnRuleTask";
        } else if (stencilId.equals("VariableActivity")) {
            return "OneVariableActivity";
        } else if (stencilId.equals("AuditTask")) {
            return "AuditTask";
        } else if (stencilId.equals("HttpTask")) {
            return "OneHttpTask";
        } else if (stencilId.equals("ExpandedStage") || stencilId.equals("Stage")) {
            return "OneExpandedStage";
        } else if (stencilId.equals("ExpandedPlanFragment")) {
            return "OneExpandedPlanFragment";
        } else if (stencilId.equals("EntryCriterion")) {
            return "OneEntryCriterion";
        } else if (stencilId.equals("ExitCriterion")) {
            return "OneExitCriterion";
        } else if (stencilId.equals("TimerEventListener")) {
            return "OneTimerEventListener";
        } else if (stencilId.equals("UserEventListener")) {
            return "OneUserEventListener";
        } else if (stencilId.equals("Connector")) {
            return "OneConnector";
        } else if (stencilId.equals("ServiceTask")) {
            // A service task may stand for another palette item, told apart only by the element's
            // id property, checked in lowercase; an id of "VariableActivity_3" gives
            // "OneVariableActivity".
            JsonNode idNode = propertiesNode.get("id");
            if (idNode != null) {
                String id = idNode.asText();
                if (id.toLowerCase().contains("variableactivity")) {
                    return "OneVariableActivity";
                } else if (id.toLowerCase().contains("dmnrule")) {
                    return "OneDmnRuleTask";
                }
            }
            // Also reached when the properties node has no "id", so a plain service task always
            // ends here.
            return "OneServiceTask";
        } else {
            return stencilId;
        }
    }

    /**
     * Creates a Flowable namespaced element with no text, for elements that carry only attributes
     * or child elements.
     */
    public static ExtensionElement createFlowableExtensionElement(String name) {
        return createFlowableExtensionElement(name, null);
    }

    public static ExtensionElement createFlowableExtensionElement(String name, String value) {
        return createExtensionElement(name, value, "http://flowable.org/cmmn", "flowable");
    }

    /**
     * Design namespaced attributes use the "design" prefix; Flowable ones use the "flowable"
     * prefix.
     */
    public static ExtensionAttribute createDesignExtensionAttribute(String name, String value) {
        return createExtensionAttribute(name, value, "http://flowable.org/design", "design");
    }

    public static ExtensionAttribute createFlowableExtensionAttribute(String name, String value) {
        return createExtensionAttribute(name, value, "http://flowable.org/cmmn", "flowable");
    }

    /**
     * Copies a JSON value into an attribute without a namespace only when it is non-empty, so
     * blank item fields leave no attribute.
     */
    public static void addStringExtensionAttribute(String jsonPropertyName, String xmlAttributeName, JsonNode itemNode, ExtensionElement extensionElement) {
        String value = CommonJsonUtil.getValueAsString(jsonPropertyName, itemNode);
        if (StringUtils.isNotEmpty(value)) {
            extensionElement.addAttribute(createExtensionAttribute(xmlAttributeName, value));
        }
    }

    /**
     * Always adds the attribute, writing "false" as well as "true", so the XML always states the
     * boolean.
     */
    public static void addBooleanExtensionAttribute(String jsonPropertyName, String xmlAttributeName, JsonNode itemNode, ExtensionElement extensionElement) {
        boolean value = CommonJsonUtil.getValueAsBoolean(jsonPropertyName, itemNode);
        extensionElement.addAttribute(createExtensionAttribute(xmlAttributeName, String.valueOf(value)));
    }

    /**
     * Builds a namespaced attribute; namespace and prefix may be null, which addExtensionAttribute
     * uses for plain attributes.
     */
    public static ExtensionAttribute createExtensionAttribute(String name, String value, String namespace, String namespacePrefix) {
        ExtensionAttribute extensionAttribute = new ExtensionAttribute(name);
        extensionAttribute.setNamespace(namespace);
        extensionAttribute.setNamespacePrefix(namespacePrefix);
        extensionAttribute.setValue(value);
        return extensionAttribute;
    }

    /**
     * Builds an attribute with neither namespace nor prefix set.
     */
    public static ExtensionAttribute createExtensionAttribute(String name, String value) {
        ExtensionAttribute extensionAttribute = new ExtensionAttribute(name);
        extensionAttribute.setValue(value);
        return extensionAttribute;
    }

    public static ExtensionElement createDesignExtensionElement(String name, String value) {
        return createExtensionElement(name, value, "http://flowable.org/design", "design");
    }

    /**
     * Builds a namespaced element with text; the overload below sets no text.
     */
    public static ExtensionElement createExtensionElement(String name, String value, String namespace, String namespacePrefix) {
        ExtensionElement extensionElement = new ExtensionElement();
        extensionElement.setNamespace(namespace);
        extensionElement.setNamespacePrefix(namespacePrefix);
        extensionElement.setName(name);
        extensionElement.setElementText(value);
        return extensionElement;
    }

    public static ExtensionElement createExtensionElement(String name, String namespace, String namespacePrefix) {
        ExtensionElement extensionElement = new ExtensionElement();
        extensionElement.setNamespace(namespace);
        extensionElement.setNamespacePrefix(namespacePrefix);
        extensionElement.setName(name);
        return extensionElement;
    }

    /**
     * Returns the first field extension whose name equals fieldName, or null when none matches;
     * the list must not be null.
     */
    public static FieldExtension getMatchingFieldExtension(List<FieldExtension> fieldExtensionList, String fieldName) {
        for (FieldExtension fieldExtension : fieldExtensionList) {
            if (fieldExtension.getFieldName().equals(fieldName)) {
                return fieldExtension;
            }
        }
        return null;
    }

    /**
     * Adds an attribute without a namespace only when the value is non-empty.
     */
    public static void addExtensionAttribute(HasExtensionAttributes hasExtensionAttributes, String attributeName, String attributeValue) {
        if (StringUtils.isNotEmpty(attributeValue)) {
            hasExtensionAttributes.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute(attributeName, attributeValue, null, null));
        }
    }

    public static void addFlowableExtensionAttribute(HasExtensionAttributes hasExtensionAttributes, String attributeName, String attributeValue) {
        if (StringUtils.isNotEmpty(attributeValue)) {
            hasExtensionAttributes.addAttribute(CmmnJsonConverterUtil.createFlowableExtensionAttribute(attributeName, attributeValue));
        }
    }

    /**
     * Adds a Flowable extension element to the model element only when the value is non-empty.
     */
    public static void addFlowableExtensionElement(BaseElement baseElement, String name, String value) {
        if (StringUtils.isNotEmpty(value)) {
            baseElement.addExtensionElement(createFlowableExtensionElement(name, value));
        }
    }

    /**
     * Writes one translation of a property as an extension element; the element name shows whether
     * it is a definition translation, the "key" attribute holds the property's translation key and
     * "locale" holds the locale.
     */
    public static void addTranslationProperty(BaseElement baseElement, Property property, String locale, String value) {
        if (StringUtils.isNotBlank(value)) {
            String elementName = Boolean.TRUE.equals(property.getDefinitionTranslation())
                    ? "definitionTranslation" : "translation";
            ExtensionElement extensionElement = createExtensionElement(elementName, value, "http://flowable.org/cmmn", "flowable");
            baseElement.addExtensionElement(extensionElement);

            // Attributes are added after the element is attached, which works because the model
            // holds the same ExtensionElement instance.
            String key = getMultiTranslationKey(property);
            extensionElement.addAttribute(createExtensionAttribute("key", key, null, null));
            extensionElement.addAttribute(createExtensionAttribute("locale", locale, null, null));
        }
    }

    public static void addTranslationExtension(BaseElement baseElement, String key, String locale, String value) {
        addTranslationExtension(baseElement, "translation", key, locale, value);
    }

    public static void addDefinitionTranslationExtension(BaseElement baseElement, String key, String locale, String value) {
        addTranslationExtension(baseElement, "definitionTranslation", key, locale, value);
    }

    /**
     * Skips blank values, so whitespace-only translations are never stored; this is a stricter
     * test than the isNotEmpty checks used elsewhere.
     */
    protected static void addTranslationExtension(BaseElement baseElement, String elementName, String key, String locale, String value) {
        if (StringUtils.isNotBlank(value)) {
            ExtensionElement extensionElement = createExtensionElement(elementName, value, "http://flowable.org/cmmn", "flowable");
            baseElement.addExtensionElement(extensionElement);
            extensionElement.addAttribute(createExtensionAttribute("key", key, null, null));
            extensionElement.addAttribute(createExtensionAttribute("locale", locale, null, null));

        }
    }

    /**
     * Returns the text of "customstencilid" only when exactly one such element exists; none or
     * several give null.
     */
    public static String getCustomStencilId(Map<String, List<ExtensionElement>> elementExtensionElements) {
        String stencilId = null;
        if (elementExtensionElements.containsKey("customstencilid") && elementExtensionElements.get("customstencilid").size() == 1) {
            stencilId = elementExtensionElements.get("customstencilid").get(0).getElementText();
        }
        return stencilId;
    }

    /**
     * Fills the JSON properties of an element from its extension elements, using the properties of
     * its stencil. Translations of multi-language properties are handled first; each exported
     * property without a value yet is then filled from its extension element or field extension;
     * leftover design namespace elements and unmatched translations follow; stencil id details are
     * written last.
     */
    public static void addRemainingAttributes(ObjectNode propertiesNode, BaseElement baseElement, String stencilId, JsonConversionContext context) {
        Stencil stencil = CmmnModelJsonConverterUtil.determineStencil(stencilId, baseElement, context);
        
        Map<String, List<ExtensionElement>> elementExtensionElements = baseElement.getExtensionElements();
        // Without extension elements only the stencil id and super id are written; no stencil
        // property lookup takes place.
        if (elementExtensionElements.isEmpty())  {
            addDefaultPaletteStencilDetails(propertiesNode, baseElement, stencil, stencilId);
            return;
        }

        Map<String, Property> stencilProperties = CommonJsonUtil.getStencilProperties(stencil, context);

        // Translations are grouped by their "key" attribute so that each multi-language property
        // can claim its own group; groups that are never claimed are written after the property
        // loop.
        Map<String, List<ExtensionElement>> translationsByKey = translationsByKey(elementExtensionElements.get("translation"));
        Map<String, List<ExtensionElement>> definitionTranslationsByKey = translationsByKey(elementExtensionElements.get("definitionTranslation"));
        // Set of extension element names which have been handled as part of a custom or standard property
        Set<String> handledExtensionElementKeys = new HashSet<>();
        // Translation elements are always marked as handled so the generic leftover loop never
        // copies them as plain properties.
        handledExtensionElementKeys.add("translation");
        handledExtensionElementKeys.add("definitionTranslation");

        for (Property property : stencilProperties.values()) {

            // JSON property keys are the lowercase property id, while extension elements are
            // looked up by the XML name.
            String attributeId = property.getId().toLowerCase();
            if (Boolean.TRUE.equals(property.getMultiLanguage())) {
                String translationKey = getMultiTranslationKey(property);
                List<ExtensionElement> translationExtensionElements;
                if (Boolean.TRUE.equals(property.getDefinitionTranslation())) {
                    // remove both fetches and claims the group, so only unclaimed groups remain
                    // for the loops near the end of this method.
                    translationExtensionElements = definitionTranslationsByKey.remove(translationKey);
                } else {
                    translationExtensionElements = translationsByKey.remove(translationKey);
                }
                if (translationExtensionElements != null) {
                    for (ExtensionElement translationExtensionElement : translationExtensionElements) {
                        addTranslationExtensionElement(propertiesNode, translationExtensionElement, attributeId);
                    }
                }
            }

            // Translations of a property are read even when it is not exported to XML; only the
            // value lookup below is skipped.
            if (Boolean.FALSE.equals(property.getExportToXml())) {
                continue;
            }

            JsonNode attributeNode = propertiesNode.path(attributeId);
            // A property that already holds a non-null value is left untouched, so values set
            // earlier win over extension elements.
            if (attributeNode.isMissingNode() || attributeNode.isNull()) {
                
                String elementName = getXmlName(property);
                List<ExtensionElement> extensionElements = elementExtensionElements.get(elementName);
                if (extensionElements == null || extensionElements.isEmpty()) {
                    // Falls back to the lowercase XML name when nothing is stored under the exact
                    // name.
                    extensionElements = elementExtensionElements.get(elementName.toLowerCase());
                }

                if (extensionElements != null && !extensionElements.isEmpty()) {
                    // The name is recorded as looked up, so the leftover loop skips elements
                    // stored under it.
                    handledExtensionElementKeys.add(elementName);
                    ExtensionElement firstExtensionElement = extensionElements.get(0);
                    // Each extension element becomes one item object; a property with item types
                    // "name" and "type" and two elements gives items [{name,type},{name,type}] and
                    // totalCount 2.
                    if (ITEM_PROPERTY_TYPES.contains(property.getType()) 
                    		&& property.getComplexItems() != null) {
                        
                        ObjectNode complexPropertyNode = propertiesNode.putObject(attributeId);
                        ArrayNode itemsNode = complexPropertyNode.putArray("items");
                        List<Property> complexItems = property.getComplexItems();
                        for (ExtensionElement extensionElement : extensionElements) {
                            ObjectNode itemNode = itemsNode.addObject();
                            for (Property complexItem : complexItems) {
                                populateItemFromPropertyAndExtensionElement(complexItem, extensionElement, itemNode);
                            }
                        }
                        complexPropertyNode.put("totalCount", itemsNode.size());
                    
                    } else if (TYPE_PROPERTY_TREEVIEW.equals(property.getType())) {
                        // The element text is a key handed to
                        // CommonJsonUtil.addModelInformationToJson, which writes what it finds for
                        // that key into the property.
                        String key = firstExtensionElement.getElementText();
                        if (StringUtils.isNotEmpty(key)) {
                            CommonJsonUtil.addModelInformationToJson(property, key, propertiesNode, attributeId, context);
                        }
                        
                    } else if (TYPE_PROPERTY_BOOLEAN.equals(property.getType())) {
                        String booleanText = firstExtensionElement.getElementText();
                        if (StringUtils.isNotEmpty(booleanText)) {
                            // For runtime properties, only "true" or "false" in any case become
                            // JSON booleans; other text, such as an expression, is stored as text
                            // under both the plain and the "-run" key.
                            if (property.getRuntime() != null && property.getRuntime()) {
                                if ("true".equalsIgnoreCase(booleanText) || "false".equalsIgnoreCase(booleanText)) {
                                    boolean booleanValue = Boolean.parseBoolean(booleanText);
                                    propertiesNode.put(attributeId, booleanValue);
                                } else {
                                    propertiesNode.put(attributeId, booleanText);
                                    propertiesNode.put(attributeId + "-run", booleanText);
                                }
                            } else {
                                // Non-runtime booleans are parsed directly, so any text other than
                                // "true" in any case becomes false.
                                boolean booleanValue = Boolean.parseBoolean(booleanText);
                                propertiesNode.put(attributeId, booleanValue);
                            }
                        }
                    
                    } else if (TYPE_PROPERTY_INTEGER.equals(property.getType())) {
                        String intText = firstExtensionElement.getElementText();
                        if (StringUtils.isNotEmpty(intText)) {
                            if (property.getRuntime() != null && property.getRuntime()) {
                                // Runtime integers that NumberUtils cannot parse are kept as text
                                // under both keys; "5" becomes the number 5.0 under the plain key
                                // only.
                                if (!NumberUtils.isCreatable(intText)) {
                                    propertiesNode.put(attributeId, intText);
                                    propertiesNode.put(attributeId + "-run", intText);
                                } else {
                                    double intValue = Double.parseDouble(intText);
                                    propertiesNode.put(attributeId, intValue);
                                }
                            } else {
                                // Non-runtime integer text is parsed without a check, so it must
                                // be numeric; the value is stored as a double, so "5" is written
                                // as 5.0.
                                double intValue = Double.parseDouble(intText);
                                propertiesNode.put(attributeId, intValue);
                            }
                        }
                        
                    } else if (TYPE_PROPERTY_FLOAT.equals(property.getType())) {
                        String floatText = firstExtensionElement.getElementText();
                        if (StringUtils.isNotEmpty(floatText)) {
                            if (property.getRuntime() != null && property.getRuntime()) {
                                // Same rule as for integers: unparseable runtime text goes to both
                                // keys, numeric text becomes a double.
                                if (!NumberUtils.isCreatable(floatText)) {
                                    propertiesNode.put(attributeId, floatText);
                                    propertiesNode.put(attributeId + "-run", floatText);
                                } else {
                                    double floatValue = Double.parseDouble(floatText);
                                    propertiesNode.put(attributeId, floatValue);
                                }
                            } else {
                                double floatValue = Double.parseDouble(floatText);
                                propertiesNode.put(attributeId, floatValue);
                            }
                        }
                        
                    } else {
                        String text = firstExtensionElement.getElementText();
                        if (StringUtils.isEmpty(text)) {
                            // Empty element text falls back to the property's default value.
                            text = property.getValue();
                        }
                        CommonJsonUtil.setPropertyValue(attributeId, text, propertiesNode);
                    }
                }

                // look at field extensions that match the element name and add value(s) to the property
                if (Boolean.TRUE.equals(property.getExportAsFieldExtension()) && baseElement instanceof TaskWithFieldExtensions) {
                    // The first field extension whose name equals the XML name is used; its value
                    // is written after any extension element value, so it takes precedence.
                    List<FieldExtension> fieldExtensions = ((TaskWithFieldExtensions) baseElement).getFieldExtensions();
                    if (fieldExtensions != null && !fieldExtensions.isEmpty()) {
                        FieldExtension matchingFieldExtension = null;
                        for (FieldExtension fieldExtension : fieldExtensions) {
                            if (elementName.equals(fieldExtension.getFieldName())) {
                                matchingFieldExtension = fieldExtension;
                                break;
                            }
                        }
                        if (matchingFieldExtension != null) {
                            handledExtensionElementKeys.add(elementName);
                            String stringValue = matchingFieldExtension.getStringValue();
                            // A string value is preferred; when it is empty the expression is
                            // written under both the plain and the "-run" key.
                            if(StringUtils.isNotEmpty(stringValue)) {
                                CommonJsonUtil.setPropertyValue(attributeId, stringValue, propertiesNode);
                            } else if (StringUtils.isNotEmpty(matchingFieldExtension.getExpression())) {
                                String expressionValue = matchingFieldExtension.getExpression();
                                CommonJsonUtil.setPropertyValue(attributeId, expressionValue, propertiesNode);
                                CommonJsonUtil.setPropertyValue(attributeId + "-run", expressionValue, propertiesNode);
                            }
                        }
                    }
                }
            }
        }

        // Copies leftover extension elements not claimed above, but only design namespace ones
        // whose key is a stencil attribute or not yet present in the properties; only the first
        // element per key is used.
        for (String attributeId : elementExtensionElements.keySet()) {

            if (handledExtensionElementKeys.contains(attributeId)) {
                continue;
            }

            JsonNode attributeNode = propertiesNode.path(attributeId);
            if (STENCIL_ATTRIBUTES.contains(attributeId) || attributeNode.isMissingNode()) {

                List<ExtensionElement> extensionElements = elementExtensionElements.get(attributeId);
                if (extensionElements != null && extensionElements.size() > 0) {

                    ExtensionElement extensionElement = extensionElements.get(0);
                    if ("http://flowable.org/design".equals(extensionElement.getNamespace())) {
                        String text = extensionElement.getElementText();
                        if (!StringUtils.isEmpty(text)) {
                            // "stencilsuperids" holds a list, so its text is turned into an array
                            // before it is stored.
                            if (attributeId.equalsIgnoreCase("stencilsuperids")) {
                                CommonJsonUtil.setPropertyValue(attributeId, CommonJsonUtil.extractArrayFromText(text), propertiesNode);
                            } else {
                                CommonJsonUtil.setPropertyValue(attributeId, text, propertiesNode);
                            }
                        }
                    }
                }
            }
        }
        
        // Translation groups no property claimed are still written, keyed by their stored
        // translation key, so translations of unknown keys survive the conversion.
        for (Map.Entry<String, List<ExtensionElement>> translationEntry : translationsByKey.entrySet()) {
            addTranslationExtensionElements(propertiesNode, translationEntry.getValue(), translationEntry.getKey());
        }
        
        for (Map.Entry<String, List<ExtensionElement>> translationEntry : definitionTranslationsByKey.entrySet()) {
            addTranslationExtensionElements(propertiesNode, translationEntry.getValue(), translationEntry.getKey());
        }

        // Stencil details are written last so they overwrite any stencilid or stencilsuperid
        // copied from extension elements.
        addDefaultPaletteStencilDetails(propertiesNode, baseElement, stencil, stencilId);
    }

    /**
     * Fills one item object from one extension element. Nested item properties recurse into the
     * child elements named by the XML name, with a lowercase fallback, and produce an array under
     * the property id; plain items read an attribute of that name, falling back to the property's
     * default value.
     */
    protected static void populateItemFromPropertyAndExtensionElement(Property property, ExtensionElement extensionElement, ObjectNode itemNode) {
        String complexItemName = getXmlName(property);
        if (ITEM_PROPERTY_TYPES.contains(property.getType()) && property.getComplexItems() != null) {
            List<ExtensionElement> childElements = extensionElement.getChildElements().get(complexItemName);
            if (childElements == null || childElements.isEmpty()) {
                childElements = extensionElement.getChildElements().get(complexItemName.toLowerCase());
            }

            if (childElements != null && !childElements.isEmpty()) {
                List<Property> complexItems = property.getComplexItems();
                ArrayNode childItemsNode = itemNode.putArray(property.getId());
                for (ExtensionElement childElement : childElements) {
                    ObjectNode childItemNode = childItemsNode.addObject();
                    for (Property complexItem : complexItems) {
                        populateItemFromPropertyAndExtensionElement(complexItem, childElement, childItemNode);
                    }
                }
            }
        } else {
            String attributeValue = extensionElement.getAttributeValue(null, complexItemName);
            if (StringUtils.isEmpty(attributeValue)) {
                attributeValue = property.getValue();
            }
            CommonJsonUtil.setPropertyValue(property.getId(), attributeValue, itemNode);
        }
    }

    /**
     * Groups translation elements by their "key" attribute, keeping document order within each
     * group; a null list gives an empty immutable map, so later lookups and removals find nothing.
     */
    protected static Map<String, List<ExtensionElement>> translationsByKey(List<ExtensionElement> extensionElements) {
        if (extensionElements == null) {
            return Collections.emptyMap();
        }
        
        Map<String, List<ExtensionElement>> extensionsByKey = new HashMap<>();
        for (ExtensionElement extensionElement : extensionElements) {
            String key = extensionElement.getAttributeValue(null, "key");
            extensionsByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(extensionElement);
        }
        return extensionsByKey;
    }

    protected static void addTranslationExtensionElements(ObjectNode propertiesNode, Collection<ExtensionElement> extensionElements, String propertyKey) {
        for (ExtensionElement extensionElement : extensionElements) {
            addTranslationExtensionElement(propertiesNode, extensionElement, propertyKey);
        }
    }

    /**
     * The JSON key is "<key>_<locale>", with "-run" appended when the text contains "${"; key
     * "name", locale "de" and text "Hallo" give "name_de".
     */
    protected static void addTranslationExtensionElement(ObjectNode propertiesNode, ExtensionElement extensionElement, String propertyKey) {
        String locale = extensionElement.getAttributeValue(null, "locale");
        String value = extensionElement.getElementText();
        String propertyName;
        if (StringUtils.contains(value, "${")) {
            propertyName = propertyKey + "_" + locale + "-run";
        } else {
            propertyName = propertyKey + "_" + locale;
        }

        // An existing non-null value is never overwritten, so the first translation for a key and
        // locale wins.
        if (!propertiesNode.hasNonNull(propertyName)) {
            CommonJsonUtil.setPropertyValue(propertyName, value, propertiesNode);
        }
    }

    /**
     * Writes "stencilid" and "stencilsuperid"; when the stencil has no super id, or one equal to
     * its own id, the super id is read from the model element instead.
     */
    protected static void addDefaultPaletteStencilDetails(ObjectNode propertiesNode, BaseElement baseElement, Stencil stencil, String fallbackStencilId) {
        String stencilId;
        String superStencilId;
        if (stencil != null) {
            stencilId = stencil.getId();
            superStencilId = stencil.getSuperId();
            if (StringUtils.isEmpty(superStencilId) || superStencilId.equals(stencilId)) {
                superStencilId = convertOldStencilIdToNew(CmmnModelJsonConverterUtil.getSuperStencilId(baseElement));
            }
        } else {
            // Without a stencil, the id comes from the model element, and fallbackStencilId is
            // used when that is blank.
            stencilId =  StringUtils.defaultIfBlank(convertOldStencilIdToNew(CmmnModelJsonConverterUtil.getStencilId(baseElement)), fallbackStencilId);
            superStencilId = convertOldStencilIdToNew(CmmnModelJsonConverterUtil.getSuperStencilId(baseElement));
        }

        propertiesNode.put("stencilid", stencilId);
        propertiesNode.put("stencilsuperid", superStencilId);
        // Removes the legacy stencil attribute keys so only the current pair remains in the
        // properties.
        propertiesNode.remove(OLD_STENCIL_ATTRIBUTES);
    }

    /**
     * The XML name defaults to the property id when no explicit name is set.
     */
    public static String getXmlName(Property property) {
        if (property.getXmlName() != null) {
            return property.getXmlName();
        }
        return property.getId();
    }

    /**
     * The translation key defaults to the property id, which matches the keys grouped by
     * translationsByKey.
     */
    public static String getMultiTranslationKey(Property property) {
        if (property.getMultiLanguageTranslationKey() != null) {
            return property.getMultiLanguageTranslationKey();
        }
        return property.getId();
    }

    /**
     * Label position is stored relative to the parent, so a label at x 150 in a parent at x 100
     * gets x 50; width and height are copied unchanged.
     */
    public static void addLabelProperties(ObjectNode propertiesNode, GraphicInfo labelInfo, double parentX, double parentY) {
        ObjectNode positionNode = objectMapper.createObjectNode();
        positionNode.put("x", labelInfo.getX() - parentX);
        positionNode.put("y", labelInfo.getY() - parentY);
        ObjectNode dimensionsNode = objectMapper.createObjectNode();
        dimensionsNode.put("width", labelInfo.getWidth());
        dimensionsNode.put("height", labelInfo.getHeight());
        propertiesNode.set("labelPosition", positionNode);
        propertiesNode.set("labelDimensions", dimensionsNode);
        // Rotation is written only when it is greater than zero, so unrotated labels carry no
        // "labelrotation" key.
        if (labelInfo.getRotation() > NumberUtils.DOUBLE_ZERO) {
            propertiesNode.put("labelrotation", labelInfo.getRotation());
        }
    }
}
