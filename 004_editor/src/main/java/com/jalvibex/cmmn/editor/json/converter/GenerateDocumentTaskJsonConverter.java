/*
 * Turns an editor JSON shape with stencil id GenerateDocumentTask into a Flowable CMMN ServiceTask
 * that calls the delegate expression ${generateDocumentService} and stores its settings as
 * Flowable extension elements. Conversion here runs in one direction only: convertJsonToElement
 * builds the task, convertElementToJson throws, and fillCmmnTypes registers no model class.
 * GenerateDocumentTaskJsonEnhancer uses the same constants to read those extension elements back
 * into JSON properties, so renaming a constant changes both directions at once.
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
import org.flowable.cmmn.model.ServiceTask;

public class GenerateDocumentTaskJsonConverter extends BaseCmmnJsonConverter {

    public static final String PROPERTY_TEMPLATE_MODEL = "templatemodel";
    public static final String PROPERTY_TEMPLATE_KEY = "templatekey";
    public static final String PROPERTY_OUTPUT_DOCUMENT_NAME = "outputdocumentname";
    public static final String PROPERTY_PDF_COMPLIANCE = "pdfcompliance";
    public static final String PROPERTY_OUTPUT_DOCUMENT_TYPE = "outputdocumenttype";
    public static final String PROPERTY_OUTPUT_VARIABLE_NAME = "outputvariablename";
    public static final String PROPERTY_CONTEXT_OBJECT_NAME = "contextobjectname";
    public static final String PROPERTY_OUTPUT_DOCUMENT_TYPE_VALUE_PDF = "pdf";
    public static final String PROPERTY_PDF_COMPLIANCE_VALUE_NONE = "none";

    /**
     * Extra design property names that isHandledDesignProperty reports as handled, on top of the
     * base and service task sets; the static block below fills it once.
     */
    private static final Set<String> GENERATE_DOCUMENT_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    public static final String ELEMENT_TEMPLATE_KEY = "templateKey";
    public static final String ELEMENT_OUTPUT_DOCUMENT_NAME = "outputDocumentName";
    public static final String ELEMENT_OUTPUT_DOCUMENT_TYPE = "outputDocumentType";
    public static final String ELEMENT_OUTPUT_PDF_COMPLIANCE = "pdfCompliance";
    public static final String ELEMENT_OUTPUT_VARIABLE_NAME = "outputVariableName";
    public static final String ELEMENT_CONTEXT_OBJECT_NAME = "contextObjectName";
    public static final String ELEMENT_SAME_DEPLOYMENT = "sameDeployment";

    static {
        GENERATE_DOCUMENT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_TEMPLATE_MODEL);
        // "samedeployment" is written as a literal here, in convertJsonToElement and in the
        // enhancer, and all three spellings must match for the flag to round-trip.
        GENERATE_DOCUMENT_TASK_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        GENERATE_DOCUMENT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_PDF_COMPLIANCE);
    }

    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
        Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap) {
        // This key must equal the value of getStencilId, or shapes with this stencil would not be
        // routed to this converter.
        convertersToCmmnMap.put("GenerateDocumentTask", GenerateDocumentTaskJsonConverter.class);
    }

    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        // No CMMN type as this is a specialized service task
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "GenerateDocumentTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement,
        CmmnModel cmmnModel, JsonConversionContext context) {
        // The task built on import is a plain ServiceTask, so export is expected to go through the
        // service task path, and reaching this method signals a wrong routing.
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement,
        Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        // The fixed type, implementation type and delegate expression make every generated task
        // resolve the same expression at runtime. The serviceTaskType extension
        // "generate-document" tells this task apart from other delegate-expression service tasks.
        ServiceTask task = new ServiceTask();
        task.setType("java");
        task.setImplementationType("delegateExpression");
        task.setImplementation("${generateDocumentService}");
        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("serviceTaskType", "generate-document"));

        String templateKey = null;
        // The templateModelKey field of the templatemodel object is tried first. If that field is
        // absent, Jackson's path() gives a missing node whose asText() is "", so the code falls
        // back to the plain templatekey property. Example:
        // {"templatemodel":{"templateModelKey":"invoice"}} yields "invoice" even when templatekey
        // is also set.
        JsonNode templateModelMap = CommonJsonUtil.getProperty(PROPERTY_TEMPLATE_MODEL, elementNode);
        if (templateModelMap != null && !templateModelMap.isNull() && !templateModelMap.isMissingNode()) {
            templateKey = templateModelMap.path("templateModelKey").asText();
        }

        if (StringUtils.isEmpty(templateKey)) {
            templateKey = CommonJsonUtil.getPropertyValueAsString(PROPERTY_TEMPLATE_KEY, elementNode);
        }
        // Each optional setting is added only when it is non-empty, so a missing or blank property
        // creates no extension element.
        if (StringUtils.isNotEmpty(templateKey)) {
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_TEMPLATE_KEY, templateKey));
        }
        String outputDocumentName = CommonJsonUtil.getPropertyValueAsString(PROPERTY_OUTPUT_DOCUMENT_NAME, elementNode);
        if (StringUtils.isNotEmpty(outputDocumentName)) {
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_OUTPUT_DOCUMENT_NAME, outputDocumentName));
        }
        String outputDocumentType = CommonJsonUtil.getPropertyValueAsString(PROPERTY_OUTPUT_DOCUMENT_TYPE, elementNode);
        if (StringUtils.isNotEmpty(outputDocumentType)) {
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_OUTPUT_DOCUMENT_TYPE, outputDocumentType));
        }

        String pdfCompliance = CommonJsonUtil.getPropertyValueAsString(PROPERTY_PDF_COMPLIANCE, elementNode);
        // Compliance is written only when the output type is "pdf" in any letter case and the
        // compliance value is not "none". For example, type "docx" with any compliance adds
        // nothing, and so does type "PDF" with "None".
        if (StringUtils.isNotEmpty(pdfCompliance) && PROPERTY_OUTPUT_DOCUMENT_TYPE_VALUE_PDF.equalsIgnoreCase(outputDocumentType) &&
            !PROPERTY_PDF_COMPLIANCE_VALUE_NONE.equalsIgnoreCase(pdfCompliance)) {
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_OUTPUT_PDF_COMPLIANCE, pdfCompliance));
        }

        String outputVariableName = CommonJsonUtil.getPropertyValueAsString(PROPERTY_OUTPUT_VARIABLE_NAME, elementNode);
        if (StringUtils.isNotEmpty(outputVariableName)) {
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_OUTPUT_VARIABLE_NAME, outputVariableName));
        }
        String contextObjectName = CommonJsonUtil.getPropertyValueAsString(PROPERTY_CONTEXT_OBJECT_NAME, elementNode);
        if (StringUtils.isNotEmpty(contextObjectName)) {
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_CONTEXT_OBJECT_NAME, contextObjectName));
        }

        // Missing defaults to false, and the element is added only for true, so its text is always
        // "true" and a missing element means false.
        boolean sameDeployment = CommonJsonUtil.getPropertyValueAsBoolean("samedeployment", elementNode, false);
        if (sameDeployment) {
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_SAME_DEPLOYMENT, Boolean.toString(sameDeployment)));
        }

        return task;
    }

    /**
     * Because the element produced is a service task, a property counts as handled if the base
     * converter, this converter's own set or the shared service task set knows it.
     */
    @Override
    protected boolean isHandledDesignProperty(final String propertyName) {
        return super.isHandledDesignProperty(propertyName) ||
            GENERATE_DOCUMENT_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName) ||
            ServiceTaskJsonConverter.SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
