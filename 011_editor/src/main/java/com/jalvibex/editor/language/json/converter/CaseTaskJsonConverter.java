/*
 * Builds a CaseServiceTask from an editor JSON shape with the "CaseTask" stencil; the reverse
 * direction is not done by this class. fillJsonTypes registers the stencil id so the converter is
 * chosen on import, and convertJsonToElement then reads the shape's properties into a new task.
 * The case definition key comes either straight from an expression in "case_entry-run" or from a
 * model reference resolved through BpmnModelUtil, and the branch decides whether a
 * "static-case-key" extension element is added. isHandledDesignProperty adds the property names
 * this converter consumes to those the superclass already treats as handled.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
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
import org.flowable.bpmn.model.CaseServiceTask;
import org.flowable.bpmn.model.FlowElement;

public class CaseTaskJsonConverter extends BaseBpmnJsonConverter {

    /**
     * Property names that isHandledDesignProperty reports as consumed by this converter; because
     * it is a HashSet, adding "case_entry-run" a second time leaves the set unchanged.
     */
    protected static final Set<String> CASE_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("case_entry-run");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("case_entry");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("case_entry-run");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("casename");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("casetaskbusinesskey");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("casetaskinheritbusinesskey");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("casetaskidvariablename");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("in");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("out");
    }

    /**
     * Fills both registries, but only the stencil-to-converter map gets an entry, so export of a
     * case task is never routed here by these maps.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
        Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("CaseTask", CaseTaskJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        // Not needed, is handled by the ServiceTaskJsonConverter
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "CaseTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        // This is reached only if a case task is sent here for export, since fillBpmnTypes
        // registers no element class for this converter.
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
        Map<String, String> resourceIdMap, ModelConversionContext context) {

        CaseServiceTask caseTask = new CaseServiceTask();
        caseTask.setType("case");

        // An expression is recognised only by containing "${" or "#{"; for example "${caseKey}"
        // becomes the definition key and the static-case-key extension as is, with no model
        // lookup.
        String elementExpressionValue = CommonJsonUtil.getPropertyValueAsString("case_entry-run", elementNode);
        if (StringUtils.isNotEmpty(elementExpressionValue)
            && (elementExpressionValue.contains("${") || elementExpressionValue.contains("#{"))) {

            // This reads the same property again, so the key equals elementExpressionValue.
            caseTask.setCaseDefinitionKey(CommonJsonUtil.getPropertyValueAsString("case_entry-run", elementNode));
            addExtensionElement("static-case-key", elementExpressionValue, caseTask);

        } else {
            // For a value that is not an expression, the key is resolved as a model reference from
            // the "case_entry" property.
            ModelReferenceInfo modelReferenceInfo = BpmnModelUtil.getModelReferenceInfo(elementNode, context,
                "case_entry", "caseentry");

            // If no key is resolved, the task is left without a case definition key and without a
            // static-case-key extension.
            if (StringUtils.isNotEmpty(modelReferenceInfo.getModelKey())) {
                caseTask.setCaseDefinitionKey(modelReferenceInfo.getModelKey());

                if (modelReferenceInfo.isModelReferenceObject() && StringUtils.isEmpty(modelReferenceInfo.getModelId())) {
                    // The model key has been retrieved from the Model ref object
                    // No model has been found with the given id, but no model id should not be needed
                    // Always add a static reference though
                    addExtensionElement("static-case-key", modelReferenceInfo.getModelKey(), caseTask);

                } else if (modelReferenceInfo.isStaticValue() && !modelReferenceInfo.isModelReferenceObject()) {
                    // Static key
                    addExtensionElement("static-case-key", modelReferenceInfo.getModelKey(), caseTask);

                } else if (!modelReferenceInfo.isModelReferenceObject()) {
                    // Dropdown key
                    String calledElementId = CommonJsonUtil.getPropertyValueAsString("case_entry", elementNode);
                    // A dropdown key is marked static only when it equals the raw "case_entry"
                    // string; for example, a resolved key "orderCase" with "case_entry" equal to
                    // "orderCase" adds the extension, while any other value does not.
                    if (modelReferenceInfo.getModelKey().equals(calledElementId)) {
                        addExtensionElement("static-case-key", modelReferenceInfo.getModelKey(), caseTask);
                    }
                }
            }
        }

        caseTask.setCaseInstanceName(CommonJsonUtil.getPropertyValueAsString("casename", elementNode));

        // Each boolean flag is set only when true, so a false or absent property keeps the task's
        // default value.
        boolean fallbackToDefaultTenant = CommonJsonUtil.getPropertyValueAsBoolean("fallback-to-default-tenant", elementNode);
        if (fallbackToDefaultTenant) {
            caseTask.setFallbackToDefaultTenant(true);
        }

        // The business key is set only when it is non-empty, so an empty string in the JSON never
        // overwrites the task's default.
        if (StringUtils.isNotEmpty(CommonJsonUtil.getPropertyValueAsString("casetaskbusinesskey", elementNode))) {
            caseTask.setBusinessKey(CommonJsonUtil.getPropertyValueAsString("casetaskbusinesskey", elementNode));
        }

        boolean inheritBusinessKey = CommonJsonUtil.getPropertyValueAsBoolean("casetaskinheritbusinesskey", elementNode);
        if (inheritBusinessKey) {
            caseTask.setInheritBusinessKey(true);
        }

        boolean sameDeployment = CommonJsonUtil.getPropertyValueAsBoolean("samedeployment", elementNode);
        if (sameDeployment) {
            caseTask.setSameDeployment(true);
        }

        // Input and output mappings are read from the "items" arrays under the "in" and "out"
        // properties and appended to the new task's lists.
        caseTask.getInParameters().addAll(convertToIOParameters("in", "items", elementNode));
        caseTask.getOutParameters().addAll(convertToIOParameters("out", "items", elementNode));

        String idVariableName = CommonJsonUtil.getPropertyValueAsString("casetaskidvariablename", elementNode);
        // The variable that stores the started case instance id is set only when a name is given.
        if (StringUtils.isNotEmpty(idVariableName)) {
            caseTask.setCaseInstanceIdVariableName(idVariableName);
        }

        return caseTask;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || CASE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
