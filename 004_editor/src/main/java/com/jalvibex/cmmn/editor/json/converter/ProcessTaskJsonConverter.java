/*
 * Converts a CMMN process task plan item to and from the editor's JSON properties.
 * convertElementToJson reads the ProcessTask behind a PlanItem and writes its process reference,
 * in and out parameters, tenant fallback, deployment flag, business key settings, process id
 * variable, outgoing connectors and expose items. convertJsonToElement reads the same property
 * names back into a new ProcessTask. The "static-process-key" extension element links the two
 * directions: import adds it when the reference is a plain key, and export, finding it equal to
 * the reference, writes that key directly instead of handing the reference to CmmnModelUtil. The
 * static fill methods register the converter under the stencil id "ProcessTask" and under the
 * ProcessTask model class.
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
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.IOParameter;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.ProcessTask;

public class ProcessTaskJsonConverter extends BaseChildTaskCmmnJsonConverter {

    /**
     * Property names this converter reads or writes; isHandledDesignProperty reports them as
     * handled on top of the names the base class accepts. "processentry" appears only as the
     * second name given to getModelReferenceInfo.
     */
    protected static final Set<String> PROCESS_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("processentry");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("entry");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("entry-run");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("in");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("out");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("fallback-to-default-tenant");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("exposetoobjectitems");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("exposeasmessageitems");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("business-key");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("inherit-business-key");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("processid");
        PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        
    }

    /**
     * Fills both lookup maps; the JSON-side key "ProcessTask" is the same string getStencilId
     * returns, so an element exported here is routed back to this converter on import.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("ProcessTask", ProcessTaskJsonConverter.class);
    }

    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(ProcessTask.class, ProcessTaskJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "ProcessTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement,
            CmmnModel cmmnModel, JsonConversionContext context) {

        // Both casts assume a PlanItem whose definition is a ProcessTask; any other element throws
        // ClassCastException.
        PlanItem planItem = (PlanItem) baseElement;
        ProcessTask processTask = (ProcessTask) planItem.getPlanItemDefinition();

        // An expression reference takes precedence over the plain process ref; with expression
        // "${key}" and ref "order", the value used is "${key}".
        String processRefValue = null;
        if (StringUtils.isNotEmpty(processTask.getProcessRefExpression())) {
            processRefValue = processTask.getProcessRefExpression();

        } else {
            processRefValue = processTask.getProcessRef();

        }

        // When both are empty, no "entry" or "entry-run" property is written.
        if (StringUtils.isNotEmpty(processRefValue)) {
            String staticProcessKeyValue = getExtensionElementValue("static-process-key", processTask);
            // With static key "order" and reference "order", the output is entry {"key":"order"}
            // plus entry-run "order"; if the reference were "${key}" instead, the keys differ and
            // the reference goes to CmmnModelUtil with ModelType.bpmn.
            if (StringUtils.isNotEmpty(staticProcessKeyValue) && staticProcessKeyValue.equals(processRefValue)) {
                ObjectNode refNode = propertiesNode.putObject("entry");
                refNode.put("key", staticProcessKeyValue);
                propertiesNode.put("entry-run", staticProcessKeyValue);

            } else {
                CmmnModelUtil.addModelInformationToJson(processTask, processRefValue, ModelType.bpmn, propertiesNode, "entry", context);
            }
        }

        // Parameter lists are written only when CollectionUtils finds them non-empty, so an empty
        // list leaves no "in" or "out" property.
        if (CollectionUtils.isNotEmpty(processTask.getInParameters())) {
            ObjectNode parameters = createIOParameterJsonValue(processTask.getInParameters());
            propertiesNode.set("in", parameters);
        }

        if (CollectionUtils.isNotEmpty(processTask.getOutParameters())) {
            ObjectNode parameters = createIOParameterJsonValue(processTask.getOutParameters());
            propertiesNode.set("out", parameters);
        }

        // The flag is a nullable object; null leaves the property out, keeping "not set" apart
        // from false.
        if (processTask.getFallbackToDefaultTenant() != null) {
            propertiesNode.put("fallback-to-default-tenant", processTask.getFallbackToDefaultTenant());
        }
        
        // Written on every export, including false, unlike the optional properties around it.
        propertiesNode.put("samedeployment", processTask.isSameDeployment());
        if (processTask.getBusinessKey() != null) {
            propertiesNode.put("business-key", processTask.getBusinessKey());
        }
        
        // Written only when true; a missing property leads import to leave the task's default
        // untouched.
        if (processTask.isInheritBusinessKey()) {
            propertiesNode.put("inherit-business-key", processTask.isInheritBusinessKey());
        }

        if (processTask.getProcessInstanceIdVariableName() != null) {
            propertiesNode.put("processid", processTask.getProcessInstanceIdVariableName());
        }
        
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));

        // Extension element lists are looked up by the keys "exposeToObject" and
        // "exposeAsMessage", the same names the import side passes when it rebuilds them.
        CmmnModelJsonConverterUtil.addExposeToObjectItems(processTask.getExtensionElements().get("exposeToObject"), "exposetoobjectitems", propertiesNode, objectMapper);
        CmmnModelJsonConverterUtil.addExposeAsMessageItems(processTask.getExtensionElements().get("exposeAsMessage"), "exposeasmessageitems", propertiesNode, objectMapper);
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement,
            Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        ProcessTask task = new ProcessTask();

        // The reference is read from "entry", with "processentry" as the alternative name.
        ModelReferenceInfo modelReferenceInfo = CmmnModelUtil.getModelReferenceInfo(elementNode, context, "entry", "processentry");
        // Three cases add the static key: a reference object without a model id; a static value
        // that is not a reference object; or a non-object value whose key equals the raw "entry"
        // string. In any other case only processRef is set, so export later routes the reference
        // through CmmnModelUtil.
        if (StringUtils.isNotEmpty(modelReferenceInfo.getModelKey())) {
            task.setProcessRef(modelReferenceInfo.getModelKey());
            
            if (modelReferenceInfo.isModelReferenceObject() && StringUtils.isEmpty(modelReferenceInfo.getModelId())) {
                addExtensionElement("static-process-key", modelReferenceInfo.getModelKey(), task);

            } else if (modelReferenceInfo.isStaticValue() && !modelReferenceInfo.isModelReferenceObject()) {
                addExtensionElement("static-process-key", modelReferenceInfo.getModelKey(), task);

            } else if (!modelReferenceInfo.isModelReferenceObject()) {
                String calledElementId = CommonJsonUtil.getPropertyValueAsString("entry", elementNode);
                if (modelReferenceInfo.getModelKey().equals(calledElementId)) {
                    addExtensionElement("static-process-key", modelReferenceInfo.getModelKey(), task);
                }
            }
        }

        // Parameters are expected as an object holding an "items" node; a missing property, a
        // missing "items" or a JSON null leaves the task's in parameters unset.
        JsonNode processTaskInParametersNode = CommonJsonUtil.getProperty("in", elementNode);
        processTaskInParametersNode = CommonJsonUtil.validateIfNodeIsTextual(processTaskInParametersNode);
        if (processTaskInParametersNode != null && processTaskInParametersNode.has("items") && !processTaskInParametersNode.get("items").isNull()) {

            JsonNode inParametersNode = processTaskInParametersNode.get("items");
            List<IOParameter> inParameters = new ArrayList<>();
            readIOParameter(inParametersNode, inParameters);
            task.setInParameters(inParameters);
        }

        JsonNode processTaskOutParametersNode = CommonJsonUtil.getProperty("out", elementNode);
        processTaskOutParametersNode = CommonJsonUtil.validateIfNodeIsTextual(processTaskOutParametersNode);
        if (processTaskOutParametersNode != null && processTaskOutParametersNode.has("items") && !processTaskOutParametersNode.get("items").isNull()) {

            JsonNode outParametersNode = processTaskOutParametersNode.get("items");
            List<IOParameter> outParameters = new ArrayList<>();
            readIOParameter(outParametersNode, outParameters);
            task.setOutParameters(outParameters);
        }

        // Only true is copied; false or a missing property keeps the task default.
        if (CommonJsonUtil.getPropertyValueAsBoolean("fallback-to-default-tenant", elementNode)) {
            task.setFallbackToDefaultTenant(true);
        }
        
        if (CommonJsonUtil.getPropertyValueAsBoolean("samedeployment", elementNode)) {
            task.setSameDeployment(true);
        }
        
        JsonNode caseTaskBusinessKey = CommonJsonUtil.getProperty("business-key", elementNode);
        if (caseTaskBusinessKey != null) {
            // Any present node is stored as text, so a numeric value such as 42 becomes "42".
            task.setBusinessKey(caseTaskBusinessKey.asText());
        }
        
        JsonNode caseTaskInheritBusinessKey = CommonJsonUtil.getProperty("inherit-business-key", elementNode);
        if (caseTaskInheritBusinessKey != null) {
            // Jackson's asBoolean gives true for a boolean true or the text "true" and false for
            // most other values.
            task.setInheritBusinessKey(caseTaskInheritBusinessKey.asBoolean());
        }
       
        String idVariableName = CommonJsonUtil.getPropertyValueAsString("processid", elementNode);
        // An empty variable name is skipped, matching export, which writes the property only when
        // it is non-null.
        if (StringUtils.isNotEmpty(idVariableName)) {
        	task.setProcessInstanceIdVariableName(idVariableName);
        }

        CmmnModelJsonConverterUtil.convertJsonToExposeToObjectElements(elementNode, "exposetoobjectitems","exposeToObject", task);
        CmmnModelJsonConverterUtil.convertJsonToExposeAsMessageElements(elementNode, "exposeasmessageitems","exposeAsMessage", task);
        return task;
    }
    
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) ||
                PROCESS_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
