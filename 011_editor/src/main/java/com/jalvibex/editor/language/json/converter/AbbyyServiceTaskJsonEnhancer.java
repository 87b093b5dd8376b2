/*
 * Writes an ABBYY service task's form settings back into the editor's JSON properties, under the
 * same keys that AbbyyServiceTaskJsonConverter reads. A form-aware task supplies the key and the
 * validation flag directly. Any other task supplies only a key, taken from a formreference
 * extension element.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.constants.NamespaceConstants;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FormAwareServiceTask;
import org.flowable.bpmn.model.ServiceTask;

public class AbbyyServiceTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, NamespaceConstants
{

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context)
    {
        String formKey = null;
        // This default is written only for tasks that are not form-aware.
        String formFieldValidation = "false";

        if (serviceTask instanceof FormAwareServiceTask)
        {
            FormAwareServiceTask formAwareServiceTask = (FormAwareServiceTask) serviceTask;
            formKey = formAwareServiceTask.getFormKey();
            // The validation value may be null here. In that case Jackson's put stores a JSON null
            // rather than omitting the key.
            formFieldValidation = formAwareServiceTask.getValidateFormFields();

        } else
        {
            // When the task is not form-aware, the form key comes from the text of the first
            // formreference extension element, and any further elements are ignored.
            List<ExtensionElement> formReferenceExtensions = serviceTask.getExtensionElements().getOrDefault(AbbyyServiceTaskJsonConverter.ATTRIBUTE_FORM_REFERENCE, Collections.emptyList());
            if (!formReferenceExtensions.isEmpty())
            {
                formKey = formReferenceExtensions.get(0).getElementText();
            }
        }

        if (StringUtils.isNotEmpty(formKey))
        {
            ObjectNode formreferenceNode = propertiesNode.putObject(AbbyyServiceTaskJsonConverter.ATTRIBUTE_FORM_REFERENCE);
            // The id is derived from the key: for example, key invoice gives id importId_invoice.
            formreferenceNode.put("key", formKey).put("id", "importId_" + formKey);
        }
        // This is written even when there is no form key, so the property is present on every task
        // passed in.
        propertiesNode.put(AbbyyServiceTaskJsonConverter.ATTRIBUTE_FORM_FIELD_VALIDATION, formFieldValidation);

    }
}
