/*
 * Converts element properties between the editor's JSON property nodes and Flowable BPMN model
 * objects, in both directions. The convertJsonTo… and convert… readers take a JSON element node,
 * look up a named property, and add form properties, event definitions, extension elements,
 * exception mappings, field extensions or IO parameters to the model element passed in. The add…
 * writers go the other way: they read the model and write the same property keys into a properties
 * ObjectNode, building child nodes through the supplied ObjectMapper, so a write followed by a
 * read restores most values. Stencil helpers resolve a palette stencil from ids stored as
 * extension elements.
 */
package com.jalvibex.editor.language.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.constants.NamespaceConstants;
import com.jalvibex.editor.constants.StencilConstants;
import com.jalvibex.editor.language.json.converter.BpmnJsonConverterUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.Activity;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.CompensateEventDefinition;
import org.flowable.bpmn.model.ErrorEventDefinition;
import org.flowable.bpmn.model.Event;
import org.flowable.bpmn.model.EventDefinition;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FieldExtension;
import org.flowable.bpmn.model.FormProperty;
import org.flowable.bpmn.model.FormValue;
import org.flowable.bpmn.model.IOParameter;
import org.flowable.bpmn.model.MapExceptionEntry;
import org.flowable.bpmn.model.MessageEventDefinition;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.SignalEventDefinition;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.TerminateEventDefinition;
import org.flowable.bpmn.model.TimerEventDefinition;
import org.flowable.bpmn.model.UserTask;
import org.flowable.bpmn.model.VariableListenerEventDefinition;

/**
 * Every method is static and works only on the nodes and model objects passed in, so no instance
 * is needed and calls need no fixed order; the one shared value is the type set below.
 */
public class BpmnConverterUtil implements StencilConstants, NamespaceConstants {

    /**
     * Form property types written as-is by addFormProperties; any type not in this set, including
     * null, is written as type custom with the real type under customType. The lookup is
     * case-sensitive, so a type of Enum is written as custom.
     */
    protected static Set<String> FORM_PROPERTY_DEFAULT_TYPES = new HashSet<>(Arrays.asList("string", "long", "boolean", "date", "enum"));

