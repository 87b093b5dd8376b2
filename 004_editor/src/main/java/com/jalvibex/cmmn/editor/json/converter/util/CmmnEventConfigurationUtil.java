/*
 * Converts event configuration between an object property in the editor's JSON model and CMMN
 * extension elements, in both directions. The create methods read the configuration object. They
 * emit an eventType element first, then correlation parameters with the start-event correlation
 * setting, then out parameters, then in parameters. The add methods read those extension elements
 * back and rebuild the JSON object under the same property name. Three flags choose the parameter
 * groups: both inbound variants handle correlation and out parameters, and the outbound variant
 * handles only in parameters. Out parameters map JSON name to source and value to target, while in
 * parameters use the reverse, and both directions apply the same swap so a round trip keeps the
 * fields.
 */
package com.jalvibex.cmmn.editor.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.CmmnJsonConverterUtil;
import com.jalvibex.json.common.CommonJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.ExtensionElement;

/**
 * Stateless static helpers; each public wrapper fixes the property name and the three flags for
 * one kind of event, so callers never pass the flags directly.
 */
public class CmmnEventConfigurationUtil {

    /**
     * Inbound start events include correlation and out parameters but never in parameters.
     */
    public static Pair<String, List<ExtensionElement>> createInboundStartEventConfigExtensionElementsFromModelJson(JsonNode jsonNodeWithEventConfiguration) {
        return createEventConfigExtensionElementsFromModelJson(jsonNodeWithEventConfiguration, "inboundstarteventconfiguration", true, true, false);
    }

    public static Pair<String, List<ExtensionElement>> createInboundEventConfigExtensionElementsFromModelJson(JsonNode jsonNodeWithEventConfiguration) {
        return createEventConfigExtensionElementsFromModelJson(jsonNodeWithEventConfiguration, "inboundeventconfiguration", true, true, false);
    }

    /**
     * Outbound events carry only in parameters; correlation and out parameter data in the JSON is
     * ignored.
     */
    public static Pair<String, List<ExtensionElement>> createOutboundEventConfigExtensionElementsFromModelJson(JsonNode jsonNodeWithEventConfiguration) {
        return createEventConfigExtensionElementsFromModelJson(jsonNodeWithEventConfiguration, "outboundeventconfiguration", false, false, true);
    }

