/*
 * Builds a CMMN script service task from the editor's script task shape. It reads the script
 * format, the script body, the result variable, the auto-store flag and a list of input parameters
 * from the element's properties. Each optional value is applied only when present. Export to JSON
 * writes only the outgoing connectors of the plan item and does not write the script settings
 * back. The known property set lets the base class treat these five properties as handled.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.IOParameter;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.ScriptServiceTask;

public class ScriptTaskJsonConverter extends BaseChildTaskCmmnJsonConverter {

    /**
     * Protected and static, so subclasses can read or extend the same set used by
     * isHandledDesignProperty.
     */
    protected static final Set<String> SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.add("scriptformat");
        SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.add("script");
        SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.add("autostorevariables");
        SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.add("in");
        SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.add("resultvariable");
    }

    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap) {
        fillJsonTypes(convertersToCmmnMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("ScriptTask", ScriptTaskJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "ScriptTask";
    }

    @Override
    protected CaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
                                               BaseElement parentElement, Map<String, JsonNode> shapeMap,
                                               CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        ScriptServiceTask scriptServiceTask = new ScriptServiceTask();

        final String scriptFormat = CommonJsonUtil.getPropertyValueAsString("scriptformat", elementNode);
        // An empty or missing format leaves the implementation type at whatever ScriptServiceTask
        // starts with.
        if (StringUtils.isNotEmpty(scriptFormat)) {
            scriptServiceTask.setImplementationType(scriptFormat);
        }
        // The inherited addField copies the JSON property script into a field of the same name on
        // the task.
        addField("script", "script", elementNode, scriptServiceTask);

        // The property is read twice; the result variable is set only when it is non-empty, so an
        // absent value leaves it unset.
        if (StringUtils.isNotEmpty(CommonJsonUtil.getPropertyValueAsString("resultvariable", elementNode))) {
            scriptServiceTask.setResultVariableName(CommonJsonUtil.getPropertyValueAsString("resultvariable", elementNode));
        }

        // Defaults to false when the property is absent.
        scriptServiceTask.setAutoStoreVariables(CommonJsonUtil.getPropertyValueAsBoolean("autostorevariables", elementNode, false));

        JsonNode scriptTaskInParametersNode = CommonJsonUtil.getProperty("in", elementNode);
        // The node is replaced by the helper's result, which the null and items checks below then
        // test.
        scriptTaskInParametersNode = CommonJsonUtil.validateIfNodeIsTextual(scriptTaskInParametersNode);

        // No input parameters are set when the node is missing, has no items key, or has items set
        // to JSON null; for example, an in value of {"items": null} leaves the task's in
        // parameters untouched.
        if (scriptTaskInParametersNode != null && scriptTaskInParametersNode.has("items") && !scriptTaskInParametersNode.get("items").isNull()) {

            JsonNode inParametersNode = scriptTaskInParametersNode.get("items");
            // Sized to the number of items; readIOParameter fills the list from each item before
            // it is set on the task.
            List<IOParameter> inParameters = new ArrayList<>(inParametersNode.size());
            readIOParameter(inParametersNode, inParameters);
            scriptServiceTask.setInParameters(inParameters);

        }

        return scriptServiceTask;
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor,
                                        BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {

        // The outgoing connectors are taken from the PlanItem
        PlanItem planItem = (PlanItem) baseElement;
        // Assumes the base element is a PlanItem, so a different element type fails with a
        // ClassCastException; the connectors are looked up by the plan item's id in the model.
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));

    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || SCRIPT_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
