/*
 * Maps script tasks to the "ScriptTask" stencil and back, copying the script format, script,
 * result variable and auto-store flag one-to-one. The set of known property names feeds
 * isHandledDesignProperty, so the base class treats these four as handled alongside its own.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.ScriptTask;

/**
 * Converts the "ScriptTask" stencil and the BPMN ScriptTask in both directions: script format,
 * script, result variable and the auto-store flag.
 */
public class ScriptTaskJsonConverter extends BaseBpmnJsonConverter {

    /**
     * Holds the same lower-case keys that convertElementToJson writes and convertJsonToElement
     * reads. It is filled once in the static block and only read afterwards.
     */
    protected static final Set<String> SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.add("scriptformat");
        SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.add("script");
        SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.add("resultvariable");
        SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.add("autostorevariables");
    }

    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        // A single stencil id and a single model class, so the mapping is the same in both
        // directions.
        convertersToBpmnMap.put("ScriptTask", ScriptTaskJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(ScriptTask.class, ScriptTaskJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "ScriptTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        ScriptTask scriptTask = (ScriptTask) baseElement;
        // The three text values go through the inherited setPropertyValue. The flag is put
        // directly, so it is written as true or false even when it is at its default.
        setPropertyValue("scriptformat", scriptTask.getScriptFormat(), propertiesNode);
        setPropertyValue("script", scriptTask.getScript(), propertiesNode);
        setPropertyValue("resultvariable", scriptTask.getResultVariable(), propertiesNode);
        propertiesNode.put("autostorevariables", scriptTask.isAutoStoreVariables());
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {

        ScriptTask scriptTask = new ScriptTask();
        // Each text property is read by the same key it is written under, so a task round-trips
        // with these four values unchanged.
        scriptTask.setScriptFormat(getPropertyValueString("scriptformat", elementNode));
        scriptTask.setScript(getPropertyValueString("script", elementNode));
        scriptTask.setResultVariable(getPropertyValueString("resultvariable", elementNode));
        // The flag is read with the shared boolean helper rather than as a string, matching the
        // boolean node written on output.
        scriptTask.setAutoStoreVariables(CommonJsonUtil.getPropertyValueAsBoolean("autostorevariables", elementNode));
        return scriptTask;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A property counts as handled when either the base class or this set knows its name.
        return super.isHandledDesignProperty(propertyName) || SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
