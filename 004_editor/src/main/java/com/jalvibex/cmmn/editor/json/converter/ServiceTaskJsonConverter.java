/*
 * Converts service tasks between the CMMN model and editor JSON. Reading, only the "ServiceTask"
 * stencil arrives here and becomes a Java service task. Writing, all four service task classes
 * arrive here. getStencilId picks the stencil; convertElementToJson writes the properties for that
 * kind of task, then hands the node to an enhancer found by stencil id, or else by super stencil
 * id. The enhancer map is static and filled once when the class loads, so every instance shares
 * the same registrations.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnEventConfigurationUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelJsonConverterUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CmmnModelUtil;
import com.jalvibex.cmmn.editor.json.converter.util.CollectionUtils;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.FieldExtension;
import org.flowable.cmmn.model.FormAwareServiceTask;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.ScriptServiceTask;
import org.flowable.cmmn.model.SendEventServiceTask;
import org.flowable.cmmn.model.ServiceTask;

/**
 * Converts the generic "ServiceTask" stencil, and writes the JSON of every service task. The
 * special service tasks are read by their own converters; on the way back the stencil comes from
 * the task's custom stencil id or its kind, and the enhancer registered for that stencil adds its
 * properties.
 */
public class ServiceTaskJsonConverter extends BaseChildTaskCmmnJsonConverter {

    /**
     * Enhancers by stencil id, matched without regard to case.
     */
    protected static final Map<String, CustomServiceTaskJsonEnhancer> CUSTOM_SERVICE_TASK_JSON_ENHANCERS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Properties of the generic service task; the special service task converters treat them as
     * handled as well.
     */
    protected static final Set<String> SERVICE_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>(Arrays.asList("class", "expression",
            "delegateexpression", "resultvariable"));

    /**
     * Field extensions of a mail task, written to the "email" object that MailTaskJsonConverter
     * reads.
     */
    protected static final List<String> MAIL_FIELDS = Arrays.asList("to", "from", "cc", "bcc", "subject", "text", "html", "charset",
            "headers", "attachments");

