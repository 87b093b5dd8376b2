/*
 * Turns the editor's "EmailTask" JSON into a ServiceTask of type "mail" whose field extensions
 * hold the mail settings. The converter is registered only for the JSON-to-model direction, and
 * its export method throws, because in the model a mail task is a plain ServiceTask. The subject
 * and the html body each come either from a plain field or from a template model; with a template,
 * the field becomes an expression and the template key, id and same-deployment flag are stored as
 * Flowable extension elements. MailTaskJsonEnhancer reads those same extension names back when a
 * mail service task is exported.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.CmmnJsonToExtensionElementUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ServiceTask;

public class MailTaskJsonConverter extends BaseCmmnJsonConverter {

    /**
     * Design property names reported as handled by isHandledDesignProperty, added to the parent's
     * set.
     */
    protected static final Set<String> MAIL_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("to");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("from");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("subject");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("cc");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("bcc");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("text");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("html");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("charset");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("headers");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("attachments");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("subjectTemplateModel");
        MAIL_TASK_KNOWN_DESIGN_PROPERTIES.add("bodyTemplateModel");
    }

    /**
     * Only the stencil id is registered; no model class maps to this converter, so export never
     * routes here by element type.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap) {
        fillJsonTypes(convertersToCmmnMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap) {
        convertersToCmmnMap.put("EmailTask", MailTaskJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "EmailTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        
        // Reached only if export is routed to this converter, which the registration above avoids;
        // mail tasks are exported as service tasks.
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }

    @Override
    protected CaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement, 
            Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {
        
        ServiceTask task = new ServiceTask();
        // The "mail" type is what marks this ServiceTask as a mail task; the fields below only
        // make sense with it.
        task.setType("mail");

        // All mail settings sit nested under the "email" property; when that node is null, the
        // result is a bare mail service task with no fields.
        JsonNode mailPropertiesNode = getStringJsonProperty("email", elementNode);
        if (mailPropertiesNode != null) {
            addField("to", "to", mailPropertiesNode, task);
            addField("from", "from", mailPropertiesNode, task);
            addField("cc", "cc", mailPropertiesNode, task);
            addField("bcc", "bcc", mailPropertiesNode, task);
            
            // A present, non-null subject template model takes over the subject completely: with
            // an empty key inside it (for example {}), nothing is added and the plain "subject"
            // value is not used either.
            if (mailPropertiesNode.has("subjectTemplateModel") && !mailPropertiesNode.get("subjectTemplateModel").isNull()) {
                JsonNode subjectTemplateModelJson = mailPropertiesNode.get("subjectTemplateModel");
                // path() never returns null, so a missing "templateModelKey" gives an empty string
                // and skips the block instead of throwing.
                String templateModelKey = subjectTemplateModelJson.path("templateModelKey").asText();
                if (StringUtils.isNotEmpty(templateModelKey)) {
                    boolean sameDeployment = subjectTemplateModelJson.path("templateModelKeySameDeployment").asBoolean();
                    // The subject turns into an expression resolved at run time; its quoted
                    // argument 'subjectTemplateModelKey' matches the name of the extension element
                    // added next.
                    CmmnJsonToExtensionElementUtil.addFieldExtension(task, "subject", 
                            "${flowablePlatformTemplateService.getTemplateContent(variableContainer, 'subjectTemplateModelKey')}");
                    
                    task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("subjectTemplateModelKey", templateModelKey));
                    
                    // The model id is copied only when the JSON carries it; the key alone is
                    // enough for the expression above.
                    if (subjectTemplateModelJson.has("templateModelId")) {
                        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("subjectTemplateModelId", 
                                subjectTemplateModelJson.path("templateModelId").asText()));
                    }
                    
                    // The flag is written only when true; MailTaskJsonEnhancer treats a missing
                    // element as false, so both forms mean the same thing.
                    if (sameDeployment) {
                        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("subjectTemplateModelKeySameDeployment", "true"));
                    }
                }
                
            } else {
                addField("subject", "subject", mailPropertiesNode, task);
            }
            // Plain text is always taken from its own field, whether or not an html body template
            // is set.
            addField("text", "text", mailPropertiesNode, task);
            // Mirrors the subject handling, but a body template fills the "html" field, so it
            // replaces the plain html value, not the text.
            if (mailPropertiesNode.has("bodyTemplateModel") && !mailPropertiesNode.get("bodyTemplateModel").isNull()) {
                JsonNode bodyTemplateModelJson = mailPropertiesNode.get("bodyTemplateModel");
                String templateModelKey = bodyTemplateModelJson.path("templateModelKey").asText();
                if (StringUtils.isNotEmpty(templateModelKey)) {
                    boolean sameDeployment = bodyTemplateModelJson.path("templateModelKeySameDeployment").asBoolean();
                    CmmnJsonToExtensionElementUtil.addFieldExtension(task, "html", 
                            "${flowablePlatformTemplateService.getTemplateContent(variableContainer, 'bodyTemplateModelKey')}");
                    task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("bodyTemplateModelKey", templateModelKey));
                    
                    if (bodyTemplateModelJson.has("templateModelId")) {
                        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("bodyTemplateModelId", 
                                bodyTemplateModelJson.path("templateModelId").asText()));
                    }
                    
                    if (sameDeployment) {
                        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("bodyTemplateModelKeySameDeployment", "true"));
                    }
                }
                
            } else {
                addField("html", "html", mailPropertiesNode, task);
            }
            // The remaining settings are always copied as plain fields.
            addField("charset", "charset", mailPropertiesNode, task);
            addField("headers", "headers", mailPropertiesNode, task);
            addField("attachments", "attachments", mailPropertiesNode, task);
        }

        return task;
    }
    
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A name counts as handled if either the parent or the mail set accepts it.
        return super.isHandledDesignProperty(propertyName) || MAIL_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
