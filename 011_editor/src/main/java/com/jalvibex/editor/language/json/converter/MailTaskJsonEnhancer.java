/*
 * Fills the editor's "email" object for a mail service task. enhanceJson first copies the matching
 * field extensions, then sets bodyType to html when an html field was written, and finally adds
 * the subject and body template references. The body template check runs last, so a body template
 * replaces an html bodyType with "template".
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.json.common.service.JsonConversionContext;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.FieldExtension;
import org.flowable.bpmn.model.ServiceTask;

/**
 * Writes a mail service task into the editor's "email" property: the mail fields from the field
 * extensions (a string value wins over an expression) and the subject and body template models.
 */
public class MailTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer {

    /**
     * Field names are matched case-insensitively against the extensions. The JSON keys always use
     * the lower-case spelling listed here.
     */
    protected static final String[] MAIL_FIELDS = { "to", "from", "cc", "bcc", "subject", "text", "html", "charset", "headers", "attachments" };

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        ObjectNode emailNode = propertiesNode.putObject("email");
        for (String fieldName : MAIL_FIELDS) {
            // Each field name scans every extension. When two extensions match one name, the later
            // non-empty value overwrites the earlier.
            for (FieldExtension field : serviceTask.getFieldExtensions()) {
                if (fieldName.equalsIgnoreCase(field.getFieldName())) {
                    // Example: string value "a@b" with expression "${x}" gives "a@b". An empty or
                    // null string value falls back to the expression, and if both are empty the
                    // key is left out.
                    String value = StringUtils.defaultIfEmpty(field.getStringValue(), field.getExpression());
                    if (StringUtils.isNotEmpty(value)) {
                        emailNode.put(fieldName, value);
                    }
                }
            }
        }
        if (emailNode.has("html")) {
            emailNode.put("bodyType", "html");
        }

        addTemplateModel(emailNode, serviceTask, context, "subjectTemplateModelKey", "subjectTemplateModel");
        if (addTemplateModel(emailNode, serviceTask, context, "bodyTemplateModelKey", "bodyTemplateModel")) {
            emailNode.put("bodyType", "template");
        }
    }

    protected boolean addTemplateModel(ObjectNode emailNode, ServiceTask serviceTask, JsonConversionContext context,
            String extensionElementName, String jsonPropertyName) {

        // When the key text is empty, nothing is written and false is returned. The caller uses
        // the result to decide bodyType.
        String templateKey = BpmnConverterUtil.getExtensionElementText(extensionElementName, serviceTask);
        if (StringUtils.isEmpty(templateKey)) {
            return false;
        }

        ObjectNode templateNode = emailNode.putObject(jsonPropertyName);
        templateNode.put("templateModelKey", templateKey);
        // The model id is added only when a context is given and it knows a template model for
        // this key. Otherwise only the key is written.
        if (context != null && context.hasModelInfoForKey(templateKey, ModelType.template)) {
            templateNode.put("templateModelId", context.getModelInfoByKey(templateKey, ModelType.template).getId());
        }
        // parseBoolean returns false for missing or non-"true" text, so this flag is written for
        // every template that has a key.
        templateNode.put("templateModelKeySameDeployment",
                Boolean.parseBoolean(BpmnConverterUtil.getExtensionElementText(extensionElementName + "SameDeployment", serviceTask)));
        return true;
    }
}