    static {
        // These ids are the ones getStencilId can return from a custom stencil id, plus
        // "EmailTask" for mail tasks. "ScriptTask", "SendEventTask" and "ServiceTask" have no
        // entry, so those stencils get only the built-in properties. Each DataObject stencil gets
        // its own enhancer instance.
        addJsonEnhancer("VariableActivity", new InitVariablesJsonEnhancer());
        addJsonEnhancer("ServiceRegistryTask", new ServiceRegistryTaskJsonEnhancer());
        addJsonEnhancer("AuditTask", new AuditTaskJsonEnhancer());
        addJsonEnhancer("ABBYYServiceTask", new AbbyyServiceTaskJsonEnhancer());
        addJsonEnhancer("GenerateDocumentTask", new GenerateDocumentTaskJsonEnhancer());
        addJsonEnhancer("EmailTask", new MailTaskJsonEnhancer());
        addJsonEnhancer("DataObjectCreateTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("DataObjectDeleteTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("DataObjectUpdateTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("DataObjectLookupTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("DataObjectSearchTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("AgentTask", new AgentTaskJsonEnhancer());
    }

    /**
     * put replaces any earlier entry whose id matches without regard to case, so registering
     * "emailtask" would replace the enhancer for "EmailTask".
     */
    protected static void addJsonEnhancer(String stencilId, CustomServiceTaskJsonEnhancer customServiceTaskJsonEnhancer) {
        CUSTOM_SERVICE_TASK_JSON_ENHANCERS.put(stencilId, customServiceTaskJsonEnhancer);
    }

    /**
     * Registers this converter in both lookup tables: stencil id to converter for reading, and
     * model class to converter for writing.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToCmmnMap);
        fillCmmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToCmmnMap) {
        convertersToCmmnMap.put("ServiceTask", ServiceTaskJsonConverter.class);
    }

    /**
     * All four model classes share this converter for JSON output, so getStencilId and the
     * instanceof chain in convertElementToJson must tell them apart.
     */
    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(ServiceTask.class, ServiceTaskJsonConverter.class);
        convertersToJsonMap.put(FormAwareServiceTask.class, ServiceTaskJsonConverter.class);
        convertersToJsonMap.put(ScriptServiceTask.class, ServiceTaskJsonConverter.class);
        convertersToJsonMap.put(SendEventServiceTask.class, ServiceTaskJsonConverter.class);
    }

    /**
     * The custom stencil id written on the task wins; otherwise the kind of task decides.
     */
    @Override
    protected String getStencilId(BaseElement baseElement) {
        // The cast throws ClassCastException for any element that is not a ServiceTask. The
        // definition must be passed here, not its PlanItem.
        ServiceTask serviceTask = (ServiceTask) baseElement;
        String customStencilId = CmmnModelJsonConverterUtil.getCustomStencilId(serviceTask);
        // This check runs before the kind checks, so a script or send-event task with a custom
        // stencil id is written under that id.
        if (StringUtils.isNotEmpty(customStencilId)) {
            return customStencilId;
        } else if (serviceTask instanceof ScriptServiceTask) {
            return "ScriptTask";
        } else if (serviceTask instanceof SendEventServiceTask) {
            return "SendEventTask";
        } else if (ServiceTask.MAIL_TASK.equals(serviceTask.getType())) {
            return "EmailTask";
        }
        return "ServiceTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement,
            CmmnModel cmmnModel, JsonConversionContext context) {

        // Here the element is the PlanItem; the task itself is its plan item definition.
        PlanItem planItem = (PlanItem) baseElement;
        ServiceTask serviceTask = (ServiceTask) planItem.getPlanItemDefinition();

        // The four branches exclude each other. The implementation property is written only for a
        // plain task, while "resultvariable" below is written for every kind.
        if (serviceTask instanceof ScriptServiceTask scriptTask) {
            setPropertyValue("scriptformat", scriptTask.getScriptFormat(), propertiesNode);
            setPropertyValue("script", scriptTask.getScript(), propertiesNode);
            // Written on every script task, false included, since it is a primitive boolean.
            propertiesNode.put("autostorevariables", scriptTask.isAutoStoreVariables());
            // "in" is added only when the parameter list is non-null and non-empty.
            if (CollectionUtils.isNotEmpty(scriptTask.getInParameters())) {
                propertiesNode.set("in", createIOParameterJsonValue(scriptTask.getInParameters()));
            }

        } else if (serviceTask instanceof SendEventServiceTask sendEventTask) {
            if (StringUtils.isNotEmpty(sendEventTask.getEventType())) {
                CmmnEventConfigurationUtil.addOutboundEventConfigToModelJsonFromCmmnElement(sendEventTask.getEventType(), sendEventTask, propertiesNode);
            }
            // This runs even when no event type is set, using whatever "channelKey" extension
            // value the task holds.
            CmmnModelUtil.addModelInformationToJson(sendEventTask, getExtensionElementValue("channelKey", sendEventTask), ModelType.channel,
                    propertiesNode, "outboundchannelreference", context);
            // Only the presence of the "systemChannel" extension is tested; its value is never
            // read.
            if (sendEventTask.getExtensionElements().containsKey("systemChannel")) {
                propertiesNode.put("sendonsystemoutboundchannel", true);
            }

        } else if (ServiceTask.MAIL_TASK.equals(serviceTask.getType())) {
            // The "email" object is created before any field is matched, so a mail task with no
            // matching fields still gets an empty "email" object.
            ObjectNode mailPropertiesNode = propertiesNode.putObject("email");
            for (String fieldName : MAIL_FIELDS) {
                FieldExtension field = CmmnJsonConverterUtil.getMatchingFieldExtension(serviceTask.getFieldExtensions(), fieldName);
                if (field != null) {
                    // The string value wins; the expression is used when the string value is null
                    // or empty. A "to" field with value "" and expression "${a}" writes "${a}".
                    setPropertyValue(fieldName, StringUtils.defaultIfEmpty(field.getStringValue(), field.getExpression()), mailPropertiesNode);
                }
            }

        } else if ("class".equals(serviceTask.getImplementationType())) {
            setPropertyValue("class", serviceTask.getImplementation(), propertiesNode);
        } else if ("expression".equals(serviceTask.getImplementationType())) {
            setPropertyValue("expression", serviceTask.getImplementation(), propertiesNode);
        } else if ("delegateExpression".equals(serviceTask.getImplementationType())) {
            setPropertyValue("delegateexpression", serviceTask.getImplementation(), propertiesNode);
        }
        setPropertyValue("resultvariable", serviceTask.getResultVariableName(), propertiesNode);

        // The stencil comes from the definition, so a custom stencil id chooses the enhancer. A
        // mail task with no custom id resolves to "EmailTask" and gets MailTaskJsonEnhancer.
        String stencilId = getStencilId(serviceTask);
        CustomServiceTaskJsonEnhancer enhancer = CUSTOM_SERVICE_TASK_JSON_ENHANCERS.get(stencilId);
        // The super stencil id is tried only when the stencil id itself has no enhancer, and only
        // when the super id is non-empty.
        if (enhancer == null && StringUtils.isNotEmpty(CmmnModelJsonConverterUtil.getSuperStencilId(serviceTask))) {
            enhancer = CUSTOM_SERVICE_TASK_JSON_ENHANCERS.get(CmmnModelJsonConverterUtil.getSuperStencilId(serviceTask));
        }
        if (enhancer != null) {
            // The enhancer runs last, after all built-in properties are in the node.
            enhancer.enhanceJson(propertiesNode, serviceTask, context);
        }

        // Outgoing connectors are looked up by the plan item id, not the definition id.
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));
    }

    /**
     * Builds a service task implemented by a class, an expression or a delegate expression,
     * whichever property is set first in that order.
     */
    @Override
    protected CaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor, BaseElement parentElement,
            Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper, ModelConversionContext context) {

        // Every task read here is a Java task; script, send-event and mail tasks are not produced
        // by this converter.
        ServiceTask task = new ServiceTask();
        task.setType(ServiceTask.JAVA_TASK);
        for (String implementationType : Arrays.asList("class", "expression", "delegateExpression")) {
            // The property key is the lowercased type, so "delegateExpression" is read from
            // "delegateexpression". With class "" and expression "${x}", the task gets type
            // "expression" and implementation "${x}". If all three are empty, neither field is
            // set.
            String implementation = getRuntimeOrDefaultPropertyValue(implementationType.toLowerCase(), elementNode);
            if (StringUtils.isNotEmpty(implementation)) {
                task.setImplementationType(implementationType);
                task.setImplementation(implementation);
                break;
            }
        }
        // The result variable is set only when non-empty, so a task without one keeps the model
        // default.
        String resultVariable = getPropertyValueString("resultvariable", elementNode);
        if (StringUtils.isNotEmpty(resultVariable)) {
            task.setResultVariableName(resultVariable);
        }
        return task;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // Lookup here is an exact, case-sensitive HashSet match, unlike the case-insensitive
        // enhancer map, so the lowercase keys must match the JSON property names.
        return super.isHandledDesignProperty(propertyName) || SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