    /**
     * Returns null when no configuration property is found, not an empty pair. Otherwise it
     * returns the key and the elements in a fixed order: eventType, correlation parameters,
     * startEventCorrelationConfiguration, out parameters, then in parameters.
     */
    public static Pair<String, List<ExtensionElement>> createEventConfigExtensionElementsFromModelJson(
            JsonNode jsonNodeWithEventConfiguration, String eventConfigProperty,
            boolean isCorrelationParametersIncluded, boolean isOutParametersIncluded, boolean isInParametersIncluded) {

        String key = null;
        List<ExtensionElement> extensionElements = new ArrayList<>();
        JsonNode jsonNode = CommonJsonUtil.getProperty(eventConfigProperty, jsonNodeWithEventConfiguration);

        if (jsonNode != null) {

            // path never returns null, so a missing key gives an empty string; the pair still
            // carries that empty key, but no eventType element is added.
            key = jsonNode.path("key").asText();
            if (StringUtils.isNotEmpty(key)) {
                extensionElements.add(CmmnJsonConverterUtil.createFlowableExtensionElement("eventType", key));
            }

            if (isCorrelationParametersIncluded) {

                // Read before the parameters because its value decides whether they are emitted; a
                // missing field yields an empty string, so the equals call below cannot throw.
                String startEventCorrelationConfiguration = jsonNode.path("startEventCorrelationConfiguration").asText();

                JsonNode correlationParameters = jsonNode.path("correlationParameters");
                // With manualSubscription every correlation parameter is dropped; for example,
                // manualSubscription with two parameters yields only the
                // startEventCorrelationConfiguration element from this block.
                if (correlationParameters.isArray() && !startEventCorrelationConfiguration.equals("manualSubscription")) {
                    ArrayNode correlationParameterArrayNode = (ArrayNode) correlationParameters;
                    for (JsonNode correlationParameter : correlationParameterArrayNode) {
                        String name = correlationParameter.path("name").asText();
                        String value = correlationParameter.path("value").asText();
                        // Entries with an empty value are skipped even when a name is set; an
                        // empty name with a value is still written.
                        if (StringUtils.isNotEmpty(value)) {
                            ExtensionElement extensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement("eventCorrelationParameter", null);
                            CmmnJsonConverterUtil.addExtensionAttribute(extensionElement, "name", name);
                            CmmnJsonConverterUtil.addExtensionAttribute(extensionElement, "value", value);
                            extensionElements.add(extensionElement);
                        }
                    }
                }
                
                // Emitted after the parameters and also when it equals manualSubscription, so the
                // reverse conversion can still see that setting.
                if (StringUtils.isNotEmpty(startEventCorrelationConfiguration)) {
                    extensionElements.add(CmmnJsonConverterUtil.createFlowableExtensionElement("startEventCorrelationConfiguration", startEventCorrelationConfiguration));
                }
            }

            if (isOutParametersIncluded) {
                JsonNode outParameters = jsonNode.path("outParameters");
                if (outParameters.isArray()) {
                    ArrayNode outParametersArrayNode = (ArrayNode) outParameters;
                    for (JsonNode outParameter : outParametersArrayNode) {
                        String name = outParameter.path("name").asText();
                        String value = outParameter.path("value").asText();
                        if (StringUtils.isNotEmpty(value)) {
                            ExtensionElement extensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement("eventOutParameter", null);
                            CmmnJsonConverterUtil.addExtensionAttribute(extensionElement, "source", name);
                            CmmnJsonConverterUtil.addExtensionAttribute(extensionElement, "target", value);
                            // asBoolean gives false for a missing or non-boolean node, so the
                            // attribute is written only for true and a false flag leaves no
                            // attribute at all.
                            boolean isTransient = outParameter.path("transient").asBoolean();
                            if (isTransient) {
                                CmmnJsonConverterUtil.addExtensionAttribute(extensionElement, "transient",
                                        Boolean.toString(isTransient));
                            }
                            extensionElements.add(extensionElement);
                        }
                    }
                }
            }

            if (isInParametersIncluded) {
                JsonNode inParameters = jsonNode.path("inParameters");
                if (inParameters.isArray()) {
                    ArrayNode inParametersArrayNode = (ArrayNode) inParameters;
                    for (JsonNode inParameter : inParametersArrayNode) {
                        String name = inParameter.path("name").asText();
                        String value = inParameter.path("value").asText();
                        if (StringUtils.isNotEmpty(value)) {
                            ExtensionElement extensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement("eventInParameter", null);
                            // JSON value becomes source and JSON name becomes target, the opposite
                            // of the out-parameter mapping above.
                            CmmnJsonConverterUtil.addExtensionAttribute(extensionElement, "source", value);
                            CmmnJsonConverterUtil.addExtensionAttribute(extensionElement, "target", name);
                            extensionElements.add(extensionElement);
                        }
                    }
                }
            }

            return Pair.of(key, extensionElements);
        }
        return null;
    }

    public static void addInboundStartEventConfigToModelJsonFromCmmnElement(String eventKey, BaseElement elementWithEventConfigExtensions, ObjectNode propertiesNode) {
        addEventConfigToModelJsonFromCmmnElement(eventKey, elementWithEventConfigExtensions, propertiesNode, "inboundstarteventconfiguration", true, true, false);
    }

    public static void addInboundEventConfigToModelJsonFromCmmnElement(String eventKey, BaseElement elementWithEventConfigExtensions, ObjectNode propertiesNode) {
        addEventConfigToModelJsonFromCmmnElement(eventKey, elementWithEventConfigExtensions, propertiesNode, "inboundeventconfiguration", true, true, false);
    }

    public static void addOutboundEventConfigToModelJsonFromCmmnElement(String eventKey, BaseElement elementWithEventConfigExtensions, ObjectNode propertiesNode) {
        addEventConfigToModelJsonFromCmmnElement(eventKey, elementWithEventConfigExtensions, propertiesNode, "outboundeventconfiguration", false, false, true);
    }

