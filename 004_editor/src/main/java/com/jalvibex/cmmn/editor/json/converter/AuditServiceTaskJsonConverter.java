/*
 * Turns an editor JSON shape with stencil id AuditTask into a CMMN service task that runs the
 * delegate expression ${auditLogService} and carries its audit settings as Flowable extension
 * elements. fillTypes registers the stencil id with this converter in the JSON-to-CMMN table.
 * convertJsonToElement builds the task and copies each payload item into a payloadItem element
 * with name and value attributes. It then copies eight scalar properties through
 * addExtensionElement, renaming each lowercase key to a camel-case element name.
 * isHandledDesignProperty reports those keys, plus delegateexpression, as handled.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.ServiceTask;

/**
 * Converts the audit task stencil into a service task delegating to the audit log service.
 */
public class AuditServiceTaskJsonConverter extends BaseCmmnJsonConverter {
    
    /**
     * Key of the payload design property, read as an object whose items array holds entries with
     * name and value keys.
     */
    public static final String PROPERTY_PAYLOAD_MAP = "payload";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VALUE = "value";
    /**
     * Element name used once per payload item; AuditTaskJsonEnhancer reads the same name back.
     */
    public static final String ELEMENT_PAYLOAD_ITEM = "payloadItem";
    
    /**
     * Lowercase JSON property keys; each pairs with the ELEMENT_ constant in the same position
     * below, e.g. creatorid is written as a creatorId element.
     */
    public static final String PROPERTY_CREATORID = "creatorid";
    public static final String PROPERTY_EXTERNALID = "externalid";
    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_SUBTYPE = "subtype";
    public static final String PROPERTY_SCOPEID = "scopeid";
    public static final String PROPERTY_SUBSCOPEID = "subscopeid";
    public static final String PROPERTY_SCOPETYPE = "scopetype";
    public static final String PROPERTY_SCOPEDEFINITIONID = "scopedefinitionid";
    
    public static final String ELEMENT_CREATOR_ID = "creatorId";
    public static final String ELEMENT_EXTERNAL_ID = "externalId";
    public static final String ELEMENT_TYPE = "type";
    public static final String ELEMENT_SUB_TYPE = "subType";
    public static final String ELEMENT_SCOPE_ID = "scopeId";
    public static final String ELEMENT_SUB_SCOPE_ID = "subScopeId";
    public static final String ELEMENT_SCOPE_TYPE = "scopeType";
    public static final String ELEMENT_SCOPE_DEFINITION_ID = "scopeDefinitionId";


    /**
     * Keys reported as handled by isHandledDesignProperty; filled once by the static block and
     * only read afterwards.
     */
    private static final Set<String> AUDIT_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();
    
    static {
        // Add the properties not to be stored in extension elements for audit task
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_CREATORID);
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_EXTERNALID);
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_TYPE);
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_SUBTYPE);
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_SCOPEID);
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_SUBSCOPEID);
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_SCOPETYPE);
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_SCOPEDEFINITIONID);
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add(PROPERTY_PAYLOAD_MAP);
        // Included though convertJsonToElement reads no such property; the task's delegate
        // expression is always set to ${auditLogService}.
        AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.add("delegateexpression");
    }
    
    /**
     * Fills both lookup tables, but fillCmmnTypes adds no entry, so only the JSON-to-CMMN table
     * gains a mapping.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        
        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }
    
    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        // The key must equal the stencil id returned by getStencilId.
        convertersToBpmnMap.put("AuditTask", AuditServiceTaskJsonConverter.class);
    }
    
    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "AuditTask";
    }

    @Override
    protected void convertElementToJson(final ObjectNode elementNode, final ObjectNode propertiesNode,final ActivityProcessor processor,final BaseElement baseElement,final CmmnModel cmmnModel, final JsonConversionContext context) {
    }

    @Override
    protected BaseElement convertJsonToElement(JsonNode elementNode, final JsonNode modelNode, final ActivityProcessor processor,final BaseElement parentElement, final Map<String, JsonNode> shapeMap,final CmmnModel cmmnModel,    final CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, final ModelConversionContext context) {
        // A new task each call with a fixed java type and delegate expression, so nothing in the
        // JSON can change what the task runs.
        ServiceTask task = new ServiceTask();
        task.setType("java");
        task.setImplementationType("delegateExpression");
        task.setImplementation("${auditLogService}");
        task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement("serviceTaskType", "audit"));

        // A missing or JSON-null payload, or an items value that is not an array, adds no
        // payloadItem elements. For example, {"items":[{"name":"a","value":"b"}]} gives one
        // payloadItem with name a and value b.
        JsonNode payloadMap = CommonJsonUtil.getProperty(PROPERTY_PAYLOAD_MAP, elementNode);
        if (payloadMap != null && !payloadMap.isNull()) {
            JsonNode itemsNode = payloadMap.get("items");
            if (itemsNode != null && itemsNode.isArray()) {
                for (JsonNode item : itemsNode) {
                    // Created with no text; the name and value go into attributes.
                    ExtensionElement payloadItem = CmmnJsonConverterUtil.createFlowableExtensionElement(ELEMENT_PAYLOAD_ITEM, null);
                    CmmnJsonConverterUtil.addExtensionAttribute(payloadItem, PROPERTY_NAME, CommonJsonUtil.getValueAsString(PROPERTY_NAME, item));
                    CmmnJsonConverterUtil.addExtensionAttribute(payloadItem, PROPERTY_VALUE, CommonJsonUtil.getValueAsString(PROPERTY_VALUE, item));
                    task.addExtensionElement(payloadItem);
                }
            }
        }
        
        // Add all additional audit properties
        addExtensionElement(elementNode, task, PROPERTY_CREATORID, ELEMENT_CREATOR_ID);
        addExtensionElement(elementNode, task, PROPERTY_EXTERNALID, ELEMENT_EXTERNAL_ID);
        addExtensionElement(elementNode, task, PROPERTY_TYPE, ELEMENT_TYPE);
        addExtensionElement(elementNode, task, PROPERTY_SUBTYPE, ELEMENT_SUB_TYPE);
        addExtensionElement(elementNode, task, PROPERTY_SCOPEID, ELEMENT_SCOPE_ID);
        addExtensionElement(elementNode, task, PROPERTY_SUBSCOPEID, ELEMENT_SUB_SCOPE_ID);
        addExtensionElement(elementNode, task, PROPERTY_SCOPETYPE, ELEMENT_SCOPE_TYPE);
        addExtensionElement(elementNode, task, PROPERTY_SCOPEDEFINITIONID, ELEMENT_SCOPE_DEFINITION_ID);

        return task;
    }

    /**
     * Adds an element only for a non-empty value, so a missing or "" property (e.g. creatorid "")
     * leaves no creatorId element, and the enhancer then writes no creatorid property back.
     */
    protected void addExtensionElement(JsonNode elementNode, ServiceTask task, String propertyName, String extensionElementName) {
        String value = CommonJsonUtil.getPropertyValueAsString(propertyName, elementNode);
        if (StringUtils.isNotEmpty(value)) {
            task.addExtensionElement(CmmnJsonConverterUtil.createFlowableExtensionElement(extensionElementName, value));
        }
    }
    
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // Handled if the base converter, this audit set or the generic service task set knows the
        // key.
        return super.isHandledDesignProperty(propertyName) ||
                AUDIT_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName) ||
                ServiceTaskJsonConverter.SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
