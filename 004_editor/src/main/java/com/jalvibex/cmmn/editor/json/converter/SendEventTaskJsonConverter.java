/*
 * Converts the editor's send event task shape into a CMMN send event service task. The task gets a
 * fixed type, then an event type and outbound event extensions built by a utility class. It also
 * gets a channelKey extension resolved from the channel reference properties, with a
 * static-channel-key marker in certain cases, and an optional system channel marker. Conversion
 * back to JSON is not supported here: the method throws, and its message points to the service
 * task converter.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnEventConfigurationUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelUtil;
import com.jalvibex.editor.language.json.model.ModelReferenceInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.SendEventServiceTask;

public class SendEventTaskJsonConverter extends BaseCmmnJsonConverter {

    /**
     * Type string set on every task this converter creates.
     */
    public static String SEND_EVENT_TASK_TYPE = "send-event";

    protected static final Set<String> KNOWN_DESIGN_PROPERTIES = new HashSet<>();
    static {
        KNOWN_DESIGN_PROPERTIES.add("outboundchannelreference");
        // The derived outboundchannelreference-run property is also treated as handled.
        KNOWN_DESIGN_PROPERTIES.add("outboundchannelreference" + "-run");
        KNOWN_DESIGN_PROPERTIES.add("outboundchannelkey");
        KNOWN_DESIGN_PROPERTIES.add("sendonsystemoutboundchannel");
    }

    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap) {
        fillJsonTypes(convertersToCmmnMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap) {
        // Registers the converter only for the JSON-to-CMMN direction under its stencil id.
        convertersToCmmnMap.put("SendEventTask", SendEventTaskJsonConverter.class);
    }


    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "SendEventTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor,
                                        BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        // Always throws, so any call on this converter for JSON export fails.
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }

    @Override
    protected CaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
                                               BaseElement parentElement, Map<String, JsonNode> shapeMap,
                                               CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {
        SendEventServiceTask task = new SendEventServiceTask();
        task.setType(SEND_EVENT_TASK_TYPE);
        
        // Returns the event key and its extension elements together; a null result leaves the
        // event type unset and adds no outbound configuration.
        Pair<String, List<ExtensionElement>> keyAndExtensions = CmmnEventConfigurationUtil.createOutboundEventConfigExtensionElementsFromModelJson(elementNode);
        if (keyAndExtensions != null) {
            task.setEventType(keyAndExtensions.getLeft());
            keyAndExtensions.getRight().forEach(task::addExtensionElement);
        }
        
        // Resolves the channel from the outboundchannelreference and outboundchannelkey properties
        // using the conversion context.
        ModelReferenceInfo modelReferenceInfo = CmmnModelUtil.getModelReferenceInfo(elementNode, context,
                "outboundchannelreference", "outboundchannelkey");
        // With no resolved key, neither channelKey nor any static-channel-key element is added.
        if (StringUtils.isNotEmpty(modelReferenceInfo.getModelKey())) {
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("channelKey", modelReferenceInfo.getModelKey()));

            // static-channel-key is added in three cases: a reference object without a model id, a
            // static value that is not a reference object, or a plain value equal to the reference
            // property.
            if (modelReferenceInfo.isModelReferenceObject() && StringUtils.isEmpty(modelReferenceInfo.getModelId())) {
                // reference has no model id but the key still exists
                addExtensionElement("static-channel-key", modelReferenceInfo.getModelKey(), task);
            } else if (modelReferenceInfo.isStaticValue() && !modelReferenceInfo.isModelReferenceObject()) {
                // Static plain values keep the key as written, without resolving it to a model.
                addExtensionElement("static-channel-key", modelReferenceInfo.getModelKey(), task);
            } else if (!modelReferenceInfo.isModelReferenceObject()) {
                // Plain value that matches the reference property
                String calledElementId = CommonJsonUtil.getPropertyValueAsString("outboundchannelreference", elementNode);
                // The key is non-empty here, so equals cannot fail, and a missing reference
                // property simply yields false; for example, key orders with reference orders adds
                // the marker, while reference other adds nothing.
                if (modelReferenceInfo.getModelKey().equals(calledElementId)) {
                    addExtensionElement("static-channel-key", modelReferenceInfo.getModelKey(), task);
                }
            }
        }

        // The system channel flag is read independently of the channel key resolution above.
        final boolean forSystemChannel = CommonJsonUtil.getPropertyValueAsBoolean("sendonsystemoutboundchannel", elementNode);
        if (forSystemChannel) {
            // The element carries no value, only its presence.
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("systemChannel", null));
        }
        return task;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
