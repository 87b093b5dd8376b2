/*
 * Converts the business rule task in both directions; its only specific property is the result
 * variable, which is stored under "resultvariable" and counted as a handled design property.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Map;

import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BusinessRuleTask;
import org.flowable.bpmn.model.FlowElement;

/**
 * Converts the "BusinessRuleTask" stencil and the BPMN BusinessRuleTask in both directions, with
 * its result variable.
 */
public class BusinessRuleTaskJsonConverter extends BaseBpmnJsonConverter {

    /**
     * Registers this converter under its stencil id for the JSON-to-BPMN direction and under the
     * BusinessRuleTask class for the BPMN-to-JSON direction.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("BusinessRuleTask", BusinessRuleTaskJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(BusinessRuleTask.class, BusinessRuleTaskJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "BusinessRuleTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        setPropertyValue("resultvariable", ((BusinessRuleTask) baseElement).getResultVariableName(), propertiesNode);
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {

        BusinessRuleTask businessRuleTask = new BusinessRuleTask();
        // A missing property is read through getPropertyValueString and set as the result variable
        // name.
        businessRuleTask.setResultVariableName(getPropertyValueString("resultvariable", elementNode));
        return businessRuleTask;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // Adding "resultvariable" to the base set keeps it from also appearing among the unhandled
        // design properties.
        return super.isHandledDesignProperty(propertyName) || "resultvariable".equals(propertyName);
    }
}
