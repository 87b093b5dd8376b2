/*
 * Translates CMMN editor JSON properties into model objects and back, covering exposed objects,
 * exposed messages, form input and output mapping filters, lifecycle and task listeners, allowed
 * history variables, indexing filters and stencil lookup. The JSON-to-model methods read a
 * property's "items" array and turn each usable item into Flowable extension elements or listener
 * objects attached to the given element. The model-to-JSON methods do the reverse, building an
 * object with an "items" array under a property name of the caller's choosing. Paired methods use
 * the same item keys, so an element written by one side can be read back by the other.
 */
package com.jalvibex.cmmn.editor.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.CmmnStencilConstants;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.cmmn.editor.json.converter.CmmnJsonConverterUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.FieldExtension;
import org.flowable.cmmn.model.FlowableListener;
import org.flowable.cmmn.model.HasLifecycleListeners;
import org.flowable.cmmn.model.HumanTask;
import org.flowable.cmmn.model.ServiceTask;
import org.flowable.cmmn.model.Stage;

/**
 * Holds only static helpers and keeps no state, so callers can use the methods in any order; the
 * implemented interfaces supply constants.
 */
public class CmmnModelJsonConverterUtil implements EditorJsonConstants, CmmnStencilConstants {

    /**
     * Builds one extension element named xmlElementName per item in the "items" array, with
     * scopeId and scopeType as required child elements and four more optional children. Nothing is
     * added when the property, its items or every item's required keys are missing.
     */
    public static void convertJsonToExposeToObjectElements(JsonNode objectNode, String sourcePropertyName, String xmlElementName, BaseElement element) {
        JsonNode objectsNode = CommonJsonUtil.getProperty(sourcePropertyName, objectNode);
        if (objectsNode != null) {
            // The node returned by validateIfNodeIsTextual replaces the original, and it is that
            // node's "items" that gets read.
            objectsNode = CommonJsonUtil.validateIfNodeIsTextual(objectsNode);

            JsonNode itemsArray = objectsNode.get("items");
            if (itemsArray != null && itemsArray.size() > 0) {
                for (JsonNode itemNode : itemsArray) {
                    JsonNode scopeIdNode = itemNode.get("scopeId");
                    JsonNode scopeTypeNode = itemNode.get("scopeType");
                    // An item must pass CommonJsonUtil.isNotEmpty for both scopeId and scopeType.
                    // If either fails, that item is skipped entirely and no partial element is
                    // added.
                    if (!CommonJsonUtil.isNotEmpty(scopeIdNode) || !CommonJsonUtil.isNotEmpty(scopeTypeNode)) {
                        continue;
                    }
                    ExtensionElement extensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement(xmlElementName);
                    extensionElement.addChildElement(CmmnJsonConverterUtil.createFlowableExtensionElement("scopeId", scopeIdNode.asText()));
                    extensionElement.addChildElement(CmmnJsonConverterUtil.createFlowableExtensionElement("scopeType", scopeTypeNode.asText()));

                    // The optional children are written only when present, so an item with just
                    // scopeId and scopeType yields an element with exactly two children.
                    addPropertyChildExtensionElement("participantUsers", itemNode, extensionElement);
                    addPropertyChildExtensionElement("participantGroups", itemNode, extensionElement);
                    addPropertyChildExtensionElement("actionName", itemNode, extensionElement);
                    addPropertyChildExtensionElement("actionDescription", itemNode, extensionElement);

                    // Each item becomes a separate extension element under the same name, so three
                    // valid items give three entries for xmlElementName on the element.
                    element.addExtensionElement(extensionElement);
                }
            }
        }
    }

