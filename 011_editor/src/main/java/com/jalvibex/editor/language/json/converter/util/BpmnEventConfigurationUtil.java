/*
 * Converts event registry settings between an editor JSON property and Flowable extension elements
 * on a model element. createEventConfigExtensionElements turns a config object (key, correlation
 * parameters, correlation mode, out parameters) into extension elements, and addEventConfigToJson
 * rebuilds the same object from them, so any change to one side needs the matching change on the
 * other. The public methods bind these helpers to the start event property or the catch event
 * property. The catch event methods also carry the inbound channel key and a marker telling
 * whether it was entered as a static value.
 */
package com.jalvibex.editor.language.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.converter.BpmnJsonConverterUtil;
import com.jalvibex.editor.language.json.model.ModelReferenceInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.IntermediateCatchEvent;
import org.flowable.bpmn.model.StartEvent;

/**
 * Moves the event registry configuration of start and catch events between the editor JSON and
 * flowable extension elements: the event type, correlation parameters, the correlation mode and
 * out parameters (JSON name to source, JSON value to target).
 */
public class BpmnEventConfigurationUtil {

    /**
     * The text of the first eventType extension element, or null.
     */
    public static String getEventRegistryEventType(BaseElement element) {
        return BpmnConverterUtil.getExtensionElementText("eventType", element);
    }

    /**
     * Returns the event key and the extension elements except eventType, which the caller adds
     * itself; null when the "inboundstarteventconfiguration" property is absent.
     */
    public static Pair<String, List<ExtensionElement>> createInboundStartEventConfigExtensionElementsFromModelJson(JsonNode elementNode) {
        // The key comes back as the left value. Adding it as an element is left to the caller.
        return createEventConfigExtensionElements(elementNode, "inboundstarteventconfiguration");
    }

    public static void addInboundStartEventConfigToModelJsonFromBpmnElement(String eventType, StartEvent startEvent, ObjectNode propertiesNode) {
        // Nothing is written when eventType is empty; addEventConfigToJson returns early in that
        // case.
        addEventConfigToJson(eventType, startEvent, propertiesNode, "inboundstarteventconfiguration");
    }

    /**
     * Element to JSON: writes "inboundeventconfiguration" and the inbound channel reference.
     */
    public static void addInboundEventPropertiesToElement(ObjectNode propertiesNode, BaseElement element, JsonConversionContext context) {
        addEventConfigToJson(getEventRegistryEventType(element), element, propertiesNode, "inboundeventconfiguration");

        // The channel reference is written only when a channelKey extension with text exists.
        String channelKey = BpmnConverterUtil.getExtensionElementText("channelKey", element);
        if (StringUtils.isNotEmpty(channelKey)) {
            // When the static-channel-key design element holds the same text, the reference is
            // written as a bare key plus its -run copy, and no model information is looked up.
            // Example: channelKey "orders" and static-channel-key "orders" give {"key":"orders"}
            // and "orders".
            if (channelKey.equals(BpmnConverterUtil.getExtensionElementText("static-channel-key", element))) {
                propertiesNode.putObject("inboundchannelreference").put("key", channelKey);
                propertiesNode.put("inboundchannelreference-run", channelKey);
            } else {
                BpmnModelUtil.addModelInformationToJson(element, channelKey, ModelType.channel, propertiesNode, "inboundchannelreference", context);
            }
        }
    }

    /**
     * JSON to element: adds eventType, the configuration elements and the channel key.
     */
    public static void addInboundEventPropertiesToJson(JsonNode elementNode, IntermediateCatchEvent catchEvent, ModelConversionContext context) {
        Pair<String, List<ExtensionElement>> keyAndExtensions = createEventConfigExtensionElements(elementNode, "inboundeventconfiguration");
        // A configuration without a key is dropped as a whole, including its parameters. Otherwise
        // eventType is added before the configuration elements.
        if (keyAndExtensions != null && StringUtils.isNotEmpty(keyAndExtensions.getLeft())) {
            catchEvent.addExtensionElement(BpmnJsonConverterUtil.createFlowableExtensionElement("eventType", keyAndExtensions.getLeft()));
            keyAndExtensions.getRight().forEach(catchEvent::addExtensionElement);
        }

        ModelReferenceInfo channelInfo = BpmnModelUtil.getModelReferenceInfo(elementNode, context, "inboundchannelreference", "inboundchannelkey");
        if (StringUtils.isNotEmpty(channelInfo.getModelKey())) {
            catchEvent.addExtensionElement(BpmnJsonConverterUtil.createFlowableExtensionElement("channelKey", channelInfo.getModelKey()));
            // This marker lets addInboundEventPropertiesToElement choose the bare-key form on the
            // way back.
            if (channelInfo.isStaticValue()) {
                catchEvent.addExtensionElement(BpmnJsonConverterUtil.createDesignExtensionElement("static-channel-key", channelInfo.getModelKey()));
            }
        }
    }

