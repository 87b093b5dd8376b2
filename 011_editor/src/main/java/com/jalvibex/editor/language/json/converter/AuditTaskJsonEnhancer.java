/*
 * Copies an audit service task's extension elements into the editor's JSON properties. Payload
 * items become a "payload" object holding a count and name/value pairs. Each audit field that has
 * text is written under its lower-case JSON key.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.json.common.service.JsonConversionContext;

import java.util.List;

import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.ServiceTask;

/**
 * Rebuilds the audit task properties from its extension elements: one payloadItem element (name
 * and value attributes) per payload entry, and one element per audit field.
 */
public class AuditTaskJsonEnhancer implements CustomServiceTaskJsonEnhancer {

    /**
     * Pairs of extension element name and JSON property name.
     */
    protected static final String[][] AUDIT_FIELDS = {
            { "creatorId", "creatorid" }, { "externalId", "externalid" }, { "type", "type" }, { "subType", "subtype" },
            { "scopeId", "scopeid" }, { "subScopeId", "subscopeid" }, { "scopeType", "scopetype" },
            { "scopeDefinitionId", "scopedefinitionid" } };

    @Override
    public void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context) {
        // The extension map is keyed by element name, so this is null when the task has no
        // payloadItem element; in that case no payload object is written at all.
        List<ExtensionElement> payloadItems = serviceTask.getExtensionElements().get("payloadItem");
        if (payloadItems != null && !payloadItems.isEmpty()) {
            ObjectNode payloadNode = propertiesNode.putObject("payload");
            // The count is the number of elements, e.g. three payloadItem elements give totalCount
            // 3 and three items.
            payloadNode.put("totalCount", payloadItems.size());
            ArrayNode itemsNode = payloadNode.putArray("items");
            for (ExtensionElement payloadItem : payloadItems) {
                // Attributes are read without a namespace; a missing attribute yields null, which
                // Jackson writes as a JSON null.
                itemsNode.addObject()
                        .put("name", payloadItem.getAttributeValue(null, "name"))
                        .put("value", payloadItem.getAttributeValue(null, "value"));
            }
        }

        for (String[] field : AUDIT_FIELDS) {
            String value = BpmnConverterUtil.getExtensionElementText(field[0], serviceTask);
            // Absent fields are omitted rather than written as null, so a task with only an
            // externalId element gets just "externalid".
            if (value != null) {
                propertiesNode.put(field[1], value);
            }
        }
    }
}
