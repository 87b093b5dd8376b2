/*
 * Converts CMMN case task plan items between the editor's JSON properties and the CaseTask model,
 * in both directions. fillTypes registers this converter under the stencil id "CaseTask" and under
 * the CaseTask class. convertElementToJson writes the case reference, input and output parameters,
 * tenant fallback, deployment, business key, id variable and expose settings into the properties
 * node. convertJsonToElement reads the same property names back into a new CaseTask. The
 * "static-case-key" extension element links the two directions: import adds it when the reference
 * was a fixed key, and export then writes that key directly instead of looking up model
 * information.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CollectionUtils;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.model.ModelReferenceInfo;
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
import org.flowable.cmmn.model.CaseTask;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.IOParameter;
import org.flowable.cmmn.model.PlanItem;

public class CaseTaskJsonConverter extends BaseChildTaskCmmnJsonConverter {

    /**
     * Property names this converter reads or writes. Both "caseentry" and "case_entry" are listed
     * because the reference is read under either name. Only isHandledDesignProperty uses this set.
     */
    protected static final Set<String> CASE_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();
    static {
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("caseentry");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("case_entry");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("case_entry-run");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("in");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("out");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("fallback-to-default-tenant");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("exposetoobjectitems");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("exposeasmessageitems");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("business-key");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("inherit-business-key");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("scope");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("caseid");
        CASE_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
    }

    /**
     * Fills both lookup maps. Each map is filled by its own method, so a caller may also fill just
     * one direction.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap, Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        // The same id that getStencilId returns, so export and import share one stencil name.
        convertersToBpmnMap.put("CaseTask", CaseTaskJsonConverter.class);
    }

    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(CaseTask.class, CaseTaskJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "CaseTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        // The element must be a PlanItem whose definition is a CaseTask; any other type fails here
        // with a ClassCastException.
        PlanItem planItem = (PlanItem) baseElement;
        CaseTask caseTask = (CaseTask) planItem.getPlanItemDefinition();

        // An expression wins over the plain reference. For example, expression "${key}" with ref
        // "orderCase" gives "${key}"; an empty expression falls back to "orderCase".
        String caseRefValue = null;
        if (StringUtils.isNotEmpty(caseTask.getCaseRefExpression())) {
            caseRefValue = caseTask.getCaseRefExpression();

        } else {
            caseRefValue = caseTask.getCaseRef();
        }

        if (StringUtils.isNotEmpty(caseRefValue)) {
            String staticCaseKeyValue = getExtensionElementValue("static-case-key", caseTask);
            // A stored static key equal to the reference means the reference was a fixed key. It
            // is written as {"key": value} plus the "case_entry-run" string, with no model lookup.
            // Any other reference is resolved to model information through the context.
            if (StringUtils.isNotEmpty(staticCaseKeyValue) && staticCaseKeyValue.equals(caseRefValue)) {

                ObjectNode refNode = propertiesNode.putObject("case_entry");
                refNode.put("key", staticCaseKeyValue);
                propertiesNode.put("case_entry-run", staticCaseKeyValue);

            } else {
                CmmnModelUtil.addModelInformationToJson(caseTask, caseRefValue, ModelType.cmmn, propertiesNode, "case_entry", context);
            }
        }

        // Input parameters
        if (CollectionUtils.isNotEmpty(caseTask.getInParameters())) {
            ObjectNode parameters = createIOParameterJsonValue(caseTask.getInParameters());
            propertiesNode.set("in", parameters);
        }

        // Output parameters
        if (CollectionUtils.isNotEmpty(caseTask.getOutParameters())) {
            ObjectNode parameters = createIOParameterJsonValue(caseTask.getOutParameters());
            propertiesNode.set("out", parameters);
        }

        if (caseTask.getFallbackToDefaultTenant() != null) {
            propertiesNode.put("fallback-to-default-tenant", caseTask.getFallbackToDefaultTenant());
        }

        // Always written, even when false, while most other flags here are written only when set.
        propertiesNode.put("samedeployment", caseTask.isSameDeployment());

        if (caseTask.getBusinessKey() != null) {
            propertiesNode.put("business-key", caseTask.getBusinessKey());
        }

        // Written only when true; a false value is left out of the JSON.
        if (caseTask.isInheritBusinessKey()) {
            propertiesNode.put("inherit-business-key", caseTask.isInheritBusinessKey());
        }
        
        if (caseTask.getCaseInstanceIdVariableName() != null) {
            propertiesNode.put("caseid", caseTask.getCaseInstanceIdVariableName());
        }
        
        // Outgoing connectors are looked up by the plan item's id, not the case task definition's
        // id.
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));

        // Expose settings are copied from the "exposeToObject" and "exposeAsMessage" extension
        // elements; import writes them back under the same names.
        CmmnModelJsonConverterUtil.addExposeToObjectItems(caseTask.getExtensionElements().get("exposeToObject"), "exposetoobjectitems",
                        propertiesNode, objectMapper);

        CmmnModelJsonConverterUtil.addExposeAsMessageItems(caseTask.getExtensionElements().get("exposeAsMessage"), "exposeasmessageitems",
                        propertiesNode, objectMapper);
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
                    BaseElement parentElement, Map<String, JsonNode> shapeMap, CmmnModel cmmnModel,
                    CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        CaseTask task = new CaseTask();

        // Reads the reference from "case_entry" or "caseentry".
        ModelReferenceInfo modelReferenceInfo = CmmnModelUtil.getModelReferenceInfo(elementNode, context, 
                        "case_entry",
                        "caseentry");
        
        // With an empty key, caseRef stays unset and no static marker is added.
        if (StringUtils.isNotEmpty(modelReferenceInfo.getModelKey())) {
            task.setCaseRef(modelReferenceInfo.getModelKey());

            // Each branch below adds the static marker; a reference object that carries a model id
            // gets none.
            if (modelReferenceInfo.isModelReferenceObject() && StringUtils.isEmpty(modelReferenceInfo.getModelId())) {
                // A reference object without a model id: the key was set as a static case key
                addExtensionElement("static-case-key", modelReferenceInfo.getModelKey(), task);

            } else if (modelReferenceInfo.isStaticValue() && !modelReferenceInfo.isModelReferenceObject()) {
                // A plain static value: the key was set as a static case key
                addExtensionElement("static-case-key", modelReferenceInfo.getModelKey(), task);

            } else if (!modelReferenceInfo.isModelReferenceObject()) {
                // No model reference: treated as a static key when it matches the case entry property
                String calledElementId = CommonJsonUtil.getPropertyValueAsString("case_entry", elementNode);
                // The key is compared with the raw "case_entry" string. For example, case_entry
                // "orderCase" and key "orderCase" mark the key static. A missing property makes
                // equals return false, so no marker is added.
                if (modelReferenceInfo.getModelKey().equals(calledElementId)) {
                    addExtensionElement("static-case-key", modelReferenceInfo.getModelKey(), task);
                }
            }
        }

        // Input parameters
        JsonNode processTaskInParametersNode = CommonJsonUtil.getProperty("in", elementNode);
        processTaskInParametersNode = CommonJsonUtil.validateIfNodeIsTextual(processTaskInParametersNode);
        // Parameters are set only when an "items" entry exists and is not JSON null. Otherwise the
        // task's parameter lists keep their defaults.
        if (processTaskInParametersNode != null && processTaskInParametersNode.has("items") && !processTaskInParametersNode.get("items").isNull()) {
            JsonNode inParametersNode = processTaskInParametersNode.get("items");
            List<IOParameter> inParameters = new ArrayList<>();
            readIOParameter(inParametersNode, inParameters);
            task.setInParameters(inParameters);
        }

        // Output parameters
        JsonNode processTaskOutParametersNode = CommonJsonUtil.getProperty("out", elementNode);
        processTaskOutParametersNode = CommonJsonUtil.validateIfNodeIsTextual(processTaskOutParametersNode);
        if (processTaskOutParametersNode != null && processTaskOutParametersNode.has("items") && !processTaskOutParametersNode.get("items").isNull()) {
            JsonNode outParametersNode = processTaskOutParametersNode.get("items");
            List<IOParameter> outParameters = new ArrayList<>();
            readIOParameter(outParametersNode, outParameters);
            task.setOutParameters(outParameters);
        }

        // Only ever set to true. A false or missing value leaves the field null, which export then
        // omits.
        if (CommonJsonUtil.getPropertyValueAsBoolean("fallback-to-default-tenant", elementNode)) {
            task.setFallbackToDefaultTenant(true);
        }
        
        // Only a true value changes the task; false leaves the model default.
        if (CommonJsonUtil.getPropertyValueAsBoolean("samedeployment", elementNode)) {
            task.setSameDeployment(true);
        }

        JsonNode caseTaskBusinessKey = CommonJsonUtil.getProperty("business-key", elementNode);
        // Any present node is taken as text.
        if (caseTaskBusinessKey != null) {
            task.setBusinessKey(caseTaskBusinessKey.asText());
        }

        JsonNode caseTaskInheritBusinessKey = CommonJsonUtil.getProperty("inherit-business-key", elementNode);
        if (caseTaskInheritBusinessKey != null) {
            // The JSON value is copied as is, so an explicit false is stored as false.
            task.setInheritBusinessKey(caseTaskInheritBusinessKey.asBoolean());
        }
        
        String idVariableName = CommonJsonUtil.getPropertyValueAsString("caseid", elementNode);
        // An empty or missing "caseid" leaves the variable name unset.
        if (StringUtils.isNotEmpty(idVariableName)) {
            task.setCaseInstanceIdVariableName(idVariableName);
        }

        CmmnModelJsonConverterUtil.convertJsonToExposeToObjectElements(elementNode, "exposetoobjectitems", 
                        "exposeToObject", task);
        
        CmmnModelJsonConverterUtil.convertJsonToExposeAsMessageElements(elementNode, "exposeasmessageitems", 
                        "exposeAsMessage", task);

        return task;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A property counts as handled if the parent converter knows it or it is in this class's
        // set.
        return super.isHandledDesignProperty(propertyName) || CASE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
