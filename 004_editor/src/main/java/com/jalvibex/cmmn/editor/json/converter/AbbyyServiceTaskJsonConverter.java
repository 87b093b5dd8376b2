/*
 * Converts an editor shape with this stencil id into a Flowable CMMN ServiceTask that runs a fixed
 * delegate expression and is tagged with a serviceTaskType extension element. fillTypes maps the
 * JSON stencil id to this class, but fillCmmnTypes adds nothing, so no model element class maps
 * back here, and convertElementToJson does no work. When the shape carries a form key, the task
 * becomes a FormAwareServiceTask with optional field validation; otherwise a plain ServiceTask is
 * built. isHandledDesignProperty adds the two form properties to the ones the base class accepts.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnFormUtil;
import com.jalvibex.editor.language.json.model.FormInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.FormAwareServiceTask;
import org.flowable.cmmn.model.ServiceTask;

public class AbbyyServiceTaskJsonConverter extends BaseCmmnJsonConverter {

    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VALUE = "value";

    /**
     * Filled once in the static block below and only read afterwards, by isHandledDesignProperty.
     */
    private static final Set<String> ABBYY_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        ABBYY_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("formreference");
        ABBYY_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("formfieldvalidation");
    }

    public static void fillTypes(
            Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap
    ) {
        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(
            Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap
    ) {
        convertersToCmmnMap.put("ABBYYServiceTask", AbbyyServiceTaskJsonConverter.class);
    }

    public static void fillCmmnTypes(
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap
    ) {
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "ABBYYServiceTask";
    }

    @Override
    protected void convertElementToJson(
            ObjectNode elementNode,
            ObjectNode propertiesNode,
            ActivityProcessor processor,
            BaseElement baseElement,
            CmmnModel cmmnModel,
            JsonConversionContext context
    ) {
        // no-op
    }

    @Override
    protected BaseElement convertJsonToElement(
            JsonNode elementNode,
            JsonNode modelNode,
            ActivityProcessor processor,
            BaseElement parentElement,
            Map<String, JsonNode> shapeMap,
            CmmnModel cmmnModel,
            CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper,
            ModelConversionContext context
    ) {

        // Form info is looked up through CmmnFormUtil with the property names 'formreference' and
        // 'formkey'. Only its form key decides which task class is built below.
        FormInfo formInfo = CmmnFormUtil.getFormInfo(elementNode, context, "formreference", "formkey");

        ServiceTask task;
        // A null or empty form key yields a plain ServiceTask, so a 'formfieldvalidation' value is
        // ignored for shapes that have no form.
        if (StringUtils.isNotEmpty(formInfo.getFormKey())) {
            FormAwareServiceTask formAwareTask = new FormAwareServiceTask();
            formAwareTask.setFormKey(formInfo.getFormKey());
            String formFieldValidation = CommonJsonUtil.getPropertyValueAsString("formfieldvalidation", elementNode);
            // Validation is set only when the property has text; otherwise the task keeps its own
            // default.
            if (StringUtils.isNotEmpty(formFieldValidation)) {
                formAwareTask.setValidateFormFields(formFieldValidation);
            }
            task = formAwareTask;

        } else {
            task = new ServiceTask();
        }

        // These settings apply to both branches, so every task from this converter resolves its
        // implementation from the same delegate expression and carries the same serviceTaskType
        // extension element.
        task.setType("java");
        task.setImplementationType("delegateExpression");
        task.setImplementation("${flowablePlatformAbbyyService}");
        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("serviceTaskType", "abbyy"));

        return task;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName) || ABBYY_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
