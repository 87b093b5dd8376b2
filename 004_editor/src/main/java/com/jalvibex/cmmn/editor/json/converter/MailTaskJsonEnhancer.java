/*
 * Adds template-model information to a mail service task's exported JSON, reversing what
 * MailTaskJsonConverter stores in extension elements. For the subject and the body it reads the
 * matching "...TemplateModelKey" extension element. When that key is non-empty, it builds an
 * object under the "email" property holding the key, the template's model id if the conversion
 * context knows it, and a same-deployment flag.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.CmmnStencilConstants;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;

public class MailTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, EditorJsonConstants, CmmnStencilConstants {

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        
        // Subject and body are handled independently, so a task may carry either template, both,
        // or neither.
        convertExtension(propertiesNode, context, extensionElements, "subjectTemplateModelKey", "subjectTemplateModel");
        convertExtension(propertiesNode, context, extensionElements, "bodyTemplateModelKey", "bodyTemplateModel");
    }

    protected void convertExtension(ObjectNode propertiesNode, JsonConversionContext context, 
            Map<String, List<ExtensionElement>> extensionElements, String templateModelPropertyNameInXml, String templatePropertyNameInJson) {
        
        // The empty default list covers tasks that have no extension element of that name.
        List<ExtensionElement> templateKeyExtensions = extensionElements.getOrDefault(templateModelPropertyNameInXml, Collections.emptyList());
        if (!templateKeyExtensions.isEmpty()) {
            // Only the first element with that name is read; any further ones are ignored.
            ExtensionElement templateKeyExtension = templateKeyExtensions.get(0);
            String templateKey = templateKeyExtension.getElementText();
            if (StringUtils.isNotEmpty(templateKey)) {
                ObjectNode mailPropertiesNode = null;
                // An existing "email" node is reused so mail properties already placed there are
                // kept; it is cast on the assumption that it is an object.
                if (propertiesNode.has("email")) {
                    mailPropertiesNode = (ObjectNode) propertiesNode.get("email");
                } else {
                    mailPropertiesNode = propertiesNode.putObject("email");
                }

                // putObject replaces any earlier node of the same name under "email".
                ObjectNode templateModelNode = mailPropertiesNode.putObject(templatePropertyNameInJson);
                templateModelNode.put("templateModelKey", templateKey);
                // The id is looked up in the context by key rather than copied from the stored
                // "...TemplateModelId" extension; without a context or a known template, no id is
                // written.
                if (context != null && context.hasModelInfoForKey(templateKey, ModelType.template)) {
                    templateModelNode.put("templateModelId", context.getModelInfoByKey(templateKey, ModelType.template).getId());
                }
                
                // The flag name is built from the key name, for example "subjectTemplateModelKey"
                // + "SameDeployment", which matches the element the converter writes.
                List<ExtensionElement> sameDeploymentExtensions = extensionElements.
                        getOrDefault(templateModelPropertyNameInXml + "SameDeployment", Collections.emptyList());
                if (!sameDeploymentExtensions.isEmpty()) {
                    // parseBoolean gives true only for "true" in any case; any other text,
                    // including null, gives false.
                    boolean sameDeployment = Boolean.parseBoolean(sameDeploymentExtensions.get(0).getElementText());
                    templateModelNode.put("templateModelKeySameDeployment", sameDeployment);
                } else {
                    templateModelNode.put("templateModelKeySameDeployment", false);
                }
            }
        }
    }
}