    /**
     * Writes nothing when eventKey is empty. Otherwise putObject replaces any object already under
     * eventConfigProperty, so earlier content there is lost.
     */
    public static void addEventConfigToModelJsonFromCmmnElement(String eventKey, BaseElement elementWithEventConfigExtensions, ObjectNode propertiesNode, String eventConfigProperty,
            boolean isCorrelationParametersIncluded, boolean isOutParametersIncluded, boolean isInParametersIncluded) {

        if (StringUtils.isNotEmpty(eventKey)) {
            ObjectNode eventConfigurationNode = propertiesNode.putObject(eventConfigProperty);
            eventConfigurationNode.put("key", eventKey);

            // getExtensionElements().get returns null when no element has that name, hence the
            // null and empty checks that follow.
            List<ExtensionElement> correlationConfigurationExtensions = elementWithEventConfigExtensions.getExtensionElements()
                    .get("startEventCorrelationConfiguration");

            String startEventCorrelationConfiguration = null;
            if (correlationConfigurationExtensions != null && !correlationConfigurationExtensions.isEmpty()) {
                // Only the first startEventCorrelationConfiguration element is read; any later
                // ones are ignored.
                startEventCorrelationConfiguration = correlationConfigurationExtensions.get(0).getElementText();
            }
            
            // Add correlation parameters only if the startEventCorrelationConfiguration property isn't set to MANUAL SUBSCRIPTION
            if ("manualSubscription".equals(startEventCorrelationConfiguration) == false) {
            
                if (isCorrelationParametersIncluded) {
                    List<ExtensionElement> correlationParameters = elementWithEventConfigExtensions.getExtensionElements()
                            .get("eventCorrelationParameter");
                    if (correlationParameters != null && !correlationParameters.isEmpty()) {
                        ArrayNode correlationParametersArrayNode = eventConfigurationNode.putArray("correlationParameters");
                        for (ExtensionElement correlationParameter : correlationParameters) {
                            String name = correlationParameter.getAttributeValue(null, "name");
                            String value = correlationParameter.getAttributeValue(null, "value");
                            ObjectNode correlationParameterNode = correlationParametersArrayNode.addObject();
                            correlationParameterNode.put("name", name);
                            correlationParameterNode.put("value", value);
                        }
                    }
                }
                
            }
            
            // Written outside the manualSubscription check, so manualSubscription itself survives
            // the round trip while its correlation parameters do not.
            if (startEventCorrelationConfiguration != null && !startEventCorrelationConfiguration.isEmpty()) {
                eventConfigurationNode.put("startEventCorrelationConfiguration", startEventCorrelationConfiguration);
            }

            if (isOutParametersIncluded) {
                List<ExtensionElement> outParameterExtensions = elementWithEventConfigExtensions.getExtensionElements()
                        .get("eventOutParameter");
                if (outParameterExtensions != null && !outParameterExtensions.isEmpty()) {
                    ArrayNode outParametersArrayNode = eventConfigurationNode.putArray("outParameters");
                    for (ExtensionElement outParameterExtension : outParameterExtensions) {
                        String name = outParameterExtension.getAttributeValue(null, "source");
                        String value = outParameterExtension.getAttributeValue(null, "target");
                        // The transient flag is restored only when the attribute text is exactly
                        // "true", which is the only value the create method writes.
                        String isTransient = outParameterExtension.getAttributeValue(null, "transient");
                        ObjectNode correlationParameterNode = outParametersArrayNode.addObject();
                        correlationParameterNode.put("name", name);
                        correlationParameterNode.put("value", value);
                        if (Objects.equals("true", isTransient)) {
                            correlationParameterNode.put("transient", true);
                        }
                    }
                }
            }

            if (isInParametersIncluded) {
                List<ExtensionElement> inParameterExtensions = elementWithEventConfigExtensions.getExtensionElements()
                        .get("eventInParameter");
                if (inParameterExtensions != null && !inParameterExtensions.isEmpty()) {
                    ArrayNode inParametersArrayNode = eventConfigurationNode.putArray("inParameters");
                    for (ExtensionElement inParameterExtension : inParameterExtensions) {
                        // Swaps back: the target attribute becomes JSON name and source becomes
                        // JSON value, matching how the create method stored in parameters.
                        String name = inParameterExtension.getAttributeValue(null, "source");
                        String value = inParameterExtension.getAttributeValue(null, "target");
                        ObjectNode correlationParameterNode = inParametersArrayNode.addObject();
                        correlationParameterNode.put("name", value);
                        correlationParameterNode.put("value", name);
                    }
                }
            }
        }
    }

}
