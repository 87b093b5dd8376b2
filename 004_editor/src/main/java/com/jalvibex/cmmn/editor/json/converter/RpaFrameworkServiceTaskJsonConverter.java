/*
 * Turns the editor's RPA framework task shape into a CMMN external worker service task. The parent
 * converter builds the task, and this class then adds one input parameter carrying the configured
 * task name. The static fill methods register the converter only in the JSON-to-CMMN map.
 * Conversion back to JSON writes nothing. The known design properties extend the parent's external
 * worker set, so the task name property is also reported as handled.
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
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExternalWorkerServiceTask;
import org.flowable.cmmn.model.IOParameter;

public class RpaFrameworkServiceTaskJsonConverter extends ExternalWorkerServiceTaskJsonConverter {

    /**
     * Filled once in the static block and read only by isHandledDesignProperty.
     */
    private static final Set<String> RPA_FRAMEWORK_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    /**
     * Target variable of the input parameter that passes the task name to the external worker.
     */
    public static final String VARIABLE_RPA_FRAMEWORK_TASK_NAME = "__rpaFrameworkTaskName";

    static {

        // The parent's properties are copied first, so this set is always a superset of the
        // external worker set.
        RPA_FRAMEWORK_TASK_KNOWN_DESIGN_PROPERTIES.addAll(EXTERNAL_WORKER_TASK_KNOWN_DESIGN_PROPERTIES);
        RPA_FRAMEWORK_TASK_KNOWN_DESIGN_PROPERTIES.add("rpaframeworktaskname");
    }

    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
                                 Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        // The key must equal the value returned by getStencilId so that shapes of this stencil are
        // routed to this converter.
        convertersToBpmnMap.put("RpaFrameworkTask", RpaFrameworkServiceTaskJsonConverter.class);
    }

    /**
     * Adds no entry, so no CMMN element class is mapped to this converter for the reverse
     * direction.
     */
    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        // Nothing for now
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "RpaFrameworkTask";
    }

    @Override
    protected CaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
                                               BaseElement parentElement, Map<String, JsonNode> shapeMap,
                                               CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        // The cast depends on the parent returning an ExternalWorkerServiceTask; the parent has
        // already applied every shared external worker property.
        ExternalWorkerServiceTask externalWorkerServiceTask = (ExternalWorkerServiceTask) super.convertJsonToElement(elementNode, modelNode,
                processor, parentElement, shapeMap, cmmnModel, cmmnModelIdHelper, context);

        String taskName = CommonJsonUtil.getPropertyValueAsString("rpaframeworktaskname", elementNode);
        // A missing or empty task name adds no parameter, leaving the task exactly as the parent
        // built it.
        if (StringUtils.isNotEmpty(taskName)) {

            IOParameter inParameter = new IOParameter();
            // The name is stored as a source expression rather than a plain source, so a value
            // such as openInvoice becomes an in parameter from expression openInvoice to
            // __rpaFrameworkTaskName.
            inParameter.setSourceExpression(taskName);
            inParameter.setTarget(VARIABLE_RPA_FRAMEWORK_TASK_NAME);

            externalWorkerServiceTask.addInParameter(inParameter);
        }

        return externalWorkerServiceTask;
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor,
                                        BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {

        // Nothing is written back to JSON for this task
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A property counts as handled if the parent handles it or if it is in the RPA set.
        return super.isHandledDesignProperty(propertyName) || RPA_FRAMEWORK_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