    /**
     * Mirrors the exposed-object conversion for messages: conversationId and sendingUserId are
     * required children, and the remaining five keys are copied only when non-empty.
     */
    public static void convertJsonToExposeAsMessageElements(JsonNode objectNode, String sourcePropertyName, String xmlElementName, BaseElement element) {
        JsonNode messagesNode = CommonJsonUtil.getProperty(sourcePropertyName, objectNode);
        if (messagesNode != null) {
            messagesNode = CommonJsonUtil.validateIfNodeIsTextual(messagesNode);

            JsonNode itemsArray = messagesNode.get("items");
            if (itemsArray != null && itemsArray.size() > 0) {
                for (JsonNode itemNode : itemsArray) {
                    JsonNode conversationIdNode = itemNode.get("conversationId");
                    JsonNode sendingUserIdNode = itemNode.get("sendingUserId");
                    // Items missing a conversation or sending user are dropped silently, so the
                    // model can hold fewer elements than the JSON has items.
                    if (!CommonJsonUtil.isNotEmpty(conversationIdNode) || !CommonJsonUtil.isNotEmpty(sendingUserIdNode)) {
                        continue;
                    }
                    ExtensionElement extensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement(xmlElementName);
                    extensionElement.addChildElement(CmmnJsonConverterUtil.createFlowableExtensionElement("conversationId", conversationIdNode.asText()));
                    extensionElement.addChildElement(CmmnJsonConverterUtil.createFlowableExtensionElement("sendingUserId", sendingUserIdNode.asText()));

                    // The key names here double as child element names; addExposeAsMessageItems
                    // reads the same names back, so renaming one side alone breaks the round trip.
                    addPropertyChildExtensionElement("receivingUserId", itemNode, extensionElement);
                    addPropertyChildExtensionElement("messageContent", itemNode, extensionElement);
                    addPropertyChildExtensionElement("templateMessageCode", itemNode, extensionElement);
                    addPropertyChildExtensionElement("templateLanguage", itemNode, extensionElement);
                    addPropertyChildExtensionElement("isStickMessage", itemNode, extensionElement);

                    element.addExtensionElement(extensionElement);
                }
            }
        }
    }

    /**
     * Adds one "allowed-input-item" or "blocked-input-item" extension element per non-empty
     * "mapping" value, with the mapping text as the element text.
     */
    public static void convertJsonToInputMappings(String propertyMappingName, String propertyTypeName, JsonNode objectNode, BaseElement element) {
        JsonNode inputMappingsNode = CommonJsonUtil.getProperty(propertyMappingName, objectNode);
        if (inputMappingsNode != null) {
            inputMappingsNode = CommonJsonUtil.validateIfNodeIsTextual(inputMappingsNode);
            JsonNode itemsArray = inputMappingsNode.get("items");
            if (itemsArray != null && itemsArray.size() > 0) {

                // The filter type is read from a separate property, propertyTypeName, on the same
                // JSON node. It is looked up only when there is at least one item.
                String mappingType = CommonJsonUtil.getPropertyValueAsString(propertyTypeName, objectNode);
                String extensionElementName = null;
                // The comparison ignores case, so "Blocked" or "BLOCKED" selects
                // "blocked-input-item". Any other value, including a missing type, falls back to
                // "allowed-input-item".
                if ("blocked".equalsIgnoreCase(mappingType)) {
                    extensionElementName = "blocked-input-item";
                } else {
                    extensionElementName = "allowed-input-item";
                }

                // Every item shares the single element name chosen above, so one element cannot
                // mix allowed and blocked entries from the same property.
                for (JsonNode itemNode : itemsArray) {
                    JsonNode mappingItemNode = itemNode.get("mapping");
                    if (CommonJsonUtil.isNotEmpty(mappingItemNode)) {
                        ExtensionElement extensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement(extensionElementName, mappingItemNode.asText());
                        element.addExtensionElement(extensionElement);
                    }
                }
            }
        }
    }

    /**
     * Start-form variant: delegates with the start-form allowed and blocked element names.
     */
    public static void convertJsonToStartFormOutputMappings(String propertyMappingName, String propertyTypeName, JsonNode objectNode, BaseElement element) {
        convertJsonToOutputMappings(propertyMappingName, propertyTypeName, objectNode, element, "start-form-allowed-output-item", "start-form-blocked-output-item");
    }

    /**
     * Regular form variant: delegates with the plain allowed-output and blocked-output element
     * names.
     */
    public static void convertJsonToFormOutputMappings(String propertyMappingName, String propertyTypeName, JsonNode objectNode, BaseElement element) {
        convertJsonToOutputMappings(propertyMappingName, propertyTypeName, objectNode, element, "allowed-output-item", "blocked-output-item");
    }

