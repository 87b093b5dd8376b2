/*
 * Reads the audit extension elements of a service task and writes them back as design properties
 * into the given properties node, the reverse of AuditServiceTaskJsonConverter. Payload items
 * become a payload object with totalCount and items. Each of the eight scalar elements becomes one
 * lowercase property through addProperty. Keys and element names come from the converter's
 * constants, so both directions share one naming.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.constants.EditorJsonConstants;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;

public class AuditTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer, EditorJsonConstants {

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        // Defaults to an empty list so a task without payload items skips the payload block.
        List<ExtensionElement> payloadItemExtensions = extensionElements.getOrDefault(AuditServiceTaskJsonConverter.ELEMENT_PAYLOAD_ITEM, 
                Collections.<ExtensionElement>emptyList());
        
        // With no items, no payload property is written at all rather than an empty object.
        if (!payloadItemExtensions.isEmpty()) {
            ObjectNode payloadMapNode = propertiesNode.putObject("payload");
            // totalCount equals the number of items, e.g. two payloadItem elements give totalCount
            // 2 and two entries.
            payloadMapNode.put("totalCount", payloadItemExtensions.size());
            ArrayNode itemsNode = payloadMapNode.putArray("items");
            for (ExtensionElement variableMappingExtension : payloadItemExtensions) {
                // Attributes are read with no namespace; an absent attribute comes back null and
                // is stored as a JSON null.
                itemsNode.addObject()
                    .put(AuditServiceTaskJsonConverter.PROPERTY_NAME, variableMappingExtension.getAttributeValue(null, AuditServiceTaskJsonConverter.PROPERTY_NAME))
                    .put(AuditServiceTaskJsonConverter.PROPERTY_VALUE, variableMappingExtension.getAttributeValue(null, AuditServiceTaskJsonConverter.PROPERTY_VALUE));
            }
        }

        addProperty(propertiesNode, extensionElements, AuditServiceTaskJsonConverter.ELEMENT_CREATOR_ID, AuditServiceTaskJsonConverter.PROPERTY_CREATORID);
        addProperty(propertiesNode, extensionElements, AuditServiceTaskJsonConverter.ELEMENT_EXTERNAL_ID, AuditServiceTaskJsonConverter.PROPERTY_EXTERNALID);
        addProperty(propertiesNode, extensionElements, AuditServiceTaskJsonConverter.ELEMENT_TYPE, AuditServiceTaskJsonConverter.PROPERTY_TYPE);
        addProperty(propertiesNode, extensionElements, AuditServiceTaskJsonConverter.ELEMENT_SUB_TYPE, AuditServiceTaskJsonConverter.PROPERTY_SUBTYPE);
        addProperty(propertiesNode, extensionElements, AuditServiceTaskJsonConverter.ELEMENT_SCOPE_ID, AuditServiceTaskJsonConverter.PROPERTY_SCOPEID);
        addProperty(propertiesNode, extensionElements, AuditServiceTaskJsonConverter.ELEMENT_SUB_SCOPE_ID, AuditServiceTaskJsonConverter.PROPERTY_SUBSCOPEID);
        addProperty(propertiesNode, extensionElements, AuditServiceTaskJsonConverter.ELEMENT_SCOPE_TYPE, AuditServiceTaskJsonConverter.PROPERTY_SCOPETYPE);
        addProperty(propertiesNode, extensionElements, AuditServiceTaskJsonConverter.ELEMENT_SCOPE_DEFINITION_ID, AuditServiceTaskJsonConverter.PROPERTY_SCOPEDEFINITIONID);

    }

    /**
     * Only the first element's text is used, so duplicates are ignored; a missing or empty list
     * leaves the property unset. A null element text is stored as JSON null.
     */
    protected void addProperty(ObjectNode propertiesNode, Map<String, List<ExtensionElement>> extensionElements, String elementName, String propertyName) {
        List<ExtensionElement> extensionElement = extensionElements.getOrDefault(elementName, null);
        if (extensionElement != null && extensionElement.size() > 0) {
            propertiesNode.put(propertyName, extensionElement.get(0).getElementText());
        }
    }

}
