/*
 * Writes the form settings of a ServiceTask into an editor properties node. It reads them from a
 * FormAwareServiceTask or, failing that, from the first 'formreference' extension element. A
 * non-empty form key becomes a 'formreference' object, and 'formfieldvalidation' is written every
 * time.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.FormAwareServiceTask;
import org.flowable.cmmn.model.ServiceTask;

public class AbbyyServiceTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, EditorJsonConstants {

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        String formKey = null;
        // Default used when the task is not form aware, so plain service tasks always get 'false'.
        String formValidation = "false";
        if (serviceTask instanceof FormAwareServiceTask formAwareServiceTask) {
            formKey = formAwareServiceTask.getFormKey();
            formValidation = formAwareServiceTask.getValidateFormFields();
        } else {
            // A missing "formreference" entry yields an empty list, and only the first element's
            // text is used.
            List<ExtensionElement> extensionElements = serviceTask
                    .getExtensionElements()
                    .getOrDefault("formreference", Collections.emptyList());

            if (!extensionElements.isEmpty()) {
                formKey = extensionElements.get(0).getElementText();
            }
        }

        if (StringUtils.isNotEmpty(formKey)) {
            // For a form key 'invoice' this writes an object with key 'invoice' and id
            // 'importId_invoice'.
            propertiesNode.putObject("formreference").put("key", formKey).put("id", "importId_" + formKey);
        }
        
        propertiesNode.put("formfieldvalidation", formValidation);
    }
}
