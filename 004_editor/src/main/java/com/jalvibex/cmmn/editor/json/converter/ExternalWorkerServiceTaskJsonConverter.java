/*
 * Converts CMMN external worker service tasks in both directions between the editor's JSON shape
 * form and the Flowable model. The static fill methods register this converter under the
 * "ExternalWorkerTask" stencil id and the ExternalWorkerServiceTask class, so the surrounding
 * converter can dispatch to it either way. Reading JSON builds a new task from the topic, the two
 * flags, the candidate users and groups and the in and out parameter tables. Writing JSON reads
 * the same values back from the plan item's definition. The design property set tells
 * isHandledDesignProperty which properties this converter already maps.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CollectionUtils;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExternalWorkerServiceTask;
import org.flowable.cmmn.model.IOParameter;
import org.flowable.cmmn.model.PlanItem;

/**
 * External worker task converter for Json. Example:
 *
 * <pre>
 * {
 *     "resourceId": "sid-ab45d798-abf3-4431-9310-10f676ba9ba2",
 *     "properties": {
 *         [...]
 *         "externalworkerjobtopic": "aTopic",
 *         "externalworkerinparameter":
 *         {
 *            "items": [
 *            [...]
 *            ]
 *         }
 *     "stencil": "ExternalWorkerTask"
 * }
 * </pre>
 */
public class ExternalWorkerServiceTaskJsonConverter extends BaseChildTaskCmmnJsonConverter {

