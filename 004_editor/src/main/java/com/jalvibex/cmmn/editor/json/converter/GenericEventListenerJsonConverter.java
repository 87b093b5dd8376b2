/*
 * Converts CMMN generic event listeners to and from editor JSON shapes with stencil id
 * EventListener, and registers for both directions. Export copies the common plan item properties,
 * the inbound event configuration when an event type is set, and the channel reference; import
 * builds a GenericEventListener from the same parts. The channel reference round-trips through two
 * extension elements. channelKey always holds the key. static-channel-key holds the same key and
 * marks a reference that export writes back as a bare key instead of passing it to
 * CmmnModelUtil.addModelInformationToJson.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnEventConfigurationUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelUtil;
import com.jalvibex.design.engine.api.ModelType;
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
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.GenericEventListener;
import org.flowable.cmmn.model.PlanItem;

public class GenericEventListenerJsonConverter extends AbstractEventListenerJsonConverter {
	
    /**
     * Channel-related property names that isHandledDesignProperty reports as handled in addition
     * to the base set.
     */
    protected static final Set<String> KNOWN_DESIGN_PROPERTIES = new HashSet<>();
    
    static {
        KNOWN_DESIGN_PROPERTIES.add("inboundchannelreference");
        KNOWN_DESIGN_PROPERTIES.add("inboundchannelreference-run");
        KNOWN_DESIGN_PROPERTIES.add("inboundchannelkey");
    }

	public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap, 
			Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
	}
	
	public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        // This key must equal the value of getStencilId so that shapes exported here are routed
        // back to this converter on import.
        convertersToBpmnMap.put("EventListener", GenericEventListenerJsonConverter.class);
	}
	
	public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(GenericEventListener.class, GenericEventListenerJsonConverter.class);
	}

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        // These casts need a PlanItem whose definition is a GenericEventListener; any other
        // element throws ClassCastException.
        PlanItem planItem = (PlanItem) baseElement;
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));
        
        convertCommonElementPropertiesToJson(propertiesNode, planItem);
        
        GenericEventListener genericEventListener = (GenericEventListener) planItem.getPlanItemDefinition();
        if (StringUtils.isNotEmpty(genericEventListener.getEventType())) {
            CmmnEventConfigurationUtil.addInboundEventConfigToModelJsonFromCmmnElement(genericEventListener.getEventType(), 
                            genericEventListener, propertiesNode);
        }
        
        String channelKeyValue = getExtensionElementValue("channelKey", genericEventListener);
        if (StringUtils.isNotEmpty(channelKeyValue)) {
            String staticChannelKeyValue = getExtensionElementValue("static-channel-key", genericEventListener);
            // Equal values mean the key was entered statically, so only a key-only reference
            // object and its -run copy are written. Example: both values "orders" give
            // inboundchannelreference {"key":"orders"} and inboundchannelreference-run "orders".
            // Any other case, including a missing static marker, goes to addModelInformationToJson
            // as a channel model.
            if (StringUtils.isNotEmpty(staticChannelKeyValue) && staticChannelKeyValue.equals(channelKeyValue)) {
                ObjectNode refNode = propertiesNode.putObject("inboundchannelreference");
                refNode.put("key", channelKeyValue);
                propertiesNode.put("inboundchannelreference-run", channelKeyValue);
            } else {
                CmmnModelUtil.addModelInformationToJson(genericEventListener, channelKeyValue, ModelType.channel,
                                propertiesNode, "inboundchannelreference", context);
            }
        }
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement, Map<String, JsonNode> shapeMap,
            CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {
        
        GenericEventListener eventListener = new GenericEventListener();
        convertCommonJsonPropertiesToElement(elementNode, eventListener);
        
        // A null pair means the JSON has no inbound event configuration, so the event type and its
        // extensions stay unset.
        Pair<String, List<ExtensionElement>> keyAndExtensions = CmmnEventConfigurationUtil.createInboundEventConfigExtensionElementsFromModelJson(elementNode);
        if (keyAndExtensions != null) {
            eventListener.setEventType(keyAndExtensions.getKey());
            keyAndExtensions.getRight().forEach(eventListener::addExtensionElement);
        }
        
        // The channel is read from inboundchannelreference, with inboundchannelkey passed as the
        // second property name.
        ModelReferenceInfo modelReferenceInfo = CmmnModelUtil.getModelReferenceInfo(elementNode, context, 
                        "inboundchannelreference", "inboundchannelkey");
        // With an empty key nothing channel-related is added. Otherwise channelKey is always
        // written, and static-channel-key is added in three cases: a reference object with no
        // model id, a static value outside a reference object, or a non-object value whose key
        // equals the raw inboundchannelreference string.
        if (StringUtils.isNotEmpty(modelReferenceInfo.getModelKey())) {
            eventListener.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("channelKey", modelReferenceInfo.getModelKey()));
            if (modelReferenceInfo.isModelReferenceObject() && StringUtils.isEmpty(modelReferenceInfo.getModelId())) {
                addExtensionElement("static-channel-key", modelReferenceInfo.getModelKey(), eventListener);
            } else if (modelReferenceInfo.isStaticValue() && !modelReferenceInfo.isModelReferenceObject()) {
                addExtensionElement("static-channel-key", modelReferenceInfo.getModelKey(), eventListener);
            } else if (!modelReferenceInfo.isModelReferenceObject()) {
                String calledElementId = CommonJsonUtil.getPropertyValueAsString("inboundchannelreference", elementNode);
                if (modelReferenceInfo.getModelKey().equals(calledElementId)) {
                    addExtensionElement("static-channel-key", modelReferenceInfo.getModelKey(), eventListener);
                }
            }
        }
        
        return eventListener;
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "EventListener";
    }
    
    @Override
    protected boolean isHandledDesignProperty(final String propertyName) {
        return super.isHandledDesignProperty(propertyName) || KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
