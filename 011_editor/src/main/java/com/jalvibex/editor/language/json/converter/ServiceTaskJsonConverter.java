/*
 * Converts service tasks in both directions between the editor's JSON shape properties and the
 * Flowable BPMN model. For BPMN to JSON, getStencilId picks a stencil id from the task type or a
 * custom stencil id. convertElementToJson then writes the skip expression, branches on the task
 * type to a type-specific writer, and finally adds listeners and exception mappings to the same
 * properties node. For JSON to BPMN, convertJsonToElement always builds a plain ServiceTask from
 * the implementation properties, a few stencil-specific type strings, result-variable flags, the
 * retry cycle, the skip expression, class fields and exception mappings. Two static collections
 * are filled once in the class initializer and only read afterwards: a registry of enhancers keyed
 * by custom stencil id, and the set of property names that isHandledDesignProperty reports as
 * consumed.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.editor.language.json.converter.util.BpmnModelUtil;
import com.jalvibex.editor.language.json.converter.util.ConditionBuilderJsonUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.CaseServiceTask;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FieldExtension;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FormAwareServiceTask;
import org.flowable.bpmn.model.HttpServiceTask;
import org.flowable.bpmn.model.IOParameter;
import org.flowable.bpmn.model.SendEventServiceTask;
import org.flowable.bpmn.model.ServiceTask;

public class ServiceTaskJsonConverter extends BaseBpmnJsonConverter {

    /**
     * Enhancers keyed by custom stencil id, kept in insertion order. Entries are added only
     * through addJsonEnhancer, so each id is stored under its given spelling and its lower-cased
     * spelling. convertServiceTaskToJson reads this map to decide whether an enhancer replaces the
     * default field-extension output.
     */
    protected static final Map<String, CustomServiceTaskJsonEnhancer> CUSTOM_SERVICE_TASK_JSON_ENHANCERS = new LinkedHashMap<>();
    /**
     * Lower-case property names that this converter reads in convertJsonToElement or writes
     * itself. isHandledDesignProperty combines this set with the base set, and the names are
     * matched exactly through contains.
     */
    protected static final Set<String> SERVICE_TASK_KNOWN_DESIGN_PROPERTIES;

    static {
        addJsonEnhancer("VariableActivity", new InitVariablesJsonEnhancer());
        addJsonEnhancer("ServiceRegistryTask", new ServiceRegistryTaskJsonEnhancer());
        addJsonEnhancer("AuditTask", new AuditTaskJsonEnhancer());
        addJsonEnhancer("ABBYYServiceTask", new AbbyyServiceTaskJsonEnhancer());
        addJsonEnhancer("GenerateDocumentTask", new GenerateDocumentTaskJsonEnhancer());
        addJsonEnhancer("EmailTask", new MailTaskJsonEnhancer());
        // The five data-object stencils share one enhancer class, but each id gets its own
        // instance.
        addJsonEnhancer("DataObjectCreateTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("DataObjectDeleteTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("DataObjectUpdateTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("DataObjectLookupTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("DataObjectSearchTask", new DataObjectTaskJsonEnhancer());
        addJsonEnhancer("AgentTask", new AgentTaskJsonEnhancer());

        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("class");
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("expression");
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("delegateexpression");
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("servicetasktriggerable");
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("resultvariable");
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("servicetaskuselocalscopeforresultvariable");
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("servicetaskuselocalscopeforresultvariable".toLowerCase(Locale.ROOT));
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("servicetaskstoreresultvariabletransient");
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("servicetaskfailedjobretrytimecycle");

        // These three entries are consumed by setServiceTaskSkipExpression, by the class-field
        // loop and by BpmnConverterUtil.convertExceptionMappings in convertJsonToElement.
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("skipexpression");
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("classfields");
        SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.add("exceptionmappings");
    }
    
    /**
     * Stores the enhancer twice, under the given id and under its lower-cased form. For example,
     * "AuditTask" yields the keys "AuditTask" and "audittask". Registering the same id again
     * replaces the earlier enhancer. The lookup is exact, so any other casing such as "AUDITTASK"
     * finds nothing.
     */
    protected static void addJsonEnhancer(String stencilId, CustomServiceTaskJsonEnhancer customServiceTaskJsonEnhancer) {
        CUSTOM_SERVICE_TASK_JSON_ENHANCERS.put(stencilId, customServiceTaskJsonEnhancer);
        CUSTOM_SERVICE_TASK_JSON_ENHANCERS.put(stencilId.toLowerCase(), customServiceTaskJsonEnhancer);
    }

    /**
     * Registers this converter in both caller-supplied lookup maps: by stencil id for JSON to
     * BPMN, and by model class for BPMN to JSON.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        // Only the generic "ServiceTask" stencil id is registered here. convertJsonToElement still
        // inspects the element's own stencil id to set a type for a few specific stencils.
        convertersToBpmnMap.put("ServiceTask", ServiceTaskJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        // Every class registered here is ServiceTask or a subclass, which is what the cast in
        // getStencilId and convertElementToJson expects. The http, case and send-event writers
        // cast further to their subclasses, so they assume the task's type string matches its
        // runtime class; a mismatch throws ClassCastException.
        convertersToJsonMap.put(ServiceTask.class, ServiceTaskJsonConverter.class);
        convertersToJsonMap.put(FormAwareServiceTask.class, ServiceTaskJsonConverter.class);
        convertersToJsonMap.put(HttpServiceTask.class, ServiceTaskJsonConverter.class);
        convertersToJsonMap.put(CaseServiceTask.class, ServiceTaskJsonConverter.class);
        convertersToJsonMap.put(SendEventServiceTask.class, ServiceTaskJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        ServiceTask serviceTask = (ServiceTask) baseElement;
        return determineStencilId(serviceTask);
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        ServiceTask serviceTask = (ServiceTask) baseElement;

        // If any condition extension targets skipExpression, the condition-builder JSON for the
        // "skipexpression" key is used and the plain skip-expression string is not written. Only
        // when no extension targets it does the plain value get set.
        boolean skipExtensionFound = false;
        // Skip expression
        List<ExtensionElement> conditionGroupElements = serviceTask.getExtensionElements().get("condition");
        if (conditionGroupElements != null && conditionGroupElements.size() > 0) {
            // Every condition extension whose targetAttribute is "skipExpression" goes to the
            // builder, each with the same "skipexpression" key. Extensions with other target
            // attributes are ignored here.
            for (ExtensionElement conditionGroupElement : conditionGroupElements) {
                String targetAttribute = conditionGroupElement.getAttributeValue(null, "targetAttribute");
                if ("skipExpression".equals(targetAttribute)) {
                    skipExtensionFound = true;
                    ConditionBuilderJsonUtil.buildConditionBuilderJson(conditionGroupElement, "skipexpression", propertiesNode);
                }
            }
        }

        if (!skipExtensionFound) {
            setPropertyValue("skipexpression", serviceTask.getSkipExpression(), propertiesNode);
        }

        // Type dispatch: mail, camel, mule, dmn, http and shell are compared case-insensitively,
        // while case and send-event are compared exactly. A null type or any other value falls
        // through to convertServiceTaskToJson.
        if ("mail".equalsIgnoreCase(serviceTask.getType())) {
            convertMailTaskToJson(serviceTask, propertiesNode);

        } else if ("camel".equalsIgnoreCase(serviceTask.getType())) {
            // The two-name form of setPropertyFieldValue takes the JSON property key first and the
            // field-extension name second. It matches the field name case-insensitively.
            setPropertyFieldValue("camelcontext", "camelContext", serviceTask, propertiesNode);
            setPropertyFieldValue("camelbehaviorclass", "camelBehaviorClass", serviceTask, propertiesNode);

        } else if ("mule".equalsIgnoreCase(serviceTask.getType())) {
            setPropertyFieldValue("endpointurl", "endpointUrl", serviceTask, propertiesNode);
            setPropertyFieldValue("language", "language", serviceTask, propertiesNode);
            setPropertyFieldValue("payloadexpression", "payloadExpression", serviceTask, propertiesNode);
            setPropertyFieldValue("resultvariable", "resultVariable", serviceTask, propertiesNode);

        } else if ("dmn".equalsIgnoreCase(serviceTask.getType())) {
            convertDmnTaskToJson(serviceTask, propertiesNode, context);

        } else if ("case".equals(serviceTask.getType())) {
            convertCaseTaskToJson(serviceTask, propertiesNode, context);
            
        } else if ("send-event".equals(serviceTask.getType())) {
            convertSendEventTaskToJson(serviceTask, propertiesNode, context);
            
        } else if ("http".equalsIgnoreCase(serviceTask.getType())) {
            convertHttpTaskToJson(serviceTask, propertiesNode);
            
        } else if ("shell".equalsIgnoreCase(serviceTask.getType())) {
            setPropertyFieldValue("command", "command", serviceTask, propertiesNode);
            // Collects the fields arg1 through arg25 into an "items" array, written even when it
            // is empty.
            setShellTaskArgumentsPropertyValue("arguments", serviceTask, propertiesNode);
            setPropertyFieldValue("cleanenv", "cleanEnv", serviceTask, propertiesNode);
            setPropertyFieldValue("directory", "directory", serviceTask, propertiesNode);
            setPropertyFieldValue("errorcodevariable", "errorCodeVariable", serviceTask, propertiesNode);
            setPropertyFieldValue("redirecterror", "redirectError", serviceTask, propertiesNode);
            setPropertyFieldValue("outputvariable", "outputVariable", serviceTask, propertiesNode);
            setPropertyFieldValue("wait", "wait", serviceTask, propertiesNode);
            
        } else {
            // The generic branch writes the implementation, the result-variable settings and the
            // retry cycle. It then lets a registered enhancer, or the default field-extension
            // output, add the rest.
            convertServiceTaskToJson(serviceTask, propertiesNode, context);
        }

        // Listeners are only passed on when the task has at least one execution listener.
        if (serviceTask.getExecutionListeners().size() > 0) {
            BpmnJsonConverterUtil.convertListenersToJson(serviceTask.getExecutionListeners(), true, propertiesNode);
        }

        // Exception Mappings
        BpmnConverterUtil.addExceptionMappings(serviceTask, propertiesNode, objectMapper);
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
                    Map<String, String> resourceIdMap, ModelConversionContext context) {

        // The result is always a plain ServiceTask, whatever the stencil. Specific stencils differ
        // only in the type string set below and in the properties present on the element.
        ServiceTask task = new ServiceTask();

        // The stencil definition supplies defaults. getValue prefers a non-empty stencil property
        // value over the element's own property of the same key.
        Stencil stencil = CommonJsonUtil.getStencil(elementNode, context);
        Map<String, Property> stencilProperties = CommonJsonUtil.getStencilProperties(stencil, context);

        String serviceTaskClass = getValue("class", stencilProperties, elementNode);
        String serviceTaskExpression = getValue("expression", stencilProperties, elementNode);
        String serviceTaskDelegateExpression = getValue("delegateexpression", stencilProperties, elementNode);
        // Only the first non-empty value among class, expression and delegate expression is used.
        // For example, class "a.B" together with expression "${x}" gives implementationType
        // "class" and implementation "a.B". If all three are empty, neither field is set.
        if (StringUtils.isNotEmpty(serviceTaskClass)) {
            task.setImplementationType("class");
            task.setImplementation(serviceTaskClass);

        } else if (StringUtils.isNotEmpty(serviceTaskExpression)) {
            task.setImplementationType("expression");
            task.setImplementation(serviceTaskExpression);

        } else if (StringUtils.isNotEmpty(serviceTaskDelegateExpression)) {
            task.setImplementationType("delegateExpression");
            task.setImplementation(serviceTaskDelegateExpression);
        }

        // Five stencil ids map to fixed type strings. Any other stencil id leaves the type unset.
        String stencilId = BpmnJsonConverterUtil.determineStencilId(elementNode);
        if ("CreateDocumentTask".equals(stencilId)) {
            task.setType("create-document");

        } else if ("MergeDocumentTask".equals(stencilId)) {
            task.setType("merge-document");

        } else if ("ConvertDocumentToPDFTask".equals(stencilId)) {
            task.setType("convert-document-to-pdf");
            
        } else if ("TriggerIntentEvaluationTask".equals(stencilId)) {
            task.setType("trigger-intent-evaluation");
            
        } else if ("PowerAutomateServiceTask".equals(stencilId)) {
            task.setType("power-automate");
        }

        // The result variable is set only when the property is non-empty. The value is read a
        // second time for the setter.
        if (StringUtils.isNotEmpty(CommonJsonUtil.getPropertyValueAsString("resultvariable", elementNode))) {
            task.setResultVariableName(CommonJsonUtil.getPropertyValueAsString("resultvariable", elementNode));
        }

        // These three flags are only switched on. A false or missing property leaves the
        // ServiceTask default in place.
        if (CommonJsonUtil.getPropertyValueAsBoolean("servicetasktriggerable", elementNode)) {
            task.setTriggerable(true);
        }

        if (CommonJsonUtil.getPropertyValueAsBoolean("servicetaskuselocalscopeforresultvariable", elementNode)) {
            task.setUseLocalScopeForResultVariable(true);
        }

        if (CommonJsonUtil.getPropertyValueAsBoolean("servicetaskstoreresultvariabletransient", elementNode)) {
            task.setStoreResultVariableAsTransient(true);
        }

        // Expects the shape that convertServiceTaskToJson writes: an object with a "timecycle"
        // text. A JSON null or a non-object property is ignored. path returns a missing node for
        // an absent key, and asText(null) then yields null, as it also does for "timecycle": null.
        JsonNode failedJobRetryProperties = CommonJsonUtil.getProperty("servicetaskfailedjobretrytimecycle", elementNode);
        if (failedJobRetryProperties != null && failedJobRetryProperties.isObject()) {
            String failedJobRetryTimeCycleValue = failedJobRetryProperties.path("timecycle").asText(null);
            if (StringUtils.isNotEmpty(failedJobRetryTimeCycleValue)) {
                task.setFailedJobRetryTimeCycleValue(failedJobRetryTimeCycleValue);
            }
        }

        setServiceTaskSkipExpression(elementNode, task);

        // Class fields are accepted either as an object holding an "items" array or as a bare
        // array. On an array node, get("items") returns null, which is what triggers the fallback
        // below.
        JsonNode fieldsNode = getStringJsonProperty("classfields", elementNode);
        if (fieldsNode != null) {
            JsonNode itemsArrayNode = fieldsNode.get("items");
            if (itemsArrayNode == null && fieldsNode.isArray()) {
                itemsArrayNode = fieldsNode;
            }
            
            if (itemsArrayNode != null) {
                for (JsonNode itemNode : itemsArrayNode) {
                    JsonNode nameNode = itemNode.get("fieldname");
                    // Items without a non-empty fieldname are dropped. For each remaining item,
                    // the first non-empty of "stringvalue", "string" and "expression" supplies the
                    // value. For example, {"fieldname":"f","string":"v"} gives field f with string
                    // value "v". An item with a name but none of these keys still adds a field
                    // that has only a name.
                    if (nameNode != null && StringUtils.isNotEmpty(nameNode.asText())) {
                        FieldExtension field = new FieldExtension();
                        field.setFieldName(nameNode.asText());

                        if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("stringvalue", itemNode))) {
                            field.setStringValue(CommonJsonUtil.getValueAsString("stringvalue", itemNode));
                        } else  if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("string", itemNode))) {
                            field.setStringValue(CommonJsonUtil.getValueAsString("string", itemNode));
                        } else if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("expression", itemNode))) {
                            field.setExpression(CommonJsonUtil.getValueAsString("expression", itemNode));
                        }

                        task.getFieldExtensions().add(field);
                    }
                }
            }
        }

        // Exception Mappings
        BpmnConverterUtil.convertExceptionMappings(elementNode, task);
        
        return task;
    }

    /**
     * Maps the task type, compared case-insensitively, to a stencil id; "mail" and "email" both
     * give EmailTask. For send-event, the task is cast to SendEventServiceTask and its triggerable
     * flag chooses between the send-and-receive and send-only stencils.
     */
    protected String determineStencilId(ServiceTask serviceTask) {
        String stencilId = null;
        if ("mail".equalsIgnoreCase(serviceTask.getType()) || "email".equalsIgnoreCase(serviceTask.getType())) {
            stencilId = "EmailTask";

        } else if ("camel".equalsIgnoreCase(serviceTask.getType())) {
            stencilId = "CamelTask";

        } else if ("mule".equalsIgnoreCase(serviceTask.getType())) {
            stencilId = "MuleTask";

        } else if ("http".equalsIgnoreCase(serviceTask.getType())) {
            stencilId = "HttpTask";

        } else if ("dmn".equalsIgnoreCase(serviceTask.getType())) {
            stencilId = "DmnTask";

        } else if ("case".equalsIgnoreCase(serviceTask.getType())) {
            stencilId = "CaseTask";

        } else if ("send-event".equalsIgnoreCase(serviceTask.getType())) {
            SendEventServiceTask sendEventTask = (SendEventServiceTask) serviceTask;
            if (sendEventTask.isTriggerable()) {
                stencilId = "SendAndReceiveEventTask";
            } else {
                stencilId = "SendEventTask";
            }
        } else if ("shell".equalsIgnoreCase(serviceTask.getType())) {
            stencilId = "ShellTask";

        } else {
            // For other types the custom stencil id decides. Three known ids are normalised to
            // their canonical casing, for example "audittask" becomes "AuditTask". Any other
            // non-null id is returned as given, and null yields the generic "ServiceTask".
            String customStencilId = BpmnConverterUtil.getCustomStencilId(serviceTask);
            if ("VariableActivity".equalsIgnoreCase(customStencilId)) {
                stencilId = "VariableActivity";

            } else if ("ServiceRegistryTask".equalsIgnoreCase(customStencilId)) {
                stencilId = "ServiceRegistryTask";

            } else if ("AuditTask".equalsIgnoreCase(customStencilId)) {
                stencilId = "AuditTask";

            } else {
                if (customStencilId == null) {
                    stencilId = "ServiceTask";
                } else {
                    stencilId = customStencilId;
                }
            }
        }
        return stencilId;
    }

    protected void convertMailTaskToJson(ServiceTask serviceTask, ObjectNode propertiesNode) {
        // Mail properties are nested under an "email" object instead of sitting flat on the
        // properties node. The single-name setPropertyFieldValue uses each name both as the field
        // name and as the key inside that object.
        ObjectNode emailProperties = propertiesNode.putObject("email");
        setPropertyFieldValue("to", serviceTask, emailProperties);
        setPropertyFieldValue("from", serviceTask, emailProperties);
        setPropertyFieldValue("cc", serviceTask, emailProperties);
        setPropertyFieldValue("bcc", serviceTask, emailProperties);
        setPropertyFieldValue("text", serviceTask, emailProperties);
        setPropertyFieldValue("charset", serviceTask, emailProperties);
        setPropertyFieldValue("headers", serviceTask, emailProperties);
        setPropertyFieldValue("attachments", serviceTask, emailProperties);

        boolean subjectTemplateFound = false;
        boolean bodyTemplateFound = false;
        // Subject and body templates come from extension elements. Only the first element under
        // each key is read, and an empty key text counts as no template.
        if (!serviceTask.getExtensionElements().isEmpty()) {
            List<ExtensionElement> subjectTemplateModelExtensions = serviceTask.getExtensionElements().get("subjectTemplateModelKey");
            if (subjectTemplateModelExtensions != null && !subjectTemplateModelExtensions.isEmpty()) {
                String templateModelKey = subjectTemplateModelExtensions.get(0).getElementText();
                if (StringUtils.isNotEmpty(templateModelKey)) {
                    ObjectNode templateModelNode = emailProperties.putObject("subjectTemplateModel");
                    templateModelNode.put("templateModelKey", templateModelKey);
                    subjectTemplateFound = true;
                    List<ExtensionElement> sameDeploymentExtensions = serviceTask.getExtensionElements().getOrDefault("subjectTemplateModelKeySameDeployment",
                        Collections.emptyList());
                    if (!sameDeploymentExtensions.isEmpty()) {
                        // Boolean.parseBoolean gives true only for "true" in any casing, and false
                        // for null or any other text. When the flag element is absent, false is
                        // written explicitly, so a template node always carries
                        // templateModelKeySameDeployment.
                        boolean sameDeployment = Boolean.parseBoolean(sameDeploymentExtensions.get(0).getElementText());
                        templateModelNode.put("templateModelKeySameDeployment", sameDeployment);
                    } else {
                        templateModelNode.put("templateModelKeySameDeployment", false);
                    }
                }
            }

            List<ExtensionElement> bodyTemplateModelExtensions = serviceTask.getExtensionElements().get("bodyTemplateModelKey");
            if (bodyTemplateModelExtensions != null && !bodyTemplateModelExtensions.isEmpty()) {
                String templateModelKey = bodyTemplateModelExtensions.get(0).getElementText();
                if (StringUtils.isNotEmpty(templateModelKey)) {
                    ObjectNode templateModelNode = emailProperties.putObject("bodyTemplateModel");
                    templateModelNode.put("templateModelKey", templateModelKey);
                    bodyTemplateFound = true;
                    // Setting bodyType to "template" together with the flag below makes the html
                    // lookup skip this task.
                    emailProperties.put("bodyType", "template");
                    List<ExtensionElement> sameDeploymentExtensions = serviceTask.getExtensionElements().getOrDefault("bodyTemplateModelKeySameDeployment",
                        Collections.emptyList());
                    if (!sameDeploymentExtensions.isEmpty()) {
                        boolean sameDeployment = Boolean.parseBoolean(sameDeploymentExtensions.get(0).getElementText());
                        templateModelNode.put("templateModelKeySameDeployment", sameDeployment);
                    } else {
                        templateModelNode.put("templateModelKeySameDeployment", false);
                    }
                }
            }
        }

        // The plain subject field is used only when no subject template was found.
        if (!subjectTemplateFound) {
            setPropertyFieldValue("subject", "subject", serviceTask, emailProperties);
        }
        if (!bodyTemplateFound) {
            // Used only without a body template. An html field's string value is preferred over
            // its expression, and a field with neither writes nothing.
            for (FieldExtension extension : serviceTask.getFieldExtensions()) {
                if ("html".equalsIgnoreCase(extension.getFieldName())) {
                    if (StringUtils.isNotEmpty(extension.getStringValue())) {
                        setPropertyValue("html", extension.getStringValue(), emailProperties);
                        setPropertyValue("bodyType", "html", emailProperties);
                    } else if (StringUtils.isNotEmpty(extension.getExpression())) {
                        setPropertyValue("html", extension.getExpression(), emailProperties);
                        setPropertyValue("bodyType", "html", emailProperties);
                    }
                }
            }
        }
    }

    /**
     * Maps field extensions by exact name; fields with other names are ignored. For the two
     * reference keys, a matching static-key extension short-cuts model lookup. For example,
     * decisionTableReferenceKey "k" together with static-decision-table-key "k" writes
     * {"decisiontablereference":{"key":"k"}} and "decisiontablereference-run":"k". A key with no
     * matching static value is resolved through BpmnModelUtil with the conversion context.
     */
    protected void convertDmnTaskToJson(ServiceTask serviceTask, ObjectNode propertiesNode, JsonConversionContext context) {

        for (FieldExtension fieldExtension : serviceTask.getFieldExtensions()) {
            if ("decisionTableReferenceKey".equals(fieldExtension.getFieldName())) {
                if (StringUtils.isNotEmpty(fieldExtension.getStringValue())) {
                    String staticKeyValue = getExtensionElementValue("static-decision-table-key", serviceTask);
                    if (StringUtils.isNotEmpty(staticKeyValue) && staticKeyValue.equals(fieldExtension.getStringValue())) {
                        ObjectNode refNode = propertiesNode.putObject("decisiontablereference");
                        refNode.put("key", staticKeyValue);
                        propertiesNode.put("decisiontablereference-run", staticKeyValue);

                    } else {
                        BpmnModelUtil.addModelInformationToJson(serviceTask, fieldExtension.getStringValue(), ModelType.dmn,
                                        propertiesNode, "decisiontablereference", context);
                    }
                }

            } else if ("decisionServiceReferenceKey".equals(fieldExtension.getFieldName())) {
                if (StringUtils.isNotEmpty(fieldExtension.getStringValue())) {
                    String staticKeyValue = getExtensionElementValue("static-decision-service-key", serviceTask);
                    if (StringUtils.isNotEmpty(staticKeyValue) && staticKeyValue.equals(fieldExtension.getStringValue())) {
                        ObjectNode refNode = propertiesNode.putObject("decisionservicereference");
                        refNode.put("key", staticKeyValue);
                        propertiesNode.put("decisionservicereference-run", staticKeyValue);

                    } else {
                        BpmnModelUtil.addModelInformationToJson(serviceTask, fieldExtension.getStringValue(), ModelType.decisionService,
                                propertiesNode, "decisionservicereference", context);
                    }
                }

            } else if ("decisionTaskThrowErrorOnNoHits".equals(fieldExtension.getFieldName())) {
                // A missing or non-"true" string value becomes false. Once the field is present,
                // the boolean is always written.
                propertiesNode.set("decisiontaskthrowerroronnohits",
                    BooleanNode.valueOf(Boolean.parseBoolean(fieldExtension.getStringValue())));

            } else if ("fallbackToDefaultTenant".equals(fieldExtension.getFieldName())) {
                propertiesNode.set("fallback-to-default-tenant",
                    BooleanNode.valueOf(Boolean.parseBoolean(fieldExtension.getStringValue())));

            } else if ("sameDeployment".equals(fieldExtension.getFieldName())) {
                propertiesNode.put("samedeployment", Boolean.parseBoolean(fieldExtension.getStringValue()));

            } else if ("outputVariableName".equals(fieldExtension.getFieldName())) {
                // The value is copied as is; a null string value becomes a JSON null under this
                // key.
                propertiesNode.put("multihitoutputvariablename", fieldExtension.getStringValue());

            }
        }
    }

    protected void convertHttpTaskToJson(ServiceTask serviceTask, ObjectNode propertiesNode) {

        // The parallel flag is written only when the HttpServiceTask has one set, so null leaves
        // the key absent.
        Boolean parallelInSameTransaction = ((HttpServiceTask) serviceTask).getParallelInSameTransaction();
        if (parallelInSameTransaction != null) {
            propertiesNode.put("httptaskparallelinsametransaction", parallelInSameTransaction);
        }

        setPropertyFieldValue("requestmethod", "requestMethod", serviceTask, propertiesNode);
        setPropertyFieldValue("request-url", "requestUrl", serviceTask, propertiesNode);
        setPropertyFieldValue("requestheaders", "requestHeaders", serviceTask, propertiesNode);
        setPropertyFieldValue("requestsecureheaders", "requestSecureHeaders", serviceTask, propertiesNode);
        setPropertyFieldValue("request-body", "requestBody", serviceTask, propertiesNode);
        setPropertyFieldValue("request-body-encoding", "requestBodyEncoding", serviceTask, propertiesNode);
        setPropertyFieldValue("request-timeout", "requestTimeout", serviceTask, propertiesNode);
        // The boolean variant converts string values through setBooleanPropertyValue, while an
        // expression is written as text.
        setBooleanPropertyFieldValue("disallow-redirects", "disallowRedirects", serviceTask, propertiesNode);
        // Status code lists are stored as a comma-separated field and turned into item arrays with
        // a "code" entry each.
        setCommaSeparatedValuesToComplexPropertyValue("failStatusCodes", "fail-status-codes",
            "code", serviceTask, propertiesNode);
        setCommaSeparatedValuesToComplexPropertyValue("handleStatusCodes", "handle-status-codes",
            "code", serviceTask, propertiesNode);
        setPropertyFieldValue("response-variable-name", "responseVariableName", serviceTask, propertiesNode);
        setBooleanPropertyFieldValue("ignore-exception", "ignoreException", serviceTask, propertiesNode);
        setBooleanPropertyFieldValue("save-request-variables", "saveRequestVariables", serviceTask, propertiesNode);
        setBooleanPropertyFieldValue("save-response-status", "saveResponseParameters", serviceTask, propertiesNode);
        setPropertyFieldValue("result-variable-prefix", "resultVariablePrefix", serviceTask, propertiesNode);
        setBooleanPropertyFieldValue("httptasksaveresponseparameterstransient", "saveResponseParametersTransient", serviceTask, propertiesNode);
        setBooleanPropertyFieldValue("httptasksaveresponseasjson", "saveResponseVariableAsJson", serviceTask, propertiesNode);
        
        // The retry cycle always produces the http-specific key: an object with "timecycle" when a
        // value is set, or an explicit JSON null otherwise.
        String failedJobRetryTimeCycleValue = serviceTask.getFailedJobRetryTimeCycleValue();
        if (StringUtils.isNotEmpty(failedJobRetryTimeCycleValue)) {
            propertiesNode.putObject("httptaskfailedjobretrytimecycle").put("timecycle", failedJobRetryTimeCycleValue);
        } else {
            propertiesNode.putNull("httptaskfailedjobretrytimecycle");
        }
    }

    protected void convertCaseTaskToJson(ServiceTask serviceTask, ObjectNode propertiesNode, JsonConversionContext context) {
        CaseServiceTask caseServiceTask = (CaseServiceTask) serviceTask;
        if (StringUtils.isNotEmpty(caseServiceTask.getCaseDefinitionKey())) {
            // Case keys containing "${" or "#{" skip model lookup. They are written as a key-only
            // reference plus a "-run" copy, the same shape as the static-key branch.
            if (caseServiceTask.getCaseDefinitionKey().contains("${") || caseServiceTask.getCaseDefinitionKey().contains("#{")) {
                ObjectNode refNode = propertiesNode.putObject("case_entry");
                refNode.put("key", caseServiceTask.getCaseDefinitionKey());
                propertiesNode.put("case_entry-run", caseServiceTask.getCaseDefinitionKey());

            } else {
                String staticCaseKeyValue = getExtensionElementValue("static-case-key", caseServiceTask);
                if (StringUtils.isNotEmpty(staticCaseKeyValue) && staticCaseKeyValue.equals(caseServiceTask.getCaseDefinitionKey())) {
                    ObjectNode refNode = propertiesNode.putObject("case_entry");
                    refNode.put("key", staticCaseKeyValue);
                    propertiesNode.put("case_entry-run", staticCaseKeyValue);

                } else {
                    // Without an expression or a matching static-case-key extension, the key is
                    // resolved to model information through BpmnModelUtil.
                    BpmnModelUtil.addModelInformationToJson(caseServiceTask, caseServiceTask.getCaseDefinitionKey(), ModelType.cmmn,
                            propertiesNode, "case_entry", context);
                }
            }
        }

        // samedeployment is always written, even when false. Name, business key and id variable
        // are written only when present, and the two flags only when true.
        propertiesNode.put("samedeployment", caseServiceTask.isSameDeployment());

        if (StringUtils.isNotEmpty(caseServiceTask.getCaseInstanceName())) {
            propertiesNode.put("casename", caseServiceTask.getCaseInstanceName());
        }
        if (StringUtils.isNotEmpty(caseServiceTask.getBusinessKey())) {
            propertiesNode.put("casetaskbusinesskey", caseServiceTask.getBusinessKey());
        }
        if (caseServiceTask.isFallbackToDefaultTenant()) {
            propertiesNode.put("fallback-to-default-tenant", true);
        }
        if (caseServiceTask.isInheritBusinessKey()) {
            propertiesNode.put("casetaskinheritbusinesskey", true);
        }
        if (caseServiceTask.getCaseInstanceIdVariableName() != null) {
            propertiesNode.put("casetaskidvariablename", caseServiceTask.getCaseInstanceIdVariableName());
        }
        
        // In and out parameters go under the "in" and "out" properties, each with an "items" list.
        addJsonParameters("in", "items", caseServiceTask.getInParameters(), propertiesNode);

        addJsonParameters("out", "items", caseServiceTask.getOutParameters(), propertiesNode);
    }
    
    protected void convertSendEventTaskToJson(ServiceTask serviceTask, ObjectNode propertiesNode, JsonConversionContext context) {
        SendEventServiceTask sendEventTask = (SendEventServiceTask) serviceTask;
        
        // Send
        String eventType = sendEventTask.getEventType();
        // The outbound configuration is written only when an event type is set. Each in-parameter
        // maps target to name and source to value, and parameters missing either side are skipped.
        if (StringUtils.isNotEmpty(eventType)) {
            ObjectNode eventConfigNode = propertiesNode.putObject("outboundeventconfiguration");
            eventConfigNode.put("key", eventType);
            
            if (sendEventTask.getEventInParameters() != null && !sendEventTask.getEventInParameters().isEmpty()) {
                ArrayNode parameterArray = eventConfigNode.putArray("inParameters");
                for (IOParameter parameter : sendEventTask.getEventInParameters()) {
                    if (StringUtils.isNotEmpty(parameter.getTarget()) && StringUtils.isNotEmpty(parameter.getSource())) {
                        ObjectNode parameterNode = parameterArray.addObject();
                        parameterNode.put("name", parameter.getTarget());
                        parameterNode.put("value", parameter.getSource());
                    }
                }
            }
        }
        
        // The channel key resolves like the decision references: a matching static-channel-key
        // extension writes a key-only reference plus "-run", otherwise BpmnModelUtil adds model
        // information.
        String channelKeyValue = getExtensionElementValue("channelKey", sendEventTask);
        if (StringUtils.isNotEmpty(channelKeyValue)) {
            String staticChannelKeyValue = getExtensionElementValue("static-channel-key", sendEventTask);
            if (StringUtils.isNotEmpty(staticChannelKeyValue) && staticChannelKeyValue.equals(channelKeyValue)) {
                ObjectNode refNode = propertiesNode.putObject("outboundchannelreference");
                refNode.put("key", channelKeyValue);
                propertiesNode.put("outboundchannelreference-run", channelKeyValue);

            } else {
                BpmnModelUtil.addModelInformationToJson(sendEventTask, channelKeyValue, ModelType.channel,
                        propertiesNode, "outboundchannelreference", context);
            }
        }
        // True when at least one "systemChannel" extension element exists, whatever its content.
        // getOrDefault keeps a missing entry from producing null.
        propertiesNode.put("sendonsystemoutboundchannel", !sendEventTask.getExtensionElements().getOrDefault("systemChannel", Collections.emptyList()).isEmpty());
        propertiesNode.put("sendsynchronously", sendEventTask.isSendSynchronously());
        
        // Receive
        String triggerEventType = sendEventTask.getTriggerEventType();
        // The inbound side mirrors the outbound side, with out-parameters reversed: source becomes
        // name and target becomes value.
        if (StringUtils.isNotEmpty(triggerEventType)) {
            ObjectNode eventConfigNode = propertiesNode.putObject("inboundeventconfiguration");
            eventConfigNode.put("key", triggerEventType);
            
            if (sendEventTask.getEventOutParameters() != null && !sendEventTask.getEventOutParameters().isEmpty()) {
                ArrayNode parameterArray = eventConfigNode.putArray("outParameters");
                for (IOParameter parameter : sendEventTask.getEventOutParameters()) {
                    if (StringUtils.isNotEmpty(parameter.getSource()) && StringUtils.isNotEmpty(parameter.getTarget())) {
                        ObjectNode parameterNode = parameterArray.addObject();
                        parameterNode.put("name", parameter.getSource());
                        parameterNode.put("value", parameter.getTarget());
                        if (parameter.isTransient()) {
                            // The transient flag is written as the string "true", not as a
                            // boolean, and is omitted when false.
                            parameterNode.put("transient", "true");
                        }
                    }
                }
            }
            
            List<ExtensionElement> correlationParameters = sendEventTask.getExtensionElements().get("triggerEventCorrelationParameter");
            if (correlationParameters != null && !correlationParameters.isEmpty()) {
                
                ArrayNode correlationParametersArrayNode = eventConfigNode.putArray("correlationParameters");
                // Every correlation extension adds an entry, and a missing name or value attribute
                // becomes a JSON null.
                for (ExtensionElement correlationParameter : correlationParameters) {
                    String name = correlationParameter.getAttributeValue(null, "name");
                    String value = correlationParameter.getAttributeValue(null, "value");
                    
                    ObjectNode correlationParameterNode = correlationParametersArrayNode.addObject();
                    correlationParameterNode.put("name", name);
                    correlationParameterNode.put("value", value);

                }
            }
        }
        
        // The trigger channel key uses the same static-key short-cut and model lookup as the
        // outbound channel, written under the inbound reference key.
        String triggerChannelKeyValue = getExtensionElementValue("triggerChannelKey", sendEventTask);
        if (StringUtils.isNotEmpty(triggerChannelKeyValue)) {
            String staticTriggerChannelKeyValue = getExtensionElementValue("static-trigger-channel-key", sendEventTask);
            if (StringUtils.isNotEmpty(staticTriggerChannelKeyValue) && staticTriggerChannelKeyValue.equals(triggerChannelKeyValue)) {
                ObjectNode refNode = propertiesNode.putObject("inboundchannelreference");
                refNode.put("key", triggerChannelKeyValue);
                propertiesNode.put("inboundchannelreference-run", triggerChannelKeyValue);
                
            } else {
                BpmnModelUtil.addModelInformationToJson(sendEventTask, triggerChannelKeyValue, ModelType.channel,
                        propertiesNode, "inboundchannelreference", context);
            }
        }
    }

    protected void convertServiceTaskToJson(ServiceTask serviceTask, ObjectNode propertiesNode, JsonConversionContext context) {
        // The implementation is written under a key named after its type. An unknown or null
        // implementation type writes none of the three keys.
        if ("class".equals(serviceTask.getImplementationType())) {
            propertiesNode.put("class", serviceTask.getImplementation());

        } else if ("expression".equals(serviceTask.getImplementationType())) {
            propertiesNode.put("expression", serviceTask.getImplementation());

        } else if ("delegateExpression".equals(serviceTask.getImplementationType())) {
            propertiesNode.put("delegateexpression", serviceTask.getImplementation());
        }

        // Triggerable is written only when true, and the result variable only when non-empty. The
        // local-scope and transient flags below are always written.
        if (serviceTask.isTriggerable()) {
            propertiesNode.put("servicetasktriggerable", serviceTask.isTriggerable());
        }

        if (StringUtils.isNotEmpty(serviceTask.getResultVariableName())) {
            propertiesNode.put("resultvariable", serviceTask.getResultVariableName());
        }
        propertiesNode.put("servicetaskuselocalscopeforresultvariable", serviceTask.isUseLocalScopeForResultVariable());
        propertiesNode.put("servicetaskstoreresultvariabletransient", serviceTask.isStoreResultVariableAsTransient());

        // An object with "timecycle" or an explicit JSON null is always written, matching the
        // shape that convertJsonToElement reads back.
        String failedJobRetryTimeCycleValue = serviceTask.getFailedJobRetryTimeCycleValue();
        if (StringUtils.isNotEmpty(failedJobRetryTimeCycleValue)) {
            propertiesNode.putObject("servicetaskfailedjobretrytimecycle").put("timecycle", failedJobRetryTimeCycleValue);
        } else {
            propertiesNode.putNull("servicetaskfailedjobretrytimecycle");
        }

        String customStencilId = BpmnConverterUtil.getCustomStencilId(serviceTask);
        // The custom stencil id must equal one of the two registered spellings exactly. For
        // example, "EmailTask" or "emailtask" selects MailTaskJsonEnhancer. A match replaces the
        // default field-extension output entirely. No null key is ever registered, so a null
        // custom id falls back to the defaults.
        if (CUSTOM_SERVICE_TASK_JSON_ENHANCERS.containsKey(customStencilId)) {
            CUSTOM_SERVICE_TASK_JSON_ENHANCERS.get(customStencilId).enhanceJson(propertiesNode, serviceTask, context);

        } else {
            BpmnConverterUtil.addFieldExtensions(serviceTask.getFieldExtensions(), propertiesNode, objectMapper, Collections.emptySet());
        }
    }

    /**
     * The name serves both as the field name, matched case-insensitively, and as the JSON key. A
     * string value is preferred over an expression, and a field with neither writes nothing. Every
     * matching field is written with the same key.
     */
    protected void setPropertyFieldValue(String name, ServiceTask task, ObjectNode propertiesNode) {
        for (FieldExtension extension : task.getFieldExtensions()) {
            if (name.equalsIgnoreCase(extension.getFieldName())) {
                if (StringUtils.isNotEmpty(extension.getStringValue())) {
                    setPropertyValue(name, extension.getStringValue(), propertiesNode);
                } else if (StringUtils.isNotEmpty(extension.getExpression())) {
                    setPropertyValue(name, extension.getExpression(), propertiesNode);
                }
            }
        }
    }

    /**
     * Same rules as the single-name form, but the JSON key and the field name can differ, for
     * example the key "request-url" for the field "requestUrl".
     */
    protected void setPropertyFieldValue(String propertyName, String fieldName, ServiceTask task, ObjectNode propertiesNode) {
        for (FieldExtension extension : task.getFieldExtensions()) {
            if (fieldName.equalsIgnoreCase(extension.getFieldName())) {
                if (StringUtils.isNotEmpty(extension.getStringValue())) {
                    setPropertyValue(propertyName, extension.getStringValue(), propertiesNode);
                } else if (StringUtils.isNotEmpty(extension.getExpression())) {
                    setPropertyValue(propertyName, extension.getExpression(), propertiesNode);
                }
            }
        }
    }

    /**
     * Only string values go through setBooleanPropertyValue; an expression is written as plain
     * text under the same key.
     */
    protected void setBooleanPropertyFieldValue(String propertyName, String fieldName, ServiceTask task, ObjectNode propertiesNode) {
        for (FieldExtension extension : task.getFieldExtensions()) {
            if (fieldName.equalsIgnoreCase(extension.getFieldName())) {
                if (StringUtils.isNotEmpty(extension.getStringValue())) {
                    setBooleanPropertyValue(propertyName, extension.getStringValue(), propertiesNode);
                } else if (StringUtils.isNotEmpty(extension.getExpression())) {
                    setPropertyValue(propertyName, extension.getExpression(), propertiesNode);
                }
            }
        }
    }

    protected void setShellTaskArgumentsPropertyValue(String propertyName, ServiceTask task, ObjectNode propertiesNode) {
        ObjectNode argumentsProperty = objectMapper.createObjectNode();
        ArrayNode itemsNode = objectMapper.createArrayNode();
        
        // Scans arg1 through arg25 in order, matching names case-insensitively, so a field such as
        // arg26 is never collected. Empty arguments are skipped and the list closes up. For
        // example, arg1 "ls" with arg3 "-l" and no arg2 gives items
        // [{"argument":"ls"},{"argument":"-l"}].
        for (int i = 0; i < 25; i++) {
            String fieldName = "arg" + (i + 1);
            for (FieldExtension extension : task.getFieldExtensions()) {
                if (fieldName.equalsIgnoreCase(extension.getFieldName())) {
                    String argument = null;
                    if (StringUtils.isNotEmpty(extension.getStringValue())) {
                        argument = extension.getStringValue();
                    } else if (StringUtils.isNotEmpty(extension.getExpression())) {
                        argument = extension.getExpression();
                    }
                    
                    if (StringUtils.isNotEmpty(argument)) {
                        ObjectNode argNode = objectMapper.createObjectNode();
                        argNode.put("argument", argument);
                        itemsNode.add(argNode);
                    }
                }
            }
        }
        
        // The property is set even when no argument matched, with an empty "items" array.
        argumentsProperty.set("items", itemsNode);
        propertiesNode.set(propertyName, argumentsProperty);
    }

    protected void setCommaSeparatedValuesToComplexPropertyValue(String fieldName, String propertyName, String itemName, ServiceTask task, ObjectNode propertiesNode) {
        FieldExtension fieldExtension = BpmnJsonConverterUtil.getMatchingFieldExtension(task.getFieldExtensions(), fieldName);
        if (fieldExtension != null) {
            String commaSeparatedValues = fieldExtension.getStringValue();
            // A non-null string value is split on commas into item objects keyed by itemName.
            // StringUtils.split drops empty tokens and does not trim, so "400,,5XX" gives the
            // codes "400" and "5XX". An empty string yields an empty items array.
            if (commaSeparatedValues != null) {
                ObjectNode property = objectMapper.createObjectNode();
                ArrayNode itemsNode = objectMapper.createArrayNode();

                if (commaSeparatedValues != null && commaSeparatedValues.length() > 0) {
                    String[] valuesArray = StringUtils.split(commaSeparatedValues, ",");
                    for (int i = 0; i < valuesArray.length; i++) {
                        ObjectNode itemNode = objectMapper.createObjectNode();
                        itemNode.put(itemName, valuesArray[i]);
                        itemsNode.add(itemNode);
                    }
                }

                property.set("items", itemsNode);
                propertiesNode.set(propertyName, property);

            } else if (fieldExtension.getExpression() != null) {
                propertiesNode.put(propertyName, fieldExtension.getExpression());
            }
        }
    }

    /**
     * A non-empty value on the stencil definition's property wins. Otherwise, or when the stencil
     * has no such property, the element's own property value is returned, possibly null.
     */
    protected String getValue(String propertyKey, Map<String, Property> stencilProperties, JsonNode elementNode) {
        Property property = stencilProperties.get(propertyKey);
        String value = null;
        if (property != null && StringUtils.isNotEmpty(property.getValue())) {
            value = property.getValue();
        } else {
            value = CommonJsonUtil.getPropertyValueAsString(propertyKey, elementNode);
        }
        return value;
    }

    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // True if the base class handles the name or it appears in the lower-case set. Matching is
        // exact, so the name must already be lower-case to hit the set.
        return super.isHandledDesignProperty(propertyName) || SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
}