    /**
     * Property names this converter maps itself; isHandledDesignProperty adds them to the parent's
     * names. The "-run" variants of the candidate properties are listed so they also count as
     * handled.
     */
    protected static final Set<String> EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES.add("externalworkerjobtopic");
        EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES.add("externalworkercandidategroups");
        EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES.add("externalworkercandidategroups-run");
        EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES.add("externalworkercandidateusers");
        EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES.add("externalworkercandidateusers-run");
        EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES.add("externalworkerinparameter");
        EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES.add("externalworkeroutparameter");
        EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES.add("donotincludevariables");
    }

    /**
     * Registers both directions at once; calling only one of the two fill methods leaves the other
     * lookup without this converter.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
                    Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    /**
     * Keyed by the same stencil id that getStencilId returns, so reading and writing use one name.
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("ExternalWorkerTask", ExternalWorkerServiceTaskJsonConverter.class);
    }

    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(ExternalWorkerServiceTask.class, ExternalWorkerServiceTaskJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "ExternalWorkerTask";
    }

    @Override
    protected CaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
                    BaseElement parentElement, Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {
        ExternalWorkerServiceTask task = new ExternalWorkerServiceTask();
        task.setTopic(CommonJsonUtil.getPropertyValueAsString("externalworkerjobtopic", elementNode));

        // Kept in a local because it later decides whether the in parameter table is read at all.
        boolean doNotIncludeVariables = CommonJsonUtil.getPropertyValueAsBoolean("donotincludevariables", elementNode);
        task.setDoNotIncludeVariables(doNotIncludeVariables);
        // The "exclusive" flag is read here but is not in the known design property set.
        task.setExclusive(CommonJsonUtil.getPropertyValueAsBoolean("exclusive", elementNode));
        // Candidate users and groups are stored as extension elements rather than task fields, and
        // only when their text is non-empty. convertElementToJson reads them back under the same
        // names, "candidateUsers" and "candidateGroups".
        String candidateUsersValue = getRuntimeOrDefaultPropertyValue("externalworkercandidateusers", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("candidateUsers", candidateUsersValue, task);

        String candidateGroupsValue = getRuntimeOrDefaultPropertyValue("externalworkercandidategroups", elementNode);
        CmmnJsonConverterUtil.addExtensionElementIfTextNotEmpty("candidateGroups", candidateGroupsValue, task);

        // When variables are excluded, any in parameter table in the JSON is ignored and the task
        // keeps its default in parameters. Out parameters below are still read either way.
        if (!doNotIncludeVariables) {
            JsonNode processTaskInParametersNode = CommonJsonUtil.getProperty("externalworkerinparameter", elementNode);
            processTaskInParametersNode = CommonJsonUtil.validateIfNodeIsTextual(processTaskInParametersNode);
            // Parameters are only set when an "items" entry exists and is not JSON null; a missing
            // table or "items": null leaves the task's lists untouched.
            if (processTaskInParametersNode != null && processTaskInParametersNode.has("items") && !processTaskInParametersNode.get("items").isNull()) {
                JsonNode inParametersNode = processTaskInParametersNode.get("items");
                List<IOParameter> inParameters = new ArrayList<>();
                readIOParameter(inParametersNode, inParameters);
                task.setInParameters(inParameters);
            }
        }

        // Read regardless of donotincludevariables, unlike the in parameters above.
        JsonNode processTaskOutParametersNode = CommonJsonUtil.getProperty("externalworkeroutparameter", elementNode);
        processTaskOutParametersNode = CommonJsonUtil.validateIfNodeIsTextual(processTaskOutParametersNode);
        if (processTaskOutParametersNode != null && processTaskOutParametersNode.has("items") && !processTaskOutParametersNode.get("items").isNull()) {
            JsonNode outParametersNode = processTaskOutParametersNode.get("items");
            List<IOParameter> outParameters = new ArrayList<>();
            readIOParameter(outParametersNode, outParameters);
            task.setOutParameters(outParameters);
        }

        return task;
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        // Here the element is a PlanItem whose definition must be an ExternalWorkerServiceTask;
        // any other type fails with a ClassCastException on these casts.
        PlanItem planItem = (PlanItem) baseElement;
        ExternalWorkerServiceTask externalWorkerServiceTask = (ExternalWorkerServiceTask) planItem.getPlanItemDefinition();
        setPropertyValue("externalworkerjobtopic", externalWorkerServiceTask.getTopic(), propertiesNode);
        // Both flags are always written as JSON booleans, so false values appear explicitly in the
        // output.
        propertiesNode.put("donotincludevariables", externalWorkerServiceTask.isDoNotIncludeVariables());
        propertiesNode.put("exclusive", externalWorkerServiceTask.isExclusive());

        setPropertyValue("externalworkercandidateusers", getExtensionElementValue("candidateUsers", externalWorkerServiceTask), propertiesNode);
        setPropertyValue("externalworkercandidategroups", getExtensionElementValue("candidateGroups", externalWorkerServiceTask), propertiesNode);

        // Tasks whose "stencilid" extension element is "RpaFrameworkTask" get special handling.
        // Their in parameter with target "__rpaFrameworkTaskName" is shown as its own
        // "rpaframeworktaskname" property instead of a row in the parameter table.
        boolean isRpaFrameworkTask = "RpaFrameworkTask".equals(getExtensionElementValue("stencilid", externalWorkerServiceTask));
        if (isRpaFrameworkTask) {
            IOParameter rpaFrameworkTaskNameParameter = null;
            // Only the first parameter with that target is used; the break stops the search there.
            for (IOParameter inParameter : externalWorkerServiceTask.getInParameters()) {
                if ("__rpaFrameworkTaskName".equals(inParameter.getTarget())) {
                    rpaFrameworkTaskNameParameter = inParameter;
                    break;
                }
            }

            if (rpaFrameworkTaskNameParameter != null) {
                setPropertyValue("rpaframeworktaskname", rpaFrameworkTaskNameParameter.getSourceExpression(), propertiesNode);
                // Removed from the in parameter list before the table is built below, so the name
                // is not written a second time as a parameter row.
                externalWorkerServiceTask.getInParameters().remove(rpaFrameworkTaskNameParameter);
            }
        }

        // An empty or missing list writes no property at all rather than an empty table. The same
        // holds for the out parameters.
        if (CollectionUtils.isNotEmpty(externalWorkerServiceTask.getInParameters())) {
            ObjectNode parameters = createIOParameterJsonValue(externalWorkerServiceTask.getInParameters());
            propertiesNode.set("externalworkerinparameter", parameters);
        }
        if (CollectionUtils.isNotEmpty(externalWorkerServiceTask.getOutParameters())) {
            ObjectNode parameters = createIOParameterJsonValue(externalWorkerServiceTask.getOutParameters());
            propertiesNode.set("externalworkeroutparameter", parameters);
        }
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // Delegating to the parent first keeps the common properties handled and only adds this
        // converter's names on top.
        return super.isHandledDesignProperty(propertyName) || EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
