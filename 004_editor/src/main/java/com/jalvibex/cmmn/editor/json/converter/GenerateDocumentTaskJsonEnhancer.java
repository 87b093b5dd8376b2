/*
 * Rebuilds the editor JSON properties of a generate-document task from the extension elements of
 * an existing ServiceTask, reversing GenerateDocumentTaskJsonConverter.convertJsonToElement and
 * keyed by that class's constants. For each setting only the first extension element of that name
 * is read, and empty text leaves the property unset. samedeployment is the exception: it is always
 * written, as a boolean.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.CmmnStencilConstants;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;

public class GenerateDocumentTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, EditorJsonConstants, CmmnStencilConstants {

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();

        // getOrDefault with an empty list makes a missing element skip the block instead of
        // failing on null.
        List<ExtensionElement> templateKeyExtensions = extensionElements.getOrDefault(GenerateDocumentTaskJsonConverter.ELEMENT_TEMPLATE_KEY, Collections.emptyList());
        if (!templateKeyExtensions.isEmpty()) {
            ExtensionElement templateKeyExtension = templateKeyExtensions.get(0);

            String templateKey = templateKeyExtension.getElementText();
            if (StringUtils.isNotEmpty(templateKey)) {
                // The key is written as the object form that the converter reads first, so a round
                // trip keeps it. templateModelId is built by adding a prefix: key "invoice"
                // becomes "importId_invoice".
                ObjectNode templateModelNode = propertiesNode.putObject(GenerateDocumentTaskJsonConverter.PROPERTY_TEMPLATE_MODEL);
                templateModelNode.put("templateModelKey", templateKey);
                templateModelNode.put("templateModelId", "importId_" + templateKey);
            }
        }

        // Output name, type, variable name and context object name all follow the same pattern:
        // first element only, and written only when non-empty.
        List<ExtensionElement> outputDocumentNameExtensions = extensionElements.getOrDefault(GenerateDocumentTaskJsonConverter.ELEMENT_OUTPUT_DOCUMENT_NAME, Collections.emptyList());
        if (!outputDocumentNameExtensions.isEmpty()) {
            ExtensionElement extensionElement = outputDocumentNameExtensions.get(0);
            String text = extensionElement.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                propertiesNode.put(GenerateDocumentTaskJsonConverter.PROPERTY_OUTPUT_DOCUMENT_NAME, text);
            }
        }

        List<ExtensionElement> outputDocumentTypeExtensions = extensionElements.getOrDefault(GenerateDocumentTaskJsonConverter.ELEMENT_OUTPUT_DOCUMENT_TYPE, Collections.emptyList());
        if (!outputDocumentTypeExtensions.isEmpty()) {
            ExtensionElement extensionElement = outputDocumentTypeExtensions.get(0);
            String text = extensionElement.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                propertiesNode.put(GenerateDocumentTaskJsonConverter.PROPERTY_OUTPUT_DOCUMENT_TYPE, text);
            }
        }

        List<ExtensionElement> pdfComplianceExtensions = extensionElements.getOrDefault(GenerateDocumentTaskJsonConverter.ELEMENT_OUTPUT_PDF_COMPLIANCE, Collections.emptyList());
        if (!pdfComplianceExtensions.isEmpty()) {
            ExtensionElement pdfComplianceExtension = pdfComplianceExtensions.get(0);
            String pdfComplianceText = pdfComplianceExtension.getElementText();
            // Unlike the converter, this check ignores the output document type. It drops only
            // empty values and "none" in any letter case.
            if (StringUtils.isNotEmpty(pdfComplianceText) && !GenerateDocumentTaskJsonConverter.PROPERTY_PDF_COMPLIANCE_VALUE_NONE.equalsIgnoreCase(pdfComplianceText)) {
                propertiesNode.put(GenerateDocumentTaskJsonConverter.PROPERTY_PDF_COMPLIANCE, pdfComplianceText);
            }
        }

        List<ExtensionElement> outputVariableNameExtensions = extensionElements.getOrDefault(GenerateDocumentTaskJsonConverter.ELEMENT_OUTPUT_VARIABLE_NAME, Collections.emptyList());
        if (!outputVariableNameExtensions.isEmpty()) {
            ExtensionElement extensionElement = outputVariableNameExtensions.get(0);
            String text = extensionElement.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                propertiesNode.put(GenerateDocumentTaskJsonConverter.PROPERTY_OUTPUT_VARIABLE_NAME, text);
            }
        }

        List<ExtensionElement> contextObjectNameExtensions = extensionElements.getOrDefault(GenerateDocumentTaskJsonConverter.ELEMENT_CONTEXT_OBJECT_NAME, Collections.emptyList());
        if (!contextObjectNameExtensions.isEmpty()) {
            ExtensionElement extensionElement = contextObjectNameExtensions.get(0);
            String text = extensionElement.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                propertiesNode.put(GenerateDocumentTaskJsonConverter.PROPERTY_CONTEXT_OBJECT_NAME, text);
            }
        }

        // The flag is true only when the first element's text equals "true", ignoring case. Null
        // text, any other text or no element gives false, so the property is always present.
        List<ExtensionElement> sameDeploymentExtensions = extensionElements.getOrDefault(GenerateDocumentTaskJsonConverter.ELEMENT_SAME_DEPLOYMENT, Collections.emptyList());
        if (!sameDeploymentExtensions.isEmpty()) {
            ExtensionElement extensionElement = sameDeploymentExtensions.get(0);
            String text = extensionElement.getElementText();
            propertiesNode.put("samedeployment", "true".equalsIgnoreCase(text));
        } else {
            propertiesNode.put("samedeployment", false);
        }
    }
}