    protected static Pair<String, List<ExtensionElement>> createEventConfigExtensionElements(JsonNode elementNode, String eventConfigProperty) {
        JsonNode configNode = CommonJsonUtil.validateIfNodeIsTextual(CommonJsonUtil.getProperty(eventConfigProperty, elementNode));
        // A missing property or a JSON null gives null, which the callers treat as having no
        // configuration.
        if (configNode == null || configNode.isNull()) {
            return null;
        }

        List<ExtensionElement> extensionElements = new ArrayList<>();
        // path().asText() yields an empty string when the mode is absent. Such a config keeps its
        // correlation parameters and writes no mode element.
        String correlationConfiguration = configNode.path("startEventCorrelationConfiguration").asText();
        // Under manual subscription the correlation parameters are dropped, the mode itself is kept.
        if (!"manualSubscription".equals(correlationConfiguration)) {
            // path() on a missing array returns a missing node, which iterates as empty, so no
            // null check is needed.
            for (JsonNode parameter : configNode.path("correlationParameters")) {
                String value = parameter.path("value").asText();
                // Parameters with an empty value are skipped, while an empty name is still
                // written. Example: [{name:"id",value:"${x}"},{name:"a",value:""}] yields one
                // eventCorrelationParameter, named id.
                if (StringUtils.isNotEmpty(value)) {
                    ExtensionElement element = BpmnJsonConverterUtil.createFlowableExtensionElement("eventCorrelationParameter", null);
                    BpmnJsonConverterUtil.addExtensionAttribute(element, "name", parameter.path("name").asText());
                    BpmnJsonConverterUtil.addExtensionAttribute(element, "value", value);
                    extensionElements.add(element);
                }
            }
        }
        if (StringUtils.isNotEmpty(correlationConfiguration)) {
            extensionElements.add(BpmnJsonConverterUtil.createFlowableExtensionElement("startEventCorrelationConfiguration", correlationConfiguration));
        }

        for (JsonNode parameter : configNode.path("outParameters")) {
            String value = parameter.path("value").asText();
            if (StringUtils.isNotEmpty(value)) {
                ExtensionElement element = BpmnJsonConverterUtil.createFlowableExtensionElement("eventOutParameter", null);
                BpmnJsonConverterUtil.addExtensionAttribute(element, "source", parameter.path("name").asText());
                BpmnJsonConverterUtil.addExtensionAttribute(element, "target", value);
                // transient is written only when true, so false and absent read back the same way.
                if (parameter.path("transient").asBoolean()) {
                    BpmnJsonConverterUtil.addExtensionAttribute(element, "transient", "true");
                }
                extensionElements.add(element);
            }
        }

        // A missing key gives an empty string, which addInboundEventPropertiesToJson rejects.
        return Pair.of(configNode.path("key").asText(), extensionElements);
    }

    protected static void addEventConfigToJson(String eventKey, BaseElement element, ObjectNode propertiesNode, String eventConfigProperty) {
        // Without an event type no config object is written at all, even when parameter elements
        // exist.
        if (StringUtils.isEmpty(eventKey)) {
            return;
        }

        ObjectNode configNode = propertiesNode.putObject(eventConfigProperty);
        configNode.put("key", eventKey);

        String correlationConfiguration = BpmnConverterUtil.getExtensionElementText("startEventCorrelationConfiguration", element);
        if (StringUtils.isNotEmpty(correlationConfiguration)) {
            configNode.put("startEventCorrelationConfiguration", correlationConfiguration);
        }

        // The map holds no entry for an absent element name, so the list may be null. The check
        // below covers both null and empty.
        List<ExtensionElement> correlationParameters = element.getExtensionElements().get("eventCorrelationParameter");
        // Correlation parameters are left out under manual subscription, matching what
        // createEventConfigExtensionElements stores.
        if (CollectionUtils.isNotEmpty(correlationParameters) && !"manualSubscription".equals(correlationConfiguration)) {
            ArrayNode parametersNode = configNode.putArray("correlationParameters");
            for (ExtensionElement parameter : correlationParameters) {
                parametersNode.addObject()
                        .put("name", parameter.getAttributeValue(null, "name"))
                        .put("value", parameter.getAttributeValue(null, "value"));
            }
        }

        List<ExtensionElement> outParameters = element.getExtensionElements().get("eventOutParameter");
        // Each out parameter is written back as name from source and value from target, the
        // reverse of the mapping used when reading JSON.
        if (CollectionUtils.isNotEmpty(outParameters)) {
            ArrayNode parametersNode = configNode.putArray("outParameters");
            for (ExtensionElement parameter : outParameters) {
                ObjectNode parameterNode = parametersNode.addObject()
                        .put("name", parameter.getAttributeValue(null, "source"))
                        .put("value", parameter.getAttributeValue(null, "target"));
                // Only the exact text "true" restores the transient flag; any other value leaves
                // the key out.
                if ("true".equals(parameter.getAttributeValue(null, "transient"))) {
                    parameterNode.put("transient", true);
                }
            }
        }
    }
}