    /**
     * Same algorithm as the input mapping conversion, except the two element names are supplied by
     * the caller. A case-insensitive "blocked" picks blockedXmlElementName and anything else picks
     * allowedXmlElementName.
     */
    public static void convertJsonToOutputMappings(String propertyMappingName, String propertyTypeName, JsonNode objectNode,
            BaseElement element, String allowedXmlElementName, String blockedXmlElementName) {
        JsonNode inputMappingsNode = CommonJsonUtil.getProperty(propertyMappingName, objectNode);
        if (inputMappingsNode != null) {
            inputMappingsNode = CommonJsonUtil.validateIfNodeIsTextual(inputMappingsNode);
            JsonNode itemsArray = inputMappingsNode.get("items");
            if (itemsArray != null && itemsArray.size() > 0) {

                String mappingType = CommonJsonUtil.getPropertyValueAsString(propertyTypeName, objectNode);
                String extensionElementName = null;
                // The inputMappingsNode variable here holds output mappings; only the element
                // names passed in decide what gets written.
                if ("blocked".equalsIgnoreCase(mappingType)) {
                    extensionElementName = blockedXmlElementName;
                } else {
                    extensionElementName = allowedXmlElementName;
                }

                for (JsonNode itemNode : itemsArray) {
                    JsonNode mappingItemNode = itemNode.get("mapping");
                    if (CommonJsonUtil.isNotEmpty(mappingItemNode)) {
                        ExtensionElement extensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement(extensionElementName, mappingItemNode.asText());
                        element.addExtensionElement(extensionElement);
                    }
                }

            }
        }
    }

