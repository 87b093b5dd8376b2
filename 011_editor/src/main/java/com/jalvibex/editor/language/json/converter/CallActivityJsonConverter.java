/*
 * Converts the call activity in both directions, deciding how the called element is represented.
 * Toward JSON, an expression or a key marked by the "static-process-key" extension element is
 * written as a plain key object with a matching "-run" value, while any other key is resolved as a
 * bpmn model reference. From JSON, the key becomes the called element, and the marker is added in
 * the cases where the key was static, so that the next export writes it back unresolved.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.converter.util.BpmnModelUtil;
import com.jalvibex.editor.language.json.model.ModelReferenceInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.FlowElement;

/**
 * Converts the "CallActivity" stencil and the CallActivity element in both directions. The called
 * process is a bpmn model reference in "process_entry", read and written like the case reference
 * of the case task; the in and out parameters are the "items" of "in" and "out".
 */
public class CallActivityJsonConverter extends BaseBpmnJsonConverter {

    /**
     * Both spellings of the entry property are listed because both are passed to
     * getModelReferenceInfo below, and both must count as handled.
     */
    protected static final Set<String> CALL_ACTIVITY_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        CALL_ACTIVITY_KNOWN_DESIGN_PROPERTIES.add("process_entry");
        CALL_ACTIVITY_KNOWN_DESIGN_PROPERTIES.add("processentry");
        CALL_ACTIVITY_KNOWN_DESIGN_PROPERTIES.add("in");
        CALL_ACTIVITY_KNOWN_DESIGN_PROPERTIES.add("out");
    }

    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("CallActivity", CallActivityJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(CallActivity.class, CallActivityJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "CallActivity";
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        CallActivity callActivity = (CallActivity) baseElement;
        String calledElement = callActivity.getCalledElement();
        if (StringUtils.isNotEmpty(calledElement)) {
            // An expression and a key equal to the static-process-key marker are written as they
            // are; any other key is resolved as a bpmn model.
            String staticProcessKeyValue = getExtensionElementValue("static-process-key", callActivity);
            // For example, "${procKey}" contains "${" and is written as {"key": "${procKey}"} plus
            // "process_entry-run" "${procKey}" without a model lookup; a key equal to the marker
            // value takes the same path.
            if (StringUtils.containsAny(calledElement, "${", "#{") || calledElement.equals(staticProcessKeyValue)) {
                propertiesNode.putObject("process_entry").put("key", calledElement);
                propertiesNode.put("process_entry-run", calledElement);
            } else {
                BpmnModelUtil.addModelInformationToJson(callActivity, calledElement, ModelType.bpmn, propertiesNode, "process_entry", context);
            }
        }

        // In and out parameters are written as the "items" of the "in" and "out" properties.
        addJsonParameters("in", "items", callActivity.getInParameters(), propertiesNode);
        addJsonParameters("out", "items", callActivity.getOutParameters(), propertiesNode);
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {

        CallActivity callActivity = new CallActivity();

        // Same three static-key cases as the case task; an expression is a static "-run" value.
        ModelReferenceInfo modelReferenceInfo = BpmnModelUtil.getModelReferenceInfo(elementNode, context, "process_entry", "processentry");
        // An empty key leaves the called element unset and adds no marker.
        if (StringUtils.isNotEmpty(modelReferenceInfo.getModelKey())) {
            callActivity.setCalledElement(modelReferenceInfo.getModelKey());

            // First case: a reference object with a key but no model id is treated as static.
            if (modelReferenceInfo.isModelReferenceObject() && StringUtils.isEmpty(modelReferenceInfo.getModelId())) {
                addExtensionElement("static-process-key", modelReferenceInfo.getModelKey(), callActivity);

            } else if (modelReferenceInfo.isStaticValue() && !modelReferenceInfo.isModelReferenceObject()) {
                // Second case: a static value that is not a reference object.
                addExtensionElement("static-process-key", modelReferenceInfo.getModelKey(), callActivity);

            } else if (!modelReferenceInfo.isModelReferenceObject()
                    && modelReferenceInfo.getModelKey().equals(CommonJsonUtil.getPropertyValueAsString("process_entry", elementNode))) {
                // Third case: a non-object reference whose key equals the plain text of
                // "process_entry"; any other combination, such as a reference object with a model
                // id, adds no marker.
                addExtensionElement("static-process-key", modelReferenceInfo.getModelKey(), callActivity);
            }
        }

        // Parameters are appended to the lists the new CallActivity already holds, taken from the
        // "items" of "in" and "out".
        callActivity.getInParameters().addAll(convertToIOParameters("in", "items", elementNode));
        callActivity.getOutParameters().addAll(convertToIOParameters("out", "items", elementNode));
        return callActivity;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || CALL_ACTIVITY_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
