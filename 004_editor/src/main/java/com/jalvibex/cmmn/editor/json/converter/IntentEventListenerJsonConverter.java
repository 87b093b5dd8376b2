/*
 * Converts CMMN intent event listeners between the editor's JSON and the model in both directions,
 * carrying one extra property, an AI instruction text. The static fill methods register the
 * converter under the stencil id "IntentEventListener" and under the IntentEventListener model
 * class. Export reads the "ai-instruction" extension element from the plan item's definition into
 * the "aiinstruction" property, and import writes that property back as a Flowable extension
 * element of the same name. Common properties and outgoing connectors come from inherited helpers.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.IntentEventListener;
import org.flowable.cmmn.model.PlanItem;

public class IntentEventListenerJsonConverter extends AbstractEventListenerJsonConverter {

    /**
     * Extra design property names reported as handled by isHandledDesignProperty, on top of
     * whatever the parent class already accepts.
     */
    protected static final Set<String> INTENT_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        INTENT_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("aiinstruction");
        INTENT_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.add("aiinstruction-run");
    }

    /**
     * Fills both lookup maps at once: the stencil id for import and the model class for export.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("IntentEventListener", IntentEventListenerJsonConverter.class);
    }

    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(IntentEventListener.class, IntentEventListenerJsonConverter.class);
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, 
            BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        
        // The element must be a PlanItem whose definition is an IntentEventListener; any other
        // type fails here with a ClassCastException.
        PlanItem planItem = (PlanItem) baseElement;
        IntentEventListener intentEventListener = (IntentEventListener) planItem.getPlanItemDefinition();
        
        // The default is null, so a missing extension element and one with empty text both skip
        // the next block and leave no "aiinstruction" key in the JSON.
        String aiInstruction = CmmnJsonConverterUtil.getExtensionElementTextOrDefault(intentEventListener, 
                "ai-instruction", null);
        if (StringUtils.isNotEmpty(aiInstruction)) {
            propertiesNode.put("aiinstruction", aiInstruction);
        }
        
        // The outgoing connectors are looked up in the whole model by the plan item id, not by the
        // definition id.
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));
        convertCommonElementPropertiesToJson(propertiesNode, planItem);
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
            BaseElement parentElement, Map<String, JsonNode> shapeMap,
            CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {
       
        IntentEventListener intentEventListener = new IntentEventListener();
        
        // An empty or missing property adds no extension element, so a listener without an
        // instruction round-trips with no "ai-instruction" element at all.
        String aiInstruction = CommonJsonUtil.getPropertyValueAsString("aiinstruction", elementNode);
        if (StringUtils.isNotEmpty(aiInstruction)) {
            CmmnJsonConverterUtil.addFlowableExtensionElement(intentEventListener, 
                    "ai-instruction", aiInstruction);
        }
        
        convertCommonJsonPropertiesToElement(elementNode, intentEventListener);
        
        return intentEventListener;
    }
    
    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "IntentEventListener";
    }
    
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A name counts as handled if either the parent or this converter's own set accepts it.
        return super.isHandledDesignProperty(propertyName) || INTENT_EVENT_LISTENER_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