    /**
     * Parses listener definitions from the property named propertyName into FlowableListener
     * objects. Task listeners go to the HumanTask's task listeners and all others to the lifecycle
     * listeners. Only "planitemlifecyclelisteners" and "tasklistener" produce listeners; any other
     * property name creates none.
     */
    public static void convertJsonToListeners(JsonNode objectNode, String propertyName, HasLifecycleListeners hasLifecycleListenersObject) {

        JsonNode listenersNode = CommonJsonUtil.getProperty(propertyName, objectNode);
        if (listenersNode != null) {
            listenersNode = CommonJsonUtil.validateIfNodeIsTextual(listenersNode);

            JsonNode itemsNode = listenersNode.get("items");
            if (itemsNode == null) {
                return;
            }
            // Both the items node and each listener node pass through validateIfNodeIsTextual
            // before use, the same as the outer property node.
            itemsNode = CommonJsonUtil.validateIfNodeIsTextual(itemsNode);

            for (JsonNode listenerNode : itemsNode) {
                FlowableListener listener = null;

                listenerNode = CommonJsonUtil.validateIfNodeIsTextual(listenerNode);

                String event = CommonJsonUtil.getValueAsString("event", listenerNode);

                // A plan item lifecycle listener is created even without an event, while a task
                // listener needs a non-empty event. For example, a "tasklistener" item with no
                // "event" is ignored.
                if ("planitemlifecyclelisteners".equals(propertyName) || ("tasklistener".equals(propertyName) && StringUtils.isNotEmpty(event))) {
                    listener = new FlowableListener();
                    if (StringUtils.isNotEmpty(event)) {
                        listener.setEvent(event);
                    }

                    // The literal "any" clears the state to null, and an empty or missing value
                    // leaves it unset. Example: sourceState "any" and targetState "active" give a
                    // null source and "active" target. convertListenersToJson writes null back as
                    // "any".
                    String sourceState = CommonJsonUtil.getValueAsString("sourceState", listenerNode);
                    if (StringUtils.isNotEmpty(sourceState)) {
                        if (!"any".equals(sourceState)) {
                            listener.setSourceState(sourceState);
                        } else {
                            listener.setSourceState(null);
                        }
                    }

                    String targetState = CommonJsonUtil.getValueAsString("targetState", listenerNode);
                    if (StringUtils.isNotEmpty(targetState)) {
                        if (!"any".equals(targetState)) {
                            listener.setTargetState(targetState);
                        } else {
                            listener.setTargetState(null);
                        }
                    }

                }

                // Stays null for skipped items, so everything below runs only for listeners
                // actually created.
                if (listener != null) {

                    // The first non-empty key wins, in the order class, expression,
                    // delegateexpression. An item carrying both "class" and "expression" keeps
                    // only the class. If none is set, the implementation type stays unset.
                    if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("class", listenerNode))) {
                        listener.setImplementationType("class");
                        listener.setImplementation(CommonJsonUtil.getValueAsString("class", listenerNode));
                    } else if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("expression", listenerNode))) {
                        listener.setImplementationType("expression");
                        listener.setImplementation(CommonJsonUtil.getValueAsString("expression", listenerNode));
                    } else if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("delegateexpression", listenerNode))) {
                        listener.setImplementationType("delegateExpression");
                        listener.setImplementation(CommonJsonUtil.getValueAsString("delegateexpression", listenerNode));
                    }

                    // The transaction phase is copied as-is when present, with no check against
                    // allowed values.
                    String onTransactionValue = CommonJsonUtil.getValueAsString("ontransaction", listenerNode);
                    if (StringUtils.isNotEmpty(onTransactionValue)) {
                        listener.setOnTransaction(onTransactionValue);
                    }

                    // Fields may come either as an object wrapping an "items" array or directly as
                    // an array. Any other shape is ignored without error.
                    JsonNode fieldsNode = listenerNode.get("fields");
                    if (fieldsNode != null) {
                        JsonNode items = null;
                        if (fieldsNode.has("items")) {
                            items = fieldsNode.get("items");
                        } else if (fieldsNode instanceof ArrayNode) {
                            items = fieldsNode;
                        }

                        if (items != null) {
                            for (JsonNode fieldNode : items) {
                                JsonNode nameNode = fieldNode.get("name");
                                // A field without a non-empty name is dropped, because the name is
                                // what identifies it on the listener.
                                if (nameNode != null && !nameNode.isNull() && StringUtils.isNotEmpty(nameNode.asText())) {
                                    FieldExtension fieldExtension = new FieldExtension();
                                    fieldExtension.setFieldName(nameNode.asText());
                                    // The value comes from "stringvalue", then from the
                                    // alternative key "string". Only if both are empty is
                                    // "expression" used, so a field never ends up with both a
                                    // string value and an expression from this code.
                                    fieldExtension.setStringValue(CommonJsonUtil.getValueAsString("stringvalue", fieldNode));
                                    if (StringUtils.isEmpty(fieldExtension.getStringValue())) {
                                        fieldExtension.setStringValue(CommonJsonUtil.getValueAsString("string", fieldNode));
                                    }
                                    if (StringUtils.isEmpty(fieldExtension.getStringValue())) {
                                        fieldExtension.setExpression(CommonJsonUtil.getValueAsString("expression", fieldNode));
                                    }

                                    listener.getFieldExtensions().add(fieldExtension);
                                }
                            }
                        }
                    }

                    // For "tasklistener" the target must be a HumanTask, because the cast runs for
                    // every such listener. Any other element type passed with that property name
                    // fails at the cast.
                    if ("tasklistener".equals(propertyName)) {
                        HumanTask humanTask = (HumanTask) hasLifecycleListenersObject;
                        humanTask.getTaskListeners().add(listener);
                    } else {
                        hasLifecycleListenersObject.getLifecycleListeners().add(listener);
                    }

                }
            }
        }
    }

    /**
     * Adds one "allowed-history-variable" extension element per item whose "variable" value passes
     * isNotEmpty. Empty items are skipped, and a missing property adds nothing.
     */
    public static void convertJsonToAllowedHistoricVariables(String propertyName, JsonNode objectNode, BaseElement element) {
        JsonNode historicVariablesNode = CommonJsonUtil.getProperty(propertyName, objectNode);
        if (historicVariablesNode != null) {
            historicVariablesNode = CommonJsonUtil.validateIfNodeIsTextual(historicVariablesNode);
            JsonNode itemsArray = historicVariablesNode.get("items");
            if (itemsArray != null && itemsArray.size() > 0) {
                for (JsonNode itemNode : itemsArray) {
                    JsonNode variabletemNode = itemNode.get("variable");
                    if (CommonJsonUtil.isNotEmpty(variabletemNode)) {
                        ExtensionElement extensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement("allowed-history-variable", variabletemNode.asText());
                        element.addExtensionElement(extensionElement);
                    }
                }
            }
        }
    }

    /**
     * Writes indexing filter variables onto the plan model stage, using the element name chosen by
     * the "indexingfiltertype" property.
     */
    public static void convertJsonToIndexingFilterItems(JsonNode modelNode, Stage planModelStage) {
        String indexFilterType = CommonJsonUtil.getPropertyValueAsString("indexingfiltertype", modelNode);
        String xmlElementName;
        // Unlike the mapping conversions, this comparison is case-sensitive and has no default.
        // "Allowed", a missing value or any other string returns before the filters are read.
        if ("allowed".equals(indexFilterType)) {
            xmlElementName = "allowed-indexing-variable";
        } else if ("blocked".equals(indexFilterType)) {
            xmlElementName = "blocked-indexing-variable";
        } else {
            return;
        }
        JsonNode propertyNode = CommonJsonUtil.getProperty("indexingfilters", modelNode);
        if (propertyNode != null) {
            // Using path instead of get yields Jackson's missing node when "items" is absent, and
            // that node iterates as empty, so the loop simply does nothing.
            JsonNode items = propertyNode.path("items");
            for (JsonNode item : items) {
                String variableFilterValue = CommonJsonUtil.getValueAsString("filter", item);
                CmmnJsonConverterUtil.addFlowableExtensionElement(planModelStage, xmlElementName, variableFilterValue);
            }
        }
    }

    /**
     * Reverse of convertJsonToExposeToObjectElements: each extension element becomes one JSON item
     * holding whichever of the six known child texts are non-empty. The result is set under
     * targetPropertyName.
     */
    public static void addExposeToObjectItems(List<ExtensionElement> extensionElements, String targetPropertyName, ObjectNode propertiesNode, ObjectMapper objectMapper) {
        if (CollectionUtils.isEmpty(extensionElements)) {
            return;
        }
        ObjectNode objectsNode = objectMapper.createObjectNode();
        ArrayNode itemsArrayNode = objectMapper.createArrayNode();
        for (ExtensionElement extensionElement : extensionElements) {
            ObjectNode itemNode = objectMapper.createObjectNode();

            // No required-key check is made here, so an element lacking scopeId still yields an
            // item, which the JSON-to-model side would later skip.
            addPropertyFromExtensionElement(extensionElement, "scopeId", itemNode);
            addPropertyFromExtensionElement(extensionElement, "scopeType", itemNode);
            addPropertyFromExtensionElement(extensionElement, "participantUsers", itemNode);
            addPropertyFromExtensionElement(extensionElement, "participantGroups", itemNode);
            addPropertyFromExtensionElement(extensionElement, "actionName", itemNode);
            addPropertyFromExtensionElement(extensionElement, "actionDescription", itemNode);

            itemsArrayNode.add(itemNode);
        }
        // The property is replaced as a whole, so any earlier value under targetPropertyName is
        // overwritten. A null or empty list leaves it untouched.
        objectsNode.set("items", itemsArrayNode);
        propertiesNode.set(targetPropertyName, objectsNode);
    }

    /**
     * Reverse of convertJsonToExposeAsMessageElements, writing the same seven child names as JSON
     * keys on each item and skipping empty texts.
     */
    public static void addExposeAsMessageItems(List<ExtensionElement> extensionElements, String targetPropertyName, ObjectNode propertiesNode, ObjectMapper objectMapper) {
        if (CollectionUtils.isEmpty(extensionElements)) {
            return;
        }
        ObjectNode objectsNode = objectMapper.createObjectNode();
        ArrayNode itemsArrayNode = objectMapper.createArrayNode();
        for (ExtensionElement extensionElement : extensionElements) {
            ObjectNode itemNode = objectMapper.createObjectNode();

            addPropertyFromExtensionElement(extensionElement, "conversationId", itemNode);
            addPropertyFromExtensionElement(extensionElement, "sendingUserId", itemNode);
            addPropertyFromExtensionElement(extensionElement, "receivingUserId", itemNode);
            addPropertyFromExtensionElement(extensionElement, "messageContent", itemNode);
            addPropertyFromExtensionElement(extensionElement, "templateMessageCode", itemNode);
            addPropertyFromExtensionElement(extensionElement, "templateLanguage", itemNode);
            addPropertyFromExtensionElement(extensionElement, "isStickMessage", itemNode);

            itemsArrayNode.add(itemNode);
        }
        objectsNode.set("items", itemsArrayNode);
        propertiesNode.set(targetPropertyName, objectsNode);
    }

    /**
     * Writes the filter type under propertyTypeName and the mapping texts under
     * propertyMappingName, matching what the mapping conversions read back.
     */
    public static void addFormInOutMappingItems(String propertyMappingName, String propertyTypeName,
            List<ExtensionElement> extensionElements, ObjectNode propertiesNode, ObjectMapper objectMapper) {
        if (CollectionUtils.isEmpty(extensionElements)) {
            return;
        }
        // Only the first element's name decides the type. Any name containing "blocked" gives
        // "blocked", and every other name gives "allowed"; the other elements are not checked, so
        // a mixed list is labelled after its first entry.
        if (extensionElements.get(0).getName().contains("blocked")) {
            propertiesNode.put(propertyTypeName, "blocked");
        } else {
            propertiesNode.put(propertyTypeName, "allowed");
        }

        ObjectNode objectsNode = objectMapper.createObjectNode();
        ArrayNode itemsArrayNode = objectMapper.createArrayNode();
        for (ExtensionElement extensionElement : extensionElements) {
            ObjectNode itemNode = objectMapper.createObjectNode();
            // Element text is written as given, even if empty or null, unlike the JSON-to-model
            // side, which skips empty mappings.
            itemNode.put("mapping", extensionElement.getElementText());
            itemsArrayNode.add(itemNode);
        }
        objectsNode.set("items", itemsArrayNode);
        propertiesNode.set(propertyMappingName, objectsNode);
    }

    /**
     * Serializes listeners into the shape convertJsonToListeners reads. Implementation types map
     * back to the lowercase JSON keys, and "delegateExpression" becomes "delegateexpression". A
     * null list writes nothing, while an empty list still writes an empty "items" array.
     */
    public static void convertListenersToJson(List<FlowableListener> listeners, String propertyName, ObjectNode propertiesNode, ObjectMapper objectMapper) {
        if (listeners == null) {
            return;
        }

        ObjectNode listenersNode = objectMapper.createObjectNode();
        ArrayNode itemsNode = objectMapper.createArrayNode();

        for (FlowableListener listener : listeners) {
            ObjectNode propertyItemNode = objectMapper.createObjectNode();
            if (StringUtils.isNotEmpty(listener.getEvent())) {
                propertyItemNode.put("event", listener.getEvent());
            }

            // Missing states are written as "any", so a listener with null states shows "any" for
            // both. Reading it back restores null, which keeps the round trip stable.
            if (StringUtils.isNotEmpty(listener.getSourceState())) {
                propertyItemNode.put("sourceState", listener.getSourceState());
            } else {
                propertyItemNode.put("sourceState", "any");
            }

            if (StringUtils.isNotEmpty(listener.getTargetState())) {
                propertyItemNode.put("targetState", listener.getTargetState());
            } else {
                propertyItemNode.put("targetState", "any");
            }

            // An unrecognized or unset implementation type writes no implementation key, so the
            // listener comes back with no implementation when read again.
            if ("class".equals(listener.getImplementationType())) {
                propertyItemNode.put("class", listener.getImplementation());
            } else if ("expression".equals(listener.getImplementationType())) {
                propertyItemNode.put("expression", listener.getImplementation());
            } else if ("delegateExpression".equals(listener.getImplementationType())) {
                propertyItemNode.put("delegateexpression", listener.getImplementation());
            }

            if (StringUtils.isNotEmpty(listener.getOnTransaction())) {
                propertyItemNode.put("ontransaction", listener.getOnTransaction());
            }

            // Fields are written as a plain array under "fields", which the reader accepts as an
            // ArrayNode. Only the "stringvalue" key is used, never the alternative "string" key.
            if (CollectionUtils.isNotEmpty(listener.getFieldExtensions())) {
                ArrayNode fieldsArray = objectMapper.createArrayNode();
                for (FieldExtension fieldExtension : listener.getFieldExtensions()) {
                    ObjectNode fieldNode = objectMapper.createObjectNode();
                    fieldNode.put("name", fieldExtension.getFieldName());
                    if (StringUtils.isNotEmpty(fieldExtension.getStringValue())) {
                        fieldNode.put("stringvalue", fieldExtension.getStringValue());
                    }
                    if (StringUtils.isNotEmpty(fieldExtension.getExpression())) {
                        fieldNode.put("expression", fieldExtension.getExpression());
                    }
                    fieldsArray.add(fieldNode);
                }
                propertyItemNode.set("fields", fieldsArray);
            }

            itemsNode.add(propertyItemNode);
        }
        // The listener items are wrapped in an object, matching the reader's expectation of an
        // "items" child.
        listenersNode.set("items", itemsNode);
        propertiesNode.set(propertyName, listenersNode);
    }

    /**
     * Reverse of convertJsonToAllowedHistoricVariables: one item with a "variable" key per
     * extension element, set under propertyName. Nothing is written for a null or empty list.
     */
    public static void convertAllowedHistoricVariablesToJson(String propertyName, List<ExtensionElement> extensionElements, ObjectNode propertiesNode, ObjectMapper objectMapper) {
        if (CollectionUtils.isEmpty(extensionElements)) {
            return;
        }
        ObjectNode objectsNode = objectMapper.createObjectNode();
        ArrayNode itemsArrayNode = objectMapper.createArrayNode();
        for (ExtensionElement extensionElement : extensionElements) {
            ObjectNode itemNode = objectMapper.createObjectNode();
            itemNode.put("variable", extensionElement.getElementText());
            itemsArrayNode.add(itemNode);
        }
        objectsNode.set("items", itemsArrayNode);
        propertiesNode.set(propertyName, objectsNode);
    }

    /**
     * Only one filter kind can be shown. If both allowed and blocked indexing variables exist, or
     * neither does, the properties are left untouched. Example: two allowed entries and no blocked
     * ones write type "allowed" with two filters.
     */
    public static void convertIndexingFilterItemsToJson(Map<String, List<ExtensionElement>> extensionElementsMap, ObjectNode propertiesNode) {
        List<ExtensionElement> include = extensionElementsMap.get("allowed-indexing-variable");
        List<ExtensionElement> exclude = extensionElementsMap.get("blocked-indexing-variable");

        // The operator precedence groups this as (both empty) OR (both non-empty), which is
        // exactly the return condition described above.
        if (CollectionUtils.isEmpty(include) && CollectionUtils.isEmpty(exclude) ||
                CollectionUtils.isNotEmpty(include) && CollectionUtils.isNotEmpty(exclude)) {
            return;
        }

        if (CollectionUtils.isNotEmpty(include)) {
            convertIndexingFilterItemsToJson(include, propertiesNode, "allowed");
        } else if (CollectionUtils.isNotEmpty(exclude)) {
            convertIndexingFilterItemsToJson(exclude, propertiesNode, "blocked");
        }

    }

    /**
     * Writes the filter type and the non-empty element texts as items with a "filter" key, the
     * keys convertJsonToIndexingFilterItems reads.
     */
    protected static void convertIndexingFilterItemsToJson(List<ExtensionElement> extensionElements, ObjectNode propertiesNode, String filterType) {
        // putObject replaces any existing "indexingfilters" value with a fresh object, so filters
        // never accumulate across calls.
        ObjectNode processIndexingFilterNode = propertiesNode.putObject("indexingfilters");
        ArrayNode itemsNode = processIndexingFilterNode.putArray("items");
        propertiesNode.put("indexingfiltertype", filterType);
        for (ExtensionElement extensionElement : extensionElements) {
            // Blank filters are skipped, but the type and the "items" array are still written, so
            // a list of only blank texts yields an empty filter list.
            if (StringUtils.isNotEmpty(extensionElement.getElementText())) {
                itemsNode.addObject().put("filter", extensionElement.getElementText());
            }
        }
    }

    /**
     * Returns the direct "formkey" property when non-empty. Otherwise it looks up the "form_entry"
     * reference id in formMap; for example, id "f1" mapped to "leaveForm" returns "leaveForm". It
     * returns null when neither source gives a value or formMap is null.
     */
    public static String getPropertyFormKey(JsonNode elementNode, Map<String, String> formMap) {
        String formKey = CommonJsonUtil.getPropertyValueAsString("formkey", elementNode);
        if (StringUtils.isNotEmpty(formKey)) {
            return formKey;
        }
        // The id must be present and be a key in formMap; the map's value is returned even if that
        // value is itself null.
        JsonNode formReferenceNode = CommonJsonUtil.getProperty("form_entry", elementNode);
        if (formReferenceNode != null && formReferenceNode.get("id") != null &&
                formMap != null && formMap.containsKey(formReferenceNode.get("id").asText())) {
            return formMap.get(formReferenceNode.get("id").asText());
        }
        return null;
    }

    /**
     * Looks up the extension elements registered under name and returns the text of one found by
     * findAny, or null when no element has that name.
     */
    public static String getExtensionElementText(String name, BaseElement baseElement) {
        return baseElement.getExtensionElements().getOrDefault(name, Collections.emptyList())
                .stream()
                .map(ExtensionElement::getElementText)
                .findAny()
                .orElse(null);
    }

    /**
     * Resolves a stencil from the palette by trying the element's "stencilid", then its
     * "stencilsuperid", then fallbackStencilId, stopping at the first that getStencil finds.
     * Without a context there is no palette, so the result is null.
     */
    public static Stencil determineStencil(String fallbackStencilId, BaseElement baseElement, JsonConversionContext context) {
        Stencil stencil;
        if (context != null) {
            PaletteModel paletteModel = context.getPaletteModel();
            String stencilId = getExtensionElementText("stencilid", baseElement);
            stencil = CommonJsonUtil.getStencil(stencilId, paletteModel);
            // The super stencil is consulted only when the specific stencil id is absent or
            // unknown in the palette, so a custom stencil takes priority over its parent.
            if (stencil == null) {
                String superStencilId = getExtensionElementText("stencilsuperid", baseElement);
                stencil = CommonJsonUtil.getStencil(superStencilId, paletteModel);
            }
            if (stencil == null) {
                stencil = CommonJsonUtil.getStencil(fallbackStencilId, paletteModel);
            }

        } else {
            stencil = null;
        }
        return stencil;
    }

    /**
     * Service tasks go through getCustomStencilId, which reads the same "stencilid" extension, so
     * both branches currently return the same text.
     */
    public static String getStencilId(BaseElement baseElement) {
        if (baseElement instanceof ServiceTask) {
            return getCustomStencilId((ServiceTask) baseElement);
        }
        return getExtensionElementText("stencilid", baseElement);
    }

    /**
     * Reads the parent stencil id that determineStencil uses as its second choice.
     */
    public static String getSuperStencilId(BaseElement baseElement) {
        return getExtensionElementText("stencilsuperid", baseElement);
    }

    /**
     * Returns the "stencilid" extension text of the service task, or null when it has none.
     */
    public static String getCustomStencilId(ServiceTask serviceTask) {
        return getExtensionElementText("stencilid", serviceTask);
    }

    /**
     * Copies a JSON item key into a same-named child element only when the value passes
     * isNotEmpty, using the value's text form. Numbers and booleans such as isStickMessage are
     * stored as their text.
     */
    protected static void addPropertyChildExtensionElement(String name, JsonNode itemNode, ExtensionElement extensionElement) {
        JsonNode propertyNode = itemNode.get(name);
        if (CommonJsonUtil.isNotEmpty(propertyNode)) {
            extensionElement.addChildElement(CmmnJsonConverterUtil.createFlowableExtensionElement(name, propertyNode.asText()));
        }
    }

    /**
     * Reverse of addPropertyChildExtensionElement: only the first child with that name is read.
     * Its text is put under the same key only when non-empty, so duplicate children after the
     * first are ignored.
     */
    protected static void addPropertyFromExtensionElement(ExtensionElement extensionElement, String name, ObjectNode itemNode) {
        List<ExtensionElement> childElements = extensionElement.getChildElements().get(name);
        if (childElements != null && childElements.size() > 0) {
            ExtensionElement childElement = childElements.get(0);
            if (StringUtils.isNotEmpty(childElement.getElementText())) {
                itemNode.put(name, childElement.getElementText());
            }
        }
    }
}
