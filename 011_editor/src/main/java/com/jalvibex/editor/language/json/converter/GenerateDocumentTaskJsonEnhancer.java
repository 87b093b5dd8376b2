/*
 * Copies the generate-document settings stored as extension elements on a service task into the
 * editor's JSON properties node. Each setting is read from the first element under its key. A
 * property is written only when that element has non-empty text, so absent or blank settings leave
 * the node untouched. The exception is the same-deployment flag, which every call writes as a
 * boolean.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.constants.NamespaceConstants;
import com.jalvibex.editor.constants.StencilConstants;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.ServiceTask;

public class GenerateDocumentTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, NamespaceConstants, StencilConstants {

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        // Each lookup falls back to an empty list, so a missing key skips its block instead of
        // failing. Any later elements under the same key are ignored.
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        List<ExtensionElement> templateKeyExtensions = extensionElements.getOrDefault("templateKey", Collections.emptyList());
        if (!templateKeyExtensions.isEmpty()) {
            ExtensionElement templateKeyExtension = templateKeyExtensions.get(0);
            String templateKey = templateKeyExtension.getElementText();
            if (StringUtils.isNotEmpty(templateKey)) {
                // Key and id are nested under "templatemodel", and the id is the key with
                // "importId_" prefixed: key "invoice" gives id "importId_invoice". putObject
                // replaces any "templatemodel" object already on the node.
                ObjectNode templateModelNode = propertiesNode.putObject("templatemodel");
                templateModelNode.put("templateModelKey", templateKey);
                templateModelNode.put("templateModelId", "importId_" + templateKey);
            }
        }

        List<ExtensionElement> outputDocumentNameExtensions = extensionElements.getOrDefault("outputDocumentName",
            Collections.emptyList());
        if (!outputDocumentNameExtensions.isEmpty()) {
            ExtensionElement extensionElement = outputDocumentNameExtensions.get(0);
            String text = extensionElement.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                propertiesNode.put("outputdocumentname", text);
            }
        }
        
        List<ExtensionElement> outputDocumentTypeExtensions = extensionElements.getOrDefault("outputDocumentType",
                Collections.emptyList());
        if (!outputDocumentTypeExtensions.isEmpty()) {
            ExtensionElement extensionElement = outputDocumentTypeExtensions.get(0);
            String pdfCompliantText = extensionElement.getElementText();
            // The text "none" in any letter case is treated like an absent type, so "NONE" writes
            // nothing while "pdf" writes "pdf".
            if (StringUtils.isNotEmpty(pdfCompliantText) && !"none".equalsIgnoreCase(pdfCompliantText)) {
                propertiesNode.put("outputdocumenttype", pdfCompliantText);
            }
        }
        
        List<ExtensionElement> pdfComplianceExtensions = extensionElements.getOrDefault("pdfCompliance",
                Collections.emptyList());
        if (!pdfComplianceExtensions.isEmpty()) {
            ExtensionElement pdfComplianceExtension = pdfComplianceExtensions.get(0);
            String pdfComplianceText = pdfComplianceExtension.getElementText();
            if (StringUtils.isNotEmpty(pdfComplianceText)) {
                propertiesNode.put("pdfcompliance", pdfComplianceText);
            }
        }

        List<ExtensionElement> outputVariableNameExtensions = extensionElements.getOrDefault("outputVariableName",
            Collections.emptyList());
        if (!outputVariableNameExtensions.isEmpty()) {
            ExtensionElement extensionElement = outputVariableNameExtensions.get(0);
            String text = extensionElement.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                propertiesNode.put("outputvariablename", text);
            }
        }

        List<ExtensionElement> contextObjectNameExtensions = extensionElements.getOrDefault("contextObjectName",
            Collections.emptyList());
        if (!contextObjectNameExtensions.isEmpty()) {
            ExtensionElement extensionElement = contextObjectNameExtensions.get(0);
            String text = extensionElement.getElementText();
            if (StringUtils.isNotEmpty(text)) {
                propertiesNode.put("contextobjectname", text);
            }
        }
        
        List<ExtensionElement> sameDeploymentExtensions = extensionElements.getOrDefault("sameDeployment",
                Collections.emptyList());
        if (!sameDeploymentExtensions.isEmpty()) {
            ExtensionElement extensionElement = sameDeploymentExtensions.get(0);
            String text = extensionElement.getElementText();
            // This is true only when the first element's text equals "true" ignoring case. "TRUE"
            // gives true, while "yes", blank or null text give false.
            propertiesNode.put("samedeployment", "true".equalsIgnoreCase(text));
        } else {
            // Without the element the flag is still written as false, so after this method the
            // properties node always carries "samedeployment".
            propertiesNode.put("samedeployment", false);
        }
    }

}
