/*
 * Turns the editor's ABBYYServiceTask shape into a BPMN service task that runs through the
 * flowablePlatformAbbyyService delegate expression. fillJsonTypes registers the class by stencil
 * id for the JSON-to-BPMN direction only, because fillBpmnTypes maps no element class. The
 * overridden hooks feed BaseCustomServiceTaskJsonConverter. createServiceTask supplies a
 * FormAwareServiceTask, and setCustomProperties marks it as type abbyy and fills in the form key
 * and the field-validation flag read from the shape.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.editor.language.json.converter.util.BpmnFormUtil;
import com.jalvibex.editor.language.json.model.FormInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.FormAwareServiceTask;
import org.flowable.bpmn.model.ServiceTask;

public class AbbyyServiceTaskJsonConverter extends BaseCustomServiceTaskJsonConverter
{

    // Extension ids
    protected static final String EXTENSION_ID = "ABBYYServiceTask";

    // Extension attributes
    protected static final String ATTRIBUTE_FORM_REFERENCE = "formreference";
    protected static final String ATTRIBUTE_FORM_FIELD_VALIDATION = "formfieldvalidation";

    /**
     * This holds the shape properties this converter consumes itself; isHandledDesignProperty adds
     * them to the base class's set.
     */
    private static final Set<String> ABBYY_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();
    static
    {
        ABBYY_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add(ATTRIBUTE_FORM_REFERENCE);
        ABBYY_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add(ATTRIBUTE_FORM_FIELD_VALIDATION);
    }

    /**
     * This registers the converter in both maps, one per conversion direction, by calling the two
     * methods below.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
                                 Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap)
    {
        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap)
    {
        convertersToBpmnMap.put(EXTENSION_ID, AbbyyServiceTaskJsonConverter.class);
    }

    /**
     * Nothing is registered here, so no BPMN element class resolves to this converter.
     */
    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap)
    {
    }

    @Override
    protected String getDelegateExpression()
    {
        return "${flowablePlatformAbbyyService}";
    }

    @Override
    protected String getType()
    {
        // This hook gives no type; setCustomProperties sets the type to abbyy directly on the
        // task.
        return null;
    }

    @Override
    protected String getExtensionId()
    {
        return EXTENSION_ID;
    }

    @Override
    protected ServiceTask createServiceTask()
    {
        // This must stay a FormAwareServiceTask, because setCustomProperties casts the task to
        // that class without checking.
        return new FormAwareServiceTask();
    }

    @Override
    protected void setCustomProperties(ServiceTask task, JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap, ModelConversionContext context)
    {
        task.setType("abbyy");

        FormAwareServiceTask formAwareServiceTask = (FormAwareServiceTask) task;
        // The form data is looked up through BpmnFormUtil from the element's formreference
        // property.
        FormInfo formInfo = BpmnFormUtil.getFormInfo(elementNode, context, ATTRIBUTE_FORM_REFERENCE, "formkey");
        // The validation flag is read only when a form key was found, so a shape without a form
        // leaves both fields unset. An empty validation value keeps the task's default.
        if (StringUtils.isNotEmpty(formInfo.getFormKey()))
        {
            formAwareServiceTask.setFormKey(formInfo.getFormKey());
            String validateFormFields = CommonJsonUtil.getPropertyValueAsString(ATTRIBUTE_FORM_FIELD_VALIDATION, elementNode);
            if (StringUtils.isNotEmpty(validateFormFields))
            {
                formAwareServiceTask.setValidateFormFields(validateFormFields);
            }
        }
    }

    @Override
    protected String getStencilId(BaseElement baseElement)
    {
        // The stencil id is fixed and does not depend on the element passed in.
        return EXTENSION_ID;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName)
    {
        // A property counts as handled when the base class handles it or when it is formreference
        // or formfieldvalidation.
        return super.isHandledDesignProperty(propertyName) ||
                ABBYY_SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