    /**
     * Reads the formproperties items array and appends one FormProperty per usable item to a
     * StartEvent or UserTask. It does nothing when the property or its items array is missing.
     */
    public static void convertJsonToFormProperties(JsonNode objectNode, BaseElement element) {
        JsonNode formPropertiesNode = CommonJsonUtil.getProperty("formproperties", objectNode);
        if (formPropertiesNode != null) {

            // The node is replaced by whatever validateIfNodeIsTextual returns before items is
            // read, so every later lookup runs on that result and not on the raw property.
            formPropertiesNode = CommonJsonUtil.validateIfNodeIsTextual(formPropertiesNode);
            JsonNode propertiesArray = formPropertiesNode.get("items");
            if (propertiesArray != null) {

                for (JsonNode formNode : propertiesArray) {
                    JsonNode formIdNode = formNode.get("id");
                    // Items whose id is missing or has empty text are skipped entirely, so no
                    // FormProperty is built for them.
                    if (formIdNode != null && StringUtils.isNotEmpty(formIdNode.asText())) {
                        FormProperty formProperty = new FormProperty();
                        formProperty.setId(formIdNode.asText());
                        formProperty.setName(CommonJsonUtil.getValueAsString("name", formNode));
                        formProperty.setType(CommonJsonUtil.getValueAsString("type", formNode));
                        formProperty.setExpression(CommonJsonUtil.getValueAsString("expression", formNode));
                        formProperty.setVariable(CommonJsonUtil.getValueAsString("variable", formNode));
                        formProperty.setDefaultExpression(CommonJsonUtil.getValueAsString("default", formNode));
                        // The type is matched case-insensitively here: date, DATE and Date all
                        // read datePattern, and any of enum/ENUM reads enumValues. Types outside
                        // date, enum and custom keep only the common fields.
                        if ("date".equalsIgnoreCase(formProperty.getType())) {
                            formProperty.setDatePattern(CommonJsonUtil.getValueAsString("datePattern", formNode));

                        } else if ("enum".equalsIgnoreCase(formProperty.getType())) {
                            // Add fixed values
                            convertFormPropertyValues(formProperty, formNode.get("enumValues"));

                        } else if ("custom".equalsIgnoreCase(formProperty.getType())) {
                            // For custom, the stored type is replaced by the customType value, so
                            // type custom with customType money ends as type money;
                            // addFormProperties turns that back into custom plus customType when
                            // writing.
                            formProperty.setType(CommonJsonUtil.getValueAsString("customType", formNode));
                            convertFormPropertyValues(formProperty, formNode.get("customTypeValues"));

                        }
                        // The three flags come from getValueAsBoolean; note that the JSON key is
                        // writable while the model setter is setWriteable, and addFormProperties
                        // writes the same writable key back.
                        formProperty.setRequired(
                                CommonJsonUtil.getValueAsBoolean("required", formNode));
                        formProperty.setReadable(
                                CommonJsonUtil.getValueAsBoolean("readable", formNode));
                        formProperty.setWriteable(
                                CommonJsonUtil.getValueAsBoolean("writable", formNode));

                        // Only StartEvent and UserTask receive the property; for any other element
                        // type the property is built and then dropped.
                        if (element instanceof StartEvent) {
                            ((StartEvent) element).getFormProperties().add(formProperty);
                        } else if (element instanceof UserTask) {
                            ((UserTask) element).getFormProperties().add(formProperty);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the FormValue list for enum or custom types from an array of objects with id and
     * name.
     */
    protected static void convertFormPropertyValues(FormProperty formProperty, JsonNode valuesNode) {
        if (valuesNode != null) {
            List<FormValue> formValueList = new ArrayList<>();
            for (JsonNode valueNode : valuesNode) {
                // An entry needs both id and name present and not JSON null; an entry missing
                // either is left out, while the others in the array are still kept.
                if (valueNode.get("id") != null && !valueNode.get("id").isNull()
                        && valueNode.get("name") != null && !valueNode.get("name").isNull()) {
                    FormValue formValue = new FormValue();
                    formValue.setId(valueNode.get("id").asText());
                    formValue.setName(valueNode.get("name").asText());
                    formValueList.add(formValue);
                }
            }
            // The list replaces any existing form values even if it is empty; when valuesNode is
            // null the method returns without touching the property.
            formProperty.setFormValues(formValueList);
        }
    }

    /**
     * Turns each exposetoobjectitems entry into an exposeToObject extension element with child
     * elements, the mirror of addExposeToObjectItems.
     */
    public static void convertJsonToExposeToObjectElements(JsonNode objectNode, BaseElement element) {
        JsonNode objectsNode = CommonJsonUtil.getProperty("exposetoobjectitems", objectNode);
        if (objectsNode != null) {

            objectsNode = CommonJsonUtil.validateIfNodeIsTextual(objectsNode);
            JsonNode itemsArray = objectsNode.get("items");
            // A missing or empty items array leaves the element unchanged.
            if (itemsArray != null && itemsArray.size() > 0) {

                for (JsonNode itemNode : itemsArray) {
                    JsonNode scopeIdNode = itemNode.get("scopeId");
                    JsonNode scopeTypeNode = itemNode.get("scopeType");

                    // Both scopeId and scopeType must pass CommonJsonUtil.isNotEmpty; an item
                    // lacking either produces no extension element at all, even if its other
                    // fields are filled.
                    if (CommonJsonUtil.isNotEmpty(scopeIdNode) && CommonJsonUtil.isNotEmpty(scopeTypeNode)) {

                        ExtensionElement extensionElement = BpmnJsonConverterUtil.createFlowableExtensionElement("exposeToObject");
                        extensionElement.addChildElement(BpmnJsonConverterUtil.createFlowableExtensionElement("scopeId", scopeIdNode.asText()));
                        extensionElement.addChildElement(BpmnJsonConverterUtil.createFlowableExtensionElement("scopeType", scopeTypeNode.asText()));
                        // The remaining fields are optional: each becomes a child element only
                        // when present and non-empty on the item.
                        addPropertyChildExtensionElement("participantUsers", itemNode, extensionElement);
                        addPropertyChildExtensionElement("participantGroups", itemNode, extensionElement);
                        addPropertyChildExtensionElement("actionName", itemNode, extensionElement);
                        addPropertyChildExtensionElement("actionDescription", itemNode, extensionElement);
                        // Each qualifying item adds its own extension element, so two items give
                        // two exposeToObject entries on the element, in array order.
                        element.addExtensionElement(extensionElement);
                    }
                }

            }
        }
    }

    /**
     * Same pattern as convertJsonToExposeToObjectElements, producing exposeAsMessage extension
     * elements; the mirror writer is addExposeAsMessageItems.
     */
    public static void convertJsonToExposeAsMessageElements(JsonNode objectNode, BaseElement element) {
        JsonNode messagesNode = CommonJsonUtil.getProperty("exposeasmessageitems", objectNode);
        if (messagesNode != null) {

            messagesNode = CommonJsonUtil.validateIfNodeIsTextual(messagesNode);
            JsonNode itemsArray = messagesNode.get("items");
            if (itemsArray != null && itemsArray.size() > 0) {

                for (JsonNode itemNode : itemsArray) {
                    JsonNode conversationIdNode = itemNode.get("conversationId");
                    JsonNode sendingUserIdNode = itemNode.get("sendingUserId");

                    // conversationId and sendingUserId are required; items missing either are
                    // skipped.
                    if (CommonJsonUtil.isNotEmpty(conversationIdNode) && CommonJsonUtil.isNotEmpty(sendingUserIdNode)) {
                        ExtensionElement extensionElement = BpmnJsonConverterUtil.createFlowableExtensionElement("exposeAsMessage");
                        extensionElement.addChildElement(BpmnJsonConverterUtil.createFlowableExtensionElement("conversationId", conversationIdNode.asText()));
                        extensionElement.addChildElement(BpmnJsonConverterUtil.createFlowableExtensionElement("sendingUserId", sendingUserIdNode.asText()));
                        // Optional children, each added only when non-empty; isStickMessage is
                        // stored as text like the others.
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
    }

    /**
     * Adds one flowable extension element per mapping item, named blocked-input-item or
     * allowed-input-item depending on the type property read from the same element node.
     */
    public static void convertJsonToInputMappings(String propertyMappingName, String propertyTypeName, JsonNode objectNode, BaseElement element) {
        JsonNode inputMappingsNode = CommonJsonUtil.getProperty(propertyMappingName, objectNode);
        if (inputMappingsNode != null) {

            inputMappingsNode = CommonJsonUtil.validateIfNodeIsTextual(inputMappingsNode);
            JsonNode itemsArray = inputMappingsNode.get("items");
            if (itemsArray != null && itemsArray.size() > 0) {
                String mappingType = CommonJsonUtil.getPropertyValueAsString(propertyTypeName, objectNode);
                String extensionElementName = null;
                // Only the value blocked, in any case, selects the blocked name; every other
                // value, including a missing one, selects allowed-input-item.
                if ("blocked".equalsIgnoreCase(mappingType)) {
                    extensionElementName = "blocked-input-item";
                } else {
                    extensionElementName = "allowed-input-item";
                }

                // Items whose mapping is empty are skipped; each other item becomes a separate
                // extension element carrying the mapping text.
                for (JsonNode itemNode : itemsArray) {
                    JsonNode mappingItemNode = itemNode.get("mapping");
                    if (CommonJsonUtil.isNotEmpty(mappingItemNode)) {
                        element.addExtensionElement(BpmnJsonConverterUtil.createFlowableExtensionElement(extensionElementName, mappingItemNode.asText()));
                    }
                }
            }
        }
    }

    /**
     * Output mappings for task forms, using the allowed-output-item and blocked-output-item
     * element names.
     */
    public static void convertJsonToFormOutputMappings(String propertyMappingName, String propertyTypeName, JsonNode objectNode, BaseElement element) {
        convertJsonToOutputMappings(propertyMappingName, propertyTypeName, objectNode, element, "allowed-output-item", "blocked-output-item");
    }

    /**
     * Output mappings for start forms, using the start-form- prefixed element names.
     */
    public static void convertJsonToStartFormOutputMappings(String propertyMappingName, String propertyTypeName, JsonNode objectNode, BaseElement element) {
        convertJsonToOutputMappings(propertyMappingName, propertyTypeName, objectNode, element, "start-form-allowed-output-item", "start-form-blocked-output-item");
    }

    /**
     * Shared body for both output-mapping readers; it differs from convertJsonToInputMappings only
     * in taking the two element names as parameters.
     */
    protected static void convertJsonToOutputMappings(String propertyMappingName, String propertyTypeName, JsonNode objectNode, BaseElement element,
            String allowedXmlElementName, String blockedXmlElementName) {
        JsonNode inputMappingsNode = CommonJsonUtil.getProperty(propertyMappingName, objectNode);
        if (inputMappingsNode != null) {

            inputMappingsNode = CommonJsonUtil.validateIfNodeIsTextual(inputMappingsNode);
            JsonNode itemsArray = inputMappingsNode.get("items");
            if (itemsArray != null && itemsArray.size() > 0) {
                String mappingType = CommonJsonUtil.getPropertyValueAsString(propertyTypeName, objectNode);
                String extensionElementName = null;
                // Example: type property Blocked with blockedXmlElementName
                // start-form-blocked-output-item gives that name for every item; any other type
                // value gives the allowed name.
                if ("blocked".equalsIgnoreCase(mappingType)) {
                    extensionElementName = blockedXmlElementName;
                } else {
                    extensionElementName = allowedXmlElementName;
                }

                for (JsonNode itemNode : itemsArray) {
                    JsonNode mappingItemNode = itemNode.get("mapping");
                    if (CommonJsonUtil.isNotEmpty(mappingItemNode)) {
                        element.addExtensionElement(BpmnJsonConverterUtil.createFlowableExtensionElement(extensionElementName, mappingItemNode.asText()));
                    }
                }
            }
        }
    }

    /**
     * Always appends a CompensateEventDefinition; activityRef is set only when activityref is
     * non-empty, otherwise the definition stays without a reference.
     */
    public static void convertJsonToCompensationDefinition(JsonNode objectNode, Event event) {
        CompensateEventDefinition eventDefinition = new CompensateEventDefinition();
        String activityRef = CommonJsonUtil.getPropertyValueAsString("activityref", objectNode);
        if (StringUtils.isNotEmpty(activityRef)) {
            eventDefinition.setActivityRef(activityRef);
        }

        event.getEventDefinitions().add(eventDefinition);
    }

    /**
     * Builds a TimerEventDefinition in which only one of date, cycle or duration is set, plus an
     * optional end date, and appends it to the event.
     */
    public static void convertJsonToTimerDefinition(JsonNode objectNode, Event event) {
        String timeDate = CommonJsonUtil.getPropertyValueAsString("timedate", objectNode);
        String timeCycle = CommonJsonUtil.getPropertyValueAsString("timecycle", objectNode);
        String timeDuration = CommonJsonUtil.getPropertyValueAsString("timeduration", objectNode);
        String endDate = CommonJsonUtil.getPropertyValueAsString("timerenddatedefinition", objectNode);

        TimerEventDefinition eventDefinition = new TimerEventDefinition();
        // Precedence is date, then cycle, then duration: if timedate is non-empty the other two
        // are ignored even when filled.
        if (StringUtils.isNotEmpty(timeDate)) {
            eventDefinition.setTimeDate(timeDate);
        } else if (StringUtils.isNotEmpty(timeCycle)) {
            // A trailing t or T is cut off before storing, for example PT1Ht becomes PT1H; the
            // same rule applies to the duration below.
            if (timeCycle.toLowerCase().endsWith("t")) {
                timeCycle = timeCycle.substring(0, timeCycle.length() - 1);
            }
            eventDefinition.setTimeCycle(timeCycle);
        } else if (StringUtils.isNotEmpty(timeDuration)) {
            if (timeDuration.toLowerCase().endsWith("t")) {
                timeDuration = timeDuration.substring(0, timeDuration.length() - 1);
            }
            eventDefinition.setTimeDuration(timeDuration);
        }

        // The end date is independent of which of the three values was chosen and is set whenever
        // it is non-empty.
        if (StringUtils.isNotEmpty(endDate)) {
            eventDefinition.setEndDate(endDate);
        }

        event.getEventDefinitions().add(eventDefinition);
    }

    /**
     * Reads a signal definition, preferring signalexpression over signalname.
     */
    public static void convertJsonToSignalDefinition(JsonNode objectNode, Event event) {
        SignalEventDefinition eventDefinition = new SignalEventDefinition();

        // The definition is added before its fields are set; it is the same object, so the later
        // setters still affect the event's entry.
        event.getEventDefinitions().add(eventDefinition);
        String signalExpression = CommonJsonUtil.getPropertyValueAsString("signalexpression", objectNode);
        // When an expression is present the signal ref is not read; otherwise signalname is stored
        // even if it is empty or null.
        if (StringUtils.isNotEmpty(signalExpression)) {
            eventDefinition.setSignalExpression(signalExpression);
        } else {
            String signalRef = CommonJsonUtil.getPropertyValueAsString("signalname", objectNode);
            eventDefinition.setSignalRef(signalRef);
        }
    }

    /**
     * Same shape as convertJsonToSignalDefinition for messages: messageexpression wins, otherwise
     * messagename is stored as the message ref.
     */
    public static void convertJsonToMessageDefinition(JsonNode objectNode, Event event) {
        MessageEventDefinition eventDefinition = new MessageEventDefinition();

        event.getEventDefinitions().add(eventDefinition);
        String messageExpression = CommonJsonUtil.getPropertyValueAsString("messageexpression", objectNode);
        if (StringUtils.isNotEmpty(messageExpression)) {
            eventDefinition.setMessageExpression(messageExpression);
        } else {
            String messageRef = CommonJsonUtil.getPropertyValueAsString("messagename", objectNode);
            eventDefinition.setMessageRef(messageRef);
        }
    }

    /**
     * Builds an ErrorEventDefinition from errorcode, optional error variable settings and optional
     * in/out parameters, and appends it to the event.
     */
    public static void convertJsonToErrorDefinition(JsonNode objectNode, Event event) {
        String errorRef = CommonJsonUtil.getPropertyValueAsString("errorcode", objectNode);

        ErrorEventDefinition eventDefinition = new ErrorEventDefinition();
        eventDefinition.setErrorCode(errorRef);
        String errorVariableName = CommonJsonUtil.getPropertyValueAsString("errorvariablename", objectNode);
        // The transient and local-scope flags are read only when an error variable name is given,
        // and are set only when true, so false leaves the model defaults.
        if (StringUtils.isNotEmpty(errorVariableName)) {
            boolean errorVariableTransient = CommonJsonUtil.getPropertyValueAsBoolean("errorvariabletransient", objectNode);
            boolean errorVariableLocalScope = CommonJsonUtil.getPropertyValueAsBoolean("errorvariablelocalscope", objectNode);
            eventDefinition.setErrorVariableName(errorVariableName);

            if (errorVariableTransient) {
                eventDefinition.setErrorVariableTransient(true);
            }

            if (errorVariableLocalScope) {
                eventDefinition.setErrorVariableLocalScope(true);
            }
        }

        // Parameters replace the event's lists only when at least one usable entry exists; an
        // empty result leaves existing in/out parameters as they were.
        List<IOParameter> inParameters = convertToIOParameters("errorinparameters", objectNode);
        if (!inParameters.isEmpty()) {
            event.setInParameters(inParameters);
        }
        List<IOParameter> outParameters = convertToIOParameters("erroroutparameters", objectNode);
        if (!outParameters.isEmpty()) {
            event.setOutParameters(outParameters);
        }
        // The definition is appended last, after the parameters have been applied to the event.
        event.getEventDefinitions().add(eventDefinition);
    }

    /**
     * Copies variablename and variablechangetype onto a new VariableListenerEventDefinition
     * without checks, so missing values are stored as returned by getPropertyValueAsString.
     */
    public static void convertJsonToVariableListenerDefinition(JsonNode objectNode, Event event) {
        VariableListenerEventDefinition variableListenerEventDefinition = new VariableListenerEventDefinition();
        variableListenerEventDefinition.setVariableName(CommonJsonUtil.getPropertyValueAsString("variablename", objectNode));
        variableListenerEventDefinition.setVariableChangeType(CommonJsonUtil.getPropertyValueAsString("variablechangetype", objectNode));

        event.getEventDefinitions().add(variableListenerEventDefinition);
    }

    /**
     * Writes the event's error in/out parameters and, when the event has exactly one definition,
     * that definition's fields under the keys the readers above use.
     */
    public static void addEventProperties(Event event, ObjectNode propertiesNode, ObjectMapper objectMapper) {

        List<EventDefinition> eventDefinitions = event.getEventDefinitions();
        // These two keys are written for every event, even those without error definitions; an
        // empty parameter list gives an items array with no entries.
        addJsonParametersUsingSingleSourceTarget("errorinparameters", event.getInParameters(), propertiesNode);
        addJsonParametersUsingSingleSourceTarget("erroroutparameters", event.getOutParameters(), propertiesNode);
        // With zero or several definitions nothing beyond the parameters is written.
        if (eventDefinitions.size() == 1) {
            EventDefinition eventDefinition = eventDefinitions.get(0);
            if (eventDefinition instanceof ErrorEventDefinition) {
                ErrorEventDefinition errorDefinition = (ErrorEventDefinition) eventDefinition;
                if (StringUtils.isNotEmpty(errorDefinition.getErrorCode())) {
                    propertiesNode.put("errorcode", errorDefinition.getErrorCode());
                }

                if (StringUtils.isNotEmpty(errorDefinition.getErrorVariableName())) {
                    propertiesNode.put("errorvariablename", errorDefinition.getErrorVariableName());
                    // Both flags are written as plain booleans once a variable name exists;
                    // Boolean.TRUE.equals turns a null flag into false.
                    propertiesNode.put("errorvariabletransient", Boolean.TRUE.equals(errorDefinition.getErrorVariableTransient()));
                    propertiesNode.put("errorvariablelocalscope", Boolean.TRUE.equals(errorDefinition.getErrorVariableLocalScope()));
                }

            } else if (eventDefinition instanceof SignalEventDefinition) {

                SignalEventDefinition signalDefinition = (SignalEventDefinition) eventDefinition;
                if (StringUtils.isNotEmpty(signalDefinition.getSignalRef())) {
                    propertiesNode.put("signalname", signalDefinition.getSignalRef());
                }
                if (StringUtils.isNotEmpty(signalDefinition.getSignalExpression())) {
                    propertiesNode.put("signalexpression", signalDefinition.getSignalExpression());
                }
            } else if (eventDefinition instanceof MessageEventDefinition) {

                MessageEventDefinition messageDefinition = (MessageEventDefinition) eventDefinition;
                if (StringUtils.isNotEmpty(messageDefinition.getMessageRef())) {
                    propertiesNode.put("messagename", messageDefinition.getMessageRef());
                }
                if (StringUtils.isNotEmpty(messageDefinition.getMessageExpression())) {
                    propertiesNode.put("messageexpression", messageDefinition.getMessageExpression());
                }

            } else if (eventDefinition instanceof TimerEventDefinition) {

                // Timer values are written twice, once at the top level and once inside a nested
                // object under the key timerproperites; the nested object is attached even if all
                // four values are empty.
                ObjectNode timerPropertiesNode = objectMapper.createObjectNode();
                propertiesNode.set("timerproperites", timerPropertiesNode);
                TimerEventDefinition timerDefinition = (TimerEventDefinition) eventDefinition;
                if (StringUtils.isNotEmpty(timerDefinition.getTimeDuration())) {
                    propertiesNode.put("timeduration", timerDefinition.getTimeDuration());
                    timerPropertiesNode.put("timeduration", timerDefinition.getTimeDuration());
                }
                if (StringUtils.isNotEmpty(timerDefinition.getTimeCycle())) {
                    propertiesNode.put("timecycle", timerDefinition.getTimeCycle());
                    timerPropertiesNode.put("timecycle", timerDefinition.getTimeCycle());

                }
                if (StringUtils.isNotEmpty(timerDefinition.getTimeDate())) {
                    propertiesNode.put("timedate", timerDefinition.getTimeDate());
                    timerPropertiesNode.put("timedate", timerDefinition.getTimeDate());
                }
                if (StringUtils.isNotEmpty(timerDefinition.getEndDate())) {
                    propertiesNode.put("timerenddatedefinition", timerDefinition.getEndDate());
                    timerPropertiesNode.put("timerenddatedefinition", timerDefinition.getEndDate());

                }
            } else if (eventDefinition instanceof TerminateEventDefinition) {

                TerminateEventDefinition terminateEventDefinition = (TerminateEventDefinition) eventDefinition;
                // Both terminate flags are always written, whatever their values.
                propertiesNode.put("terminateall", terminateEventDefinition.isTerminateAll());
                propertiesNode.put("terminateMultiInstance", terminateEventDefinition.isTerminateMultiInstance());

            } else if (eventDefinition instanceof VariableListenerEventDefinition) {
                VariableListenerEventDefinition variableListenerEventDefinition = (VariableListenerEventDefinition) eventDefinition;

                // variablename is written even when empty, while variablechangetype is written
                // only when non-empty.
                propertiesNode.put("variablename", variableListenerEventDefinition.getVariableName());
                if (StringUtils.isNotEmpty(variableListenerEventDefinition.getVariableChangeType())) {
                    propertiesNode.put("variablechangetype", variableListenerEventDefinition.getVariableChangeType());
                }

            } else if (eventDefinition instanceof CompensateEventDefinition) {

                CompensateEventDefinition compensateEventDefinition = (CompensateEventDefinition) eventDefinition;
                if (StringUtils.isNotEmpty(compensateEventDefinition.getActivityRef())) {
                    propertiesNode.put("activityref", compensateEventDefinition.getActivityRef());
                }

            }
        }

    }

    /**
     * Writes the activity's exception mappings as an items array under exceptionmappings; a null
     * or empty list writes nothing.
     */
    public static void addExceptionMappings(Activity activity, ObjectNode propertiesNode, ObjectMapper objectMapper) {
        if (activity.getMapExceptions() == null || activity.getMapExceptions().isEmpty()) {
            return;
        }

        ObjectNode objectsNode = objectMapper.createObjectNode();
        ArrayNode itemsArrayNode = objectMapper.createArrayNode();
        for (MapExceptionEntry exceptionEntry : activity.getMapExceptions()) {

            ObjectNode itemNode = objectMapper.createObjectNode();
            if (StringUtils.isNotEmpty(exceptionEntry.getErrorCode())) {
                itemNode.put("errorcode", exceptionEntry.getErrorCode());
            }

            if (StringUtils.isNotEmpty(exceptionEntry.getClassName())) {
                itemNode.put("exceptionclass", exceptionEntry.getClassName());
            }

            if (StringUtils.isNotEmpty(exceptionEntry.getRootCause())) {
                itemNode.put("rootcause", exceptionEntry.getRootCause());
            }

            // includechildexceptions is always written, while errorcode, exceptionclass and
            // rootcause appear only when non-empty.
            itemNode.put("includechildexceptions", exceptionEntry.isAndChildren());
            itemsArrayNode.add(itemNode);
        }
        objectsNode.set("items", itemsArrayNode);

        propertiesNode.set("exceptionmappings", objectsNode);
    }

    /**
     * Writes the form properties as an items array under formproperties; a null or empty list
     * writes nothing.
     */
    public static void addFormProperties(List<FormProperty> formProperties, ObjectNode propertiesNode, ObjectMapper objectMapper) {
        if (CollectionUtils.isEmpty(formProperties)) {
            return;
        }

        ObjectNode formPropertiesNode = objectMapper.createObjectNode();
        ArrayNode propertiesArrayNode = objectMapper.createArrayNode();

        for (FormProperty property : formProperties) {
            ObjectNode propertyItemNode = objectMapper.createObjectNode();
            propertyItemNode.put("id", property.getId());
            propertyItemNode.put("name", property.getName());

            String formPropertyType = property.getType();
            // Example: type long is written as long; type money is written as type custom with
            // customType money, which convertJsonToFormProperties turns back into money.
            if (FORM_PROPERTY_DEFAULT_TYPES.contains(formPropertyType)) {
                propertyItemNode.put("type", formPropertyType);

            } else {
                propertyItemNode.put("type", "custom");
                propertyItemNode.put("customType", formPropertyType);
            }
            // expression and variable are written as explicit JSON nulls when empty, while default
            // and datePattern are simply omitted.
            if (StringUtils.isNotEmpty(property.getExpression())) {
                propertyItemNode.put("expression", property.getExpression());
            } else {
                propertyItemNode.putNull("expression");
            }
            if (StringUtils.isNotEmpty(property.getVariable())) {
                propertyItemNode.put("variable", property.getVariable());
            } else {
                propertyItemNode.putNull("variable");
            }
            if (StringUtils.isNotEmpty(property.getDefaultExpression())) {
                propertyItemNode.put("default", property.getDefaultExpression());
            }

            if (StringUtils.isNotEmpty(property.getDatePattern())) {
                propertyItemNode.put("datePattern", property.getDatePattern());
            }

            // Values go under enumValues only when the type is exactly enum; for any other type,
            // including a custom one, they go under customTypeValues.
            if (CollectionUtils.isNotEmpty(property.getFormValues())) {
                ArrayNode valuesNode = objectMapper.createArrayNode();
                for (FormValue formValue : property.getFormValues()) {
                    ObjectNode valueNode = objectMapper.createObjectNode();
                    valueNode.put("name", formValue.getName());
                    valueNode.put("id", formValue.getId());
                    valuesNode.add(valueNode);
                }

                if ("enum".equals(formPropertyType)) {
                    propertyItemNode.set("enumValues", valuesNode);

                } else {
                    propertyItemNode.set("customTypeValues", valuesNode);
                }
            }
            // The three flags are always written; the key is writable to match the reader.
            propertyItemNode.put("required", property.isRequired());
            propertyItemNode.put("readable", property.isReadable());
            propertyItemNode.put("writable", property.isWriteable());

            propertiesArrayNode.add(propertyItemNode);
        }

        formPropertiesNode.set("items", propertiesArrayNode);

        propertiesNode.set("formproperties", formPropertiesNode);
    }

    /**
     * Writes one item per exposeToObject extension element, copying each child's text under the
     * same key the reader uses; an empty or null list writes nothing.
     */
    public static void addExposeToObjectItems(List<ExtensionElement> extensionElements, ObjectNode propertiesNode, ObjectMapper objectMapper) {
        if (CollectionUtils.isEmpty(extensionElements)) {
            return;
        }

        ObjectNode objectsNode = objectMapper.createObjectNode();
        ArrayNode itemsArrayNode = objectMapper.createArrayNode();

        for (ExtensionElement extensionElement : extensionElements) {
            ObjectNode itemNode = objectMapper.createObjectNode();
            addPropertyFromExtensionElement(extensionElement, "scopeId", itemNode);
            addPropertyFromExtensionElement(extensionElement, "scopeType", itemNode);
            addPropertyFromExtensionElement(extensionElement, "participantUsers", itemNode);
            addPropertyFromExtensionElement(extensionElement, "participantGroups", itemNode);
            addPropertyFromExtensionElement(extensionElement, "actionName", itemNode);
            addPropertyFromExtensionElement(extensionElement, "actionDescription", itemNode);

            itemsArrayNode.add(itemNode);
        }
        objectsNode.set("items", itemsArrayNode);
        propertiesNode.set("exposetoobjectitems", objectsNode);
    }

    /**
     * Mirror of convertJsonToExposeAsMessageElements: one item per extension element, each with
     * the children that have non-empty text.
     */
    public static void addExposeAsMessageItems(List<ExtensionElement> extensionElements, ObjectNode propertiesNode, ObjectMapper objectMapper) {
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
        propertiesNode.set("exposeasmessageitems", objectsNode);
    }

    /**
     * Writes mapping extension elements back as items under propertyMappingName and sets
     * propertyTypeName to blocked or allowed.
     */
    public static void addFormInOutMappingItems(String propertyMappingName, String propertyTypeName, List<ExtensionElement> extensionElements, ObjectNode propertiesNode,
            ObjectMapper objectMapper) {
        if (CollectionUtils.isEmpty(extensionElements)) {
            return;
        }

        // The mode is decided from the first element's name alone: a name containing blocked, such
        // as blocked-input-item or start-form-blocked-output-item, gives blocked for the whole
        // list.
        if (extensionElements.get(0).getName().contains("blocked")) {
            propertiesNode.put(propertyTypeName, "blocked");
        } else {
            propertiesNode.put(propertyTypeName, "allowed");
        }

        ObjectNode objectsNode = objectMapper.createObjectNode();
        ArrayNode itemsArrayNode = objectMapper.createArrayNode();
        for (ExtensionElement extensionElement : extensionElements) {

            ObjectNode itemNode = objectMapper.createObjectNode();
            // Each item holds only the element text under mapping, which is the field the readers
            // expect.
            itemNode.put("mapping", extensionElement.getElementText());
            itemsArrayNode.add(itemNode);
        }

        objectsNode.set("items", itemsArrayNode);
        propertiesNode.set(propertyMappingName, objectsNode);
    }

    /**
     * Reads exceptionmappings items into MapExceptionEntry objects on the activity; unlike the
     * form and mapping readers, the property is used as returned, without validateIfNodeIsTextual.
     */
    public static void convertExceptionMappings(JsonNode elementNode, Activity activity) {
        JsonNode exceptionMappingsNode = CommonJsonUtil.getProperty("exceptionmappings", elementNode);
        if (exceptionMappingsNode != null) {
            JsonNode itemsArrayNode = exceptionMappingsNode.get("items");
            if (itemsArrayNode != null) {
                for (JsonNode itemNode : itemsArrayNode) {

                    JsonNode errorCodeNode = itemNode.get("errorcode");
                    // An item needs a present, non-null, non-empty errorcode; items without one
                    // are skipped even if they name an exception class.
                    if (errorCodeNode != null && !errorCodeNode.isNull() && StringUtils.isNotEmpty(errorCodeNode.asText())) {
                        MapExceptionEntry exceptionEntry = new MapExceptionEntry();
                        exceptionEntry.setErrorCode(errorCodeNode.asText());

                        String exceptionClass = CommonJsonUtil.getValueAsString("exceptionclass", itemNode);
                        String rootCause = CommonJsonUtil.getValueAsString("rootcause", itemNode);
                        Boolean includeChildExceptions = CommonJsonUtil.getValueAsBoolean("includechildexceptions", itemNode);

                        if (StringUtils.isNotEmpty(exceptionClass)) {
                            exceptionEntry.setClassName(exceptionClass);
                        }
                        if (StringUtils.isNotEmpty(rootCause)) {
                            exceptionEntry.setRootCause(rootCause);
                        }

                        // A missing includechildexceptions leaves the entry's default in place
                        // instead of setting false.
                        if (includeChildExceptions != null) {
                            exceptionEntry.setAndChildren(includeChildExceptions);
                        }
                        activity.getMapExceptions().add(exceptionEntry);
                    }
                }
            }
        }
    }
    
    /**
     * Writes the extensions as the classfields array, skipping names in ignoreFieldNames; the
     * array is written even when it ends up empty, and ignoreFieldNames must be a usable set.
     */
    public static void addFieldExtensions(List<FieldExtension> extensions, ObjectNode propertiesNode, ObjectMapper objectMapper, Set<String> ignoreFieldNames) {
        ArrayNode itemsNode = objectMapper.createArrayNode();
        for (FieldExtension extension : extensions) {
            // Filtering is by exact field name via the set's contains.
            if (ignoreFieldNames.contains(extension.getFieldName())) {
                continue;
            }
            ObjectNode propertyItemNode = objectMapper.createObjectNode();
            propertyItemNode.put("fieldname", extension.getFieldName());

            // stringvalue and expression are each written only when non-empty, so an item can
            // carry both, one, or just its fieldname.
            if (StringUtils.isNotEmpty(extension.getStringValue())) {
                propertyItemNode.put("stringvalue", extension.getStringValue());
            }

            if (StringUtils.isNotEmpty(extension.getExpression())) {
                propertyItemNode.put("expression", extension.getExpression());
            }
            itemsNode.add(propertyItemNode);
        }

        propertiesNode.set("classfields", itemsNode);
    }

    /**
     * Convenience overload with no default value, so an empty property adds no field.
     */
    public static void addField(String name, String propertyName, JsonNode elementNode, ServiceTask task) {
        addField(name, propertyName, null, elementNode, task);
    }

    /**
     * Adds one FieldExtension named name to the task, taking its value from propertyName in the
     * element node or, failing that, from defaultValue.
     */
    public static void addField(String name, String propertyName, String defaultValue, JsonNode elementNode, ServiceTask task) {
        FieldExtension field = new FieldExtension();
        field.setFieldName(name);

        String value = CommonJsonUtil.getPropertyValueAsString(propertyName, elementNode);

        if (StringUtils.isNotEmpty(value)) {
            // A value is treated as an expression when it contains ${ or #{ together with };
            // example: ${amount} becomes an expression, while amount or a lone ${ becomes a plain
            // string value.
            if (value.contains("${") && value.contains("}")
                    || value.contains("#{") && value.contains("}")) {

                field.setExpression(value);
            } else {
                field.setStringValue(value);
            }
            task.getFieldExtensions().add(field);

        } else if (StringUtils.isNotEmpty(defaultValue)) {
            field.setStringValue(defaultValue);
            task.getFieldExtensions().add(field);
        }
    }

    /**
     * Returns the text of one of the extension elements registered under name, or null when there
     * are none.
     */
    public static String getExtensionElementText(String name, BaseElement baseElement) {
        return baseElement.getExtensionElements().getOrDefault(name, Collections.emptyList()).stream()
                .map(ExtensionElement::getElementText)
                .findAny()
                .orElse(null);
    }

    /**
     * Looks the stencil up in the context's palette, trying the stencilid extension text first,
     * then stencilsuperid, then fallbackStencilId; without a context the result is null.
     */
    public static Stencil determineStencil(String fallbackStencilId, BaseElement baseElement, JsonConversionContext context) {
        Stencil stencil;

        if (context != null) {
            PaletteModel paletteModel = context.getPaletteModel();
            String stencilId = getExtensionElementText("stencilid", baseElement);
            stencil = CommonJsonUtil.getStencil(stencilId, paletteModel);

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
     * Service tasks go through getCustomStencilId; every other element uses its stencilid
     * extension text.
     */
    public static String getStencilId(BaseElement baseElement) {
        if (baseElement instanceof ServiceTask) {
            return getCustomStencilId((ServiceTask) baseElement);
        }

        return getExtensionElementText("stencilid", baseElement);
    }

    public static String getSuperStencilId(BaseElement baseElement) {
        return getExtensionElementText("stencilsuperid", baseElement);
    }

    /**
     * A non-null extensionId takes priority over the stencilid extension element.
     */
    public static String getCustomStencilId(ServiceTask serviceTask) {
        if (serviceTask.getExtensionId() != null) {
            return serviceTask.getExtensionId();
        }
        return getExtensionElementText("stencilid", serviceTask);
    }

    /**
     * Builds a detached ExtensionAttribute with the given name and value; the caller attaches it
     * to an element.
     */
    public static ExtensionAttribute createExtensionAttribute(String name, String value) {
        ExtensionAttribute extensionAttribute = new ExtensionAttribute(name);
        extensionAttribute.setValue(value);
        return extensionAttribute;
    }

    /**
     * Adds a child element named like the JSON field, carrying its text, only when the field
     * passes CommonJsonUtil.isNotEmpty.
     */
    protected static void addPropertyChildExtensionElement(String name, JsonNode itemNode, ExtensionElement extensionElement) {
        JsonNode propertyNode = itemNode.get(name);
        if (CommonJsonUtil.isNotEmpty(propertyNode)) {
            extensionElement.addChildElement(BpmnJsonConverterUtil.createFlowableExtensionElement(name, propertyNode.asText()));
        }
    }

    /**
     * Copies the first child element with the given name into itemNode; missing children or empty
     * text leave the key out.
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

    /**
     * Writes the parameters as an items array under propertyName, folding plain and expression
     * sources into one source key and plain and expression targets into one target key.
     */
    public static void addJsonParametersUsingSingleSourceTarget(String propertyName, List<IOParameter> parameterList, ObjectNode propertiesNode) {
        // putObject creates or replaces the property, so an earlier value under the same key is
        // overwritten even when parameterList is empty.
        ObjectNode parametersNode = propertiesNode.putObject(propertyName);
        ArrayNode itemsNode = parametersNode.putArray("items");

        // Loop through all the parameters and create corresponding JSON objects
        for (IOParameter parameter : parameterList) {
            ObjectNode parameterItemNode = itemsNode.addObject();

            // A plain source wins over a source expression; when both are empty the key is written
            // as JSON null, and the target follows the same rule.
            if (StringUtils.isNotEmpty(parameter.getSource())) {
                parameterItemNode.put("source", parameter.getSource());
            } else if (StringUtils.isNotEmpty(parameter.getSourceExpression())) {
                parameterItemNode.put("source", parameter.getSourceExpression());
            } else {
                parameterItemNode.putNull("source");
            }

            if (StringUtils.isNotEmpty(parameter.getTarget())) {
                parameterItemNode.put("target", parameter.getTarget());
            } else if (StringUtils.isNotEmpty(parameter.getTargetExpression())) {
                parameterItemNode.put("target", parameter.getTargetExpression());
            } else {
                parameterItemNode.putNull("target");
            }

            // transient is always written; convertToIOParameters reads it back and sets it only
            // when true.
            parameterItemNode.put("transient", parameter.isTransient());
        }
    }

    /**
     * Reads parameters from the items of propertyName into a new list; a missing property or items
     * node gives an empty list, never null.
     */
    public static List<IOParameter> convertToIOParameters(String propertyName, JsonNode elementNode) {
        List<IOParameter> ioParameters = new ArrayList<>();

        JsonNode parametersNode = CommonJsonUtil.getProperty(propertyName, elementNode);

        if (parametersNode != null) {
            // path returns a missing node instead of null, so a property without items simply
            // yields no iterations.
            for (JsonNode itemNode : parametersNode.path("items")) {

                String source = itemNode.path("source").asText(null);
                String sourceExpression = itemNode.path("sourceExpression").asText(null);

                if (StringUtils.isNotEmpty(source) || StringUtils.isNotEmpty(sourceExpression)) {
                    IOParameter parameter = new IOParameter();

                    // An explicit sourceExpression wins; otherwise a source containing ${ or #{ is
                    // stored as an expression, so a source of ${x} written by
                    // addJsonParametersUsingSingleSourceTarget comes back as a source expression.
                    if (StringUtils.isNotEmpty(sourceExpression)) {
                        parameter.setSourceExpression(sourceExpression);
                    } else if (StringUtils.isNotEmpty(source)) {
                        if (source.contains("${") || source.contains("#{")) {
                            parameter.setSourceExpression(source);
                        } else {
                            parameter.setSource(source);
                        }
                    }

                    String target = itemNode.path("target").asText(null);
                    if (StringUtils.isNotEmpty(target)) {
                        parameter.setTarget(target);
                    }

                    // Only a transient value that reads as true sets the flag; a missing or
                    // non-boolean value keeps the default.
                    if (itemNode.path("transient").asBoolean(false)) {
                        parameter.setTransient(true);
                    }

                    ioParameters.add(parameter);
                }
            }
        }
        // Items with neither source nor sourceExpression are dropped, so the list may be shorter
        // than the items array.
        return ioParameters;
    }

}
