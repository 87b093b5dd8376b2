/*
 * Converts BPMN start events in both directions between the editor's JSON design model and the
 * flowable StartEvent model. fillTypes registers this one converter under seven stencil ids for
 * JSON input and under StartEvent for BPMN input. getStencilId and convertJsonToElement both
 * branch on the stencil id to pick timer, error, message, signal, variable-listener,
 * event-registry or plain handling. When a form or channel key arrives as a static value,
 * convertJsonToElement tags it with a design-namespace "static-..." extension element.
 * convertElementToJson later checks that tag to write the key back as a bare reference instead of
 * passing it to the form or model lookup utilities.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.editor.language.json.converter.util.BpmnEventConfigurationUtil;
import com.jalvibex.editor.language.json.converter.util.BpmnFormUtil;
import com.jalvibex.editor.language.json.converter.util.BpmnModelUtil;
import com.jalvibex.editor.language.json.model.FormInfo;
import com.jalvibex.editor.language.json.model.ModelReferenceInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.ErrorEventDefinition;
import org.flowable.bpmn.model.Event;
import org.flowable.bpmn.model.EventDefinition;
import org.flowable.bpmn.model.EventSubProcess;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.MessageEventDefinition;
import org.flowable.bpmn.model.SignalEventDefinition;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.TimerEventDefinition;
import org.flowable.bpmn.model.VariableListenerEventDefinition;

public class StartEventJsonConverter extends BaseBpmnJsonConverter {
    
    /**
     * Property names that this converter reads or writes itself. isHandledDesignProperty tests
     * membership here, together with the inherited sets, to decide whether a property counts as
     * handled.
     */
    protected static final Set<String> START_EVENT_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("initiator");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("formreference");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("formreference-run");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("samedeployment");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("formproperties");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("formkey");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("formfieldvalidation");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("workformreference");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("workformreference-run");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("workformkey");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("workformsamedeployment");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("workformfieldvalidation");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("interrupting");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("async");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("exclusive");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("inboundchannelreference");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("inboundchannelreference-run");
        START_EVENT_KNOWN_DESIGN_PROPERTIES.add("inboundchannelkey");
        
    }
    
    /**
     * Fills both lookup directions in one call by delegating to the two methods below.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    /**
     * Each of the seven JSON start-event stencils maps to this same class. convertJsonToElement
     * then tells them apart by stencil id, so a new stencil needs an entry here and a branch
     * there.
     */
    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("StartNoneEvent", StartEventJsonConverter.class);
        convertersToBpmnMap.put("StartTimerEvent", StartEventJsonConverter.class);
        convertersToBpmnMap.put("StartErrorEvent", StartEventJsonConverter.class);
        convertersToBpmnMap.put("StartMessageEvent", StartEventJsonConverter.class);
        convertersToBpmnMap.put("StartSignalEvent", StartEventJsonConverter.class);
        convertersToBpmnMap.put("StartEventRegistryEvent", StartEventJsonConverter.class);
        convertersToBpmnMap.put("StartVariableListenerEvent", StartEventJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(StartEvent.class, StartEventJsonConverter.class);
    }
    
    /**
     * Only the first event definition is inspected. An event whose first definition is a timer
     * becomes StartTimerEvent even if later definitions differ. A first definition of any type not
     * listed here falls through to the event-type check below.
     */
    @Override
    protected String getStencilId(BaseElement baseElement) {
        Event event = (Event) baseElement;
        if (event.getEventDefinitions().size() > 0) {
            EventDefinition eventDef = event.getEventDefinitions().get(0);
            if (eventDef instanceof TimerEventDefinition) {
                return "StartTimerEvent";
            } else if (eventDef instanceof ErrorEventDefinition) {
                return "StartErrorEvent";
            } else if (eventDef instanceof MessageEventDefinition) {
                return "StartMessageEvent";
            } else if (eventDef instanceof SignalEventDefinition) {
                return "StartSignalEvent";
            } else if (eventDef instanceof VariableListenerEventDefinition) {
                return "StartVariableListenerEvent";
            }
        }
        
        // With no decisive definition, a non-empty first "eventType" extension text marks an
        // event-registry start. Otherwise the event is a plain StartNoneEvent.
        if (event.getExtensionElements() != null) {
            List<ExtensionElement> eventTypes = event.getExtensionElements().get("eventType");
            if (eventTypes != null && StringUtils.isNotEmpty(eventTypes.get(0).getElementText())) {
                return "StartEventRegistryEvent";
            }
        }
        
        return "StartNoneEvent";
    }

    /**
     * Writes every start-event property into propertiesNode. Several keys are always written, even
     * when the model has no value, so the JSON shape is complete for the editor.
     */
    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        StartEvent startEvent = (StartEvent) baseElement;
        
        // The initiator is written as an explicit JSON null rather than omitted, so the property
        // is always present.
        if (StringUtils.isNotEmpty(startEvent.getInitiator())) {
            propertiesNode.put("initiator", startEvent.getInitiator());
        } else {
            propertiesNode.putNull("initiator");
        }

        // The start form is written as a bare reference only when the design
        // "static-start-form-key" tag equals the current form key. That tag is added by
        // convertJsonToElement. For example, form key "orderForm" with tag "orderForm" yields
        // formreference {"key":"orderForm"} and formreference-run "orderForm". If the tag is
        // missing or differs from the key, BpmnFormUtil builds the reference instead.
        final String staticStartFormKeyValue = getExtensionElementValue("static-start-form-key", startEvent);
        if (StringUtils.isNotEmpty(staticStartFormKeyValue)
                && staticStartFormKeyValue.equals(startEvent.getFormKey())) {

            final ObjectNode formRefNode = propertiesNode.putObject("formreference");
            formRefNode.put("key", staticStartFormKeyValue);

            propertiesNode.put("formreference-run", staticStartFormKeyValue);

        } else {
            BpmnFormUtil.addFormInformationToJson(startEvent,
                    startEvent.getFormKey(),
                    propertiesNode,
                    "formreference",
                    context);
        }
        // Written unconditionally, even when the event has no form key.
        propertiesNode.put("samedeployment", startEvent.isSameDeployment());

        // Same static-tag test as the start form, but the work-form key is read from a
        // "workformkey" extension element because StartEvent has no field for it.
        final String staticWorkFormKeyValue = getExtensionElementValue("static-work-form-key", startEvent);
        if (StringUtils.isNotEmpty(staticWorkFormKeyValue)
                && staticWorkFormKeyValue.equals(getExtensionElementValue("workformkey", startEvent))) {

            final ObjectNode formRefNode = propertiesNode.putObject("workformreference");
            formRefNode.put("key", staticWorkFormKeyValue);

            propertiesNode.put("workformreference-run", staticWorkFormKeyValue);

        } else {
            final String formKeyValue = getExtensionElementValue("workformkey", startEvent);
            BpmnFormUtil.addFormInformationToJson(startEvent,
                    formKeyValue,
                    propertiesNode,
                    "workformreference",
                    context);
        }

        final String workFormSameDeploymentAttribute = getExtensionElementValue("workFormSameDeployment", startEvent);
        // equalsIgnoreCase is false for null, so only the literal text "false" (any case) gives
        // false. A missing or empty value, or any other text, gives true. This matches
        // convertJsonToElement, which writes this element only when the JSON value is false.
        propertiesNode.put("workformsamedeployment", !"false".equalsIgnoreCase(workFormSameDeploymentAttribute));
        
        // When isBooleanType accepts the text, the value goes out as a JSON boolean; otherwise it
        // is kept as its original string.
        if (StringUtils.isNotEmpty(startEvent.getValidateFormFields())) {
            if (isBooleanType(startEvent.getValidateFormFields())) {
                setBooleanPropertyValue("formfieldvalidation", startEvent.getValidateFormFields(), propertiesNode);
            } else {
                setPropertyValue("formfieldvalidation", startEvent.getValidateFormFields(), propertiesNode);
            }
        }
        
        final Map<String, List<ExtensionElement>> startEventExtensionElements = startEvent.getExtensionElements();
        // The extension map is null-checked here because everything in this block reads from it.
        if (startEventExtensionElements != null) {

            // Only the first work-form-field-validation element is read, and it uses the same
            // boolean-or-string rule as the start form validation above.
            final List<ExtensionElement> extensionElements = startEventExtensionElements.get(
                    "work-form-field-validation");
            if (extensionElements != null && !extensionElements.isEmpty()) {

                final String elementText = extensionElements.get(0).getElementText();
                if (StringUtils.isNotEmpty(elementText)) {
                    if (isBooleanType(elementText)) {
                        setBooleanPropertyValue("workformfieldvalidation", elementText, propertiesNode);
                    } else {
                        setPropertyValue("workformfieldvalidation", elementText, propertiesNode);
                    }
                }
            }

            // Each JSON mapping property is fed twice, first from the allowed and then from the
            // blocked item list. Both calls use the same property and type-property names, so the
            // allowed and blocked items meet under one JSON key.
            BpmnConverterUtil.addFormInOutMappingItems("workforminputmappings", "workforminputmappingtype",
                    startEventExtensionElements.get("allowed-input-item"), propertiesNode, objectMapper);
            BpmnConverterUtil.addFormInOutMappingItems("workforminputmappings", "workforminputmappingtype",
                    startEventExtensionElements.get("blocked-input-item"), propertiesNode, objectMapper);

            BpmnConverterUtil.addFormInOutMappingItems("workformoutputmappings", "workformoutputmappingtype",
                    startEventExtensionElements.get("allowed-output-item"), propertiesNode, objectMapper);
            BpmnConverterUtil.addFormInOutMappingItems("workformoutputmappings", "workformoutputmappingtype",
                    startEventExtensionElements.get("blocked-output-item"), propertiesNode, objectMapper);

            BpmnConverterUtil.addFormInOutMappingItems("startformoutputmappings", "startformoutputmappingtype",
                    startEventExtensionElements.get("start-form-allowed-output-item"), propertiesNode, objectMapper);
            BpmnConverterUtil.addFormInOutMappingItems("startformoutputmappings", "startformoutputmappingtype",
                    startEventExtensionElements.get("start-form-blocked-output-item"), propertiesNode, objectMapper);
        }

        // Non-interrupting is written only for a start event inside an event subprocess. A start
        // event anywhere else is reported as interrupting even if its flag is false.
        if (startEvent.getSubProcess() instanceof EventSubProcess && !startEvent.isInterrupting()) {
            propertiesNode.put("interrupting", false);
        } else {
            propertiesNode.put("interrupting", true);
        }
        
        // The model stores negated exclusivity flags, so they are inverted here.
        // convertJsonToElement inverts them back.
        propertiesNode.put("async", startEvent.isAsynchronous());
        propertiesNode.put("exclusive", !startEvent.isNotExclusive());
        propertiesNode.put("asyncleave", startEvent.isAsynchronousLeave());
        propertiesNode.put("asyncleaveexclusive", !startEvent.isAsynchronousLeaveNotExclusive());
        
        // Form properties and general event properties come from the model, regardless of stencil.
        BpmnConverterUtil.addFormProperties(startEvent.getFormProperties(), propertiesNode, objectMapper);
        BpmnConverterUtil.addEventProperties(startEvent, propertiesNode, objectMapper);
        
        // The event-registry configuration is added only when the first eventType text is
        // non-empty. This is the same test getStencilId uses to pick StartEventRegistryEvent.
        List<ExtensionElement> eventTypeExtensionElements = startEvent.getExtensionElements().get("eventType");
        if (eventTypeExtensionElements != null && !eventTypeExtensionElements.isEmpty()) {
            String eventType = eventTypeExtensionElements.get(0).getElementText();
            if (StringUtils.isNotEmpty(eventType)) {
                BpmnEventConfigurationUtil.addInboundStartEventConfigToModelJsonFromBpmnElement(eventType, startEvent, propertiesNode);
            }
        }

        // A channel reference is written only when a channelKey exists. It follows the same
        // static-tag rule as the forms, except that the fallback resolves the key as a
        // ModelType.channel model.
        String channelKeyValue = getExtensionElementValue("channelKey", startEvent);
        if (StringUtils.isNotEmpty(channelKeyValue)) {
            String staticChannelKeyValue = getExtensionElementValue("static-channel-key", startEvent);
            if (StringUtils.isNotEmpty(staticChannelKeyValue)
                            && staticChannelKeyValue.equals(channelKeyValue)) {

                final ObjectNode refNode = propertiesNode.putObject("inboundchannelreference");
                refNode.put("key", channelKeyValue);

                propertiesNode.put("inboundchannelreference-run", staticChannelKeyValue);

            } else {
                BpmnModelUtil.addModelInformationToJson(startEvent, channelKeyValue,
                        ModelType.channel,
                        propertiesNode,
                        "inboundchannelreference",
                        context);
            }
        }
    }
    
    /**
     * Builds a fresh StartEvent from the JSON shape. Start-form data, start-form output mappings
     * and form properties are read only for StartNoneEvent, and each other stencil reads only its
     * own definition. Initiator, interrupting, work-form settings, mappings and async flags are
     * applied for every stencil.
     */
    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap, 
            Map<String, String> resourceIdMap, ModelConversionContext context) {
        
        StartEvent startEvent = new StartEvent();
        startEvent.setInitiator(CommonJsonUtil.getPropertyValueAsString("initiator", elementNode));

        // The resolved stencil id selects exactly one branch below. An unrecognised id gets none
        // of them, but still receives the common settings after the chain.
        String stencilId = BpmnJsonConverterUtil.determineSuperStencilId(elementNode);
        if ("StartNoneEvent".equals(stencilId)) {
            FormInfo startFormInfo = BpmnFormUtil.getFormInfo(elementNode, context,
                    "formreference", "formkey");

            // Form key and samedeployment are set only when a form key was found. samedeployment
            // defaults to true when the property is absent.
            if (StringUtils.isNotEmpty(startFormInfo.getFormKey())) {
                startEvent.setFormKey(startFormInfo.getFormKey());

                startEvent.setSameDeployment(
                        CommonJsonUtil.getPropertyValueAsBoolean("samedeployment", elementNode, true));

                // Three cases tag the key as static. The first is a reference object with no form
                // id, e.g. formreference {"key":"orderForm"}. The second is a static value given
                // as a plain string. The third is a plain string equal to the raw formreference
                // property. A reference object that carries a form id gets no tag, so
                // convertElementToJson will send it through BpmnFormUtil.
                if (startFormInfo.isFormReferenceObject() && StringUtils.isEmpty(startFormInfo.getFormId())) {
                    addExtensionElement("static-start-form-key", startFormInfo.getFormKey(), startEvent);
                } else if (startFormInfo.isStaticValue() && !startFormInfo.isFormReferenceObject()) {
                    addExtensionElement("static-start-form-key", startFormInfo.getFormKey(), startEvent);
                } else if (!startFormInfo.isFormReferenceObject()) {
                    String taskFormId = CommonJsonUtil.getPropertyValueAsString("formreference", elementNode);
                    if (startFormInfo.getFormKey().equals(taskFormId)) {
                        addExtensionElement("static-start-form-key", startFormInfo.getFormKey(), startEvent);
                    }
                }
            }

            // Validation is stored only when non-empty, so an empty string leaves the model value
            // unset.
            String validateFormFields = CommonJsonUtil.getPropertyValueAsString("formfieldvalidation", elementNode);
            if (StringUtils.isNotEmpty(validateFormFields)) {
                startEvent.setValidateFormFields(validateFormFields);
            }

            // Start-form output mappings and form properties apply only to the none start, which
            // is the only stencil with a start form.
            BpmnConverterUtil.convertJsonToStartFormOutputMappings("startformoutputmappings", "startformoutputmappingtype", elementNode, startEvent);
            BpmnConverterUtil.convertJsonToFormProperties(elementNode, startEvent);

        } else if ("StartTimerEvent".equals(stencilId)) {
            BpmnConverterUtil.convertJsonToTimerDefinition(elementNode, startEvent);
            
        } else if ("StartErrorEvent".equals(stencilId)) {
            BpmnConverterUtil.convertJsonToErrorDefinition(elementNode, startEvent);
            
        } else if ("StartMessageEvent".equals(stencilId)) {
            BpmnConverterUtil.convertJsonToMessageDefinition(elementNode, startEvent);
            
        } else if ("StartSignalEvent".equals(stencilId)) {
            BpmnConverterUtil.convertJsonToSignalDefinition(elementNode, startEvent);
            
        } else if ("StartVariableListenerEvent".equals(stencilId)) {
            BpmnConverterUtil.convertJsonToVariableListenerDefinition(elementNode, startEvent);
            
        } else if ("StartEventRegistryEvent".equals(stencilId)) {
            // A null pair means no event-registry configuration was found, and then no eventType
            // element is added. The eventType element, built from the left value, is added before
            // the right-hand extension elements.
            Pair<String, List<ExtensionElement>> keyAndExtensions = BpmnEventConfigurationUtil.createInboundStartEventConfigExtensionElementsFromModelJson(elementNode);
            if (keyAndExtensions != null) {
                startEvent.addExtensionElement(BpmnJsonConverterUtil.createFlowableExtensionElement("eventType", keyAndExtensions.getLeft()));
                keyAndExtensions.getRight().forEach(startEvent::addExtensionElement);
            }

            // The channel key is stored as a flowable "channelKey" element. It is tagged static by
            // the same three-way test as forms, comparing against the raw "inboundchannelkey"
            // property in the last case.
            ModelReferenceInfo inboundModelReferenceInfo = BpmnModelUtil.getModelReferenceInfo(elementNode, context,
                    "inboundchannelreference", "inboundchannelkey");
            if (StringUtils.isNotEmpty(inboundModelReferenceInfo.getModelKey())) {
                startEvent.addExtensionElement(
                        BpmnJsonConverterUtil.createFlowableExtensionElement("channelKey",
                                inboundModelReferenceInfo.getModelKey()));

                if (inboundModelReferenceInfo.isModelReferenceObject() && StringUtils.isEmpty(inboundModelReferenceInfo.getModelId())) {
                    addExtensionElement("static-channel-key", inboundModelReferenceInfo.getModelKey(), startEvent);

                } else if (inboundModelReferenceInfo.isStaticValue() && !inboundModelReferenceInfo.isModelReferenceObject()) {
                    addExtensionElement("static-channel-key", inboundModelReferenceInfo.getModelKey(), startEvent);

                } else if (!inboundModelReferenceInfo.isModelReferenceObject()) {
                    String calledElementId = CommonJsonUtil.getPropertyValueAsString("inboundchannelkey", elementNode);
                    if (inboundModelReferenceInfo.getModelKey().equals(calledElementId)) {
                        addExtensionElement("static-channel-key", inboundModelReferenceInfo.getModelKey(), startEvent);
                    }
                }
            }
        }
        
        // Only an explicit false changes the event. An absent property defaults to true, and both
        // absent and true leave the StartEvent's own default in place.
        if (CommonJsonUtil.getPropertyValueAsBoolean("interrupting", elementNode, true) == false) {
            startEvent.setInterrupting(false);
        }
        
        // Work-form data is read for every stencil and stored as flowable extension elements,
        // because StartEvent has no field for it.
        FormInfo workFormInfo = BpmnFormUtil.getFormInfo(elementNode, context,
                "workformreference", "workformkey");
        if (StringUtils.isNotEmpty(workFormInfo.getFormKey())) {

            addFlowableExtensionElement("workformkey", workFormInfo.getFormKey(), startEvent);

            // workFormSameDeployment is written only when false. convertElementToJson treats its
            // absence as true, so the default survives a round trip.
            if (!CommonJsonUtil.getPropertyValueAsBoolean("workformsamedeployment", elementNode, true)) {
                addFlowableExtensionElement("workFormSameDeployment", "false", startEvent);
            }

            // Same three-way static test as the start form, writing the "static-work-form-key" tag
            // and comparing against the raw "workformreference" property in the last case.
            if (workFormInfo.isFormReferenceObject() && StringUtils.isEmpty(workFormInfo.getFormId())) {
                addExtensionElement("static-work-form-key", workFormInfo.getFormKey(), startEvent);
            } else if (workFormInfo.isStaticValue() && !workFormInfo.isFormReferenceObject()) {
                addExtensionElement("static-work-form-key", workFormInfo.getFormKey(), startEvent);
            } else if (!workFormInfo.isFormReferenceObject()) {
                String taskFormId = CommonJsonUtil.getPropertyValueAsString("workformreference", elementNode);
                if (workFormInfo.getFormKey().equals(taskFormId)) {
                    addExtensionElement("static-work-form-key", workFormInfo.getFormKey(), startEvent);
                }
            }
        }

        // Stored as text without interpretation. convertElementToJson decides later whether to
        // emit it as a boolean.
        String workFormFieldValidation = CommonJsonUtil.getPropertyValueAsString("workformfieldvalidation", elementNode);
        if (StringUtils.isNotEmpty(workFormFieldValidation)) {
            addFlowableExtensionElement("work-form-field-validation", workFormFieldValidation, startEvent);
        }

        BpmnConverterUtil.convertJsonToInputMappings("workforminputmappings", "workforminputmappingtype", elementNode, startEvent);
        BpmnConverterUtil.convertJsonToFormOutputMappings("workformoutputmappings", "workformoutputmappingtype", elementNode, startEvent);

        // These flags use getPropertyValueAsBoolean without an explicit default. The two negations
        // mirror the inversions in convertElementToJson, so exclusive true becomes notExclusive
        // false.
        startEvent.setAsynchronous(CommonJsonUtil.getPropertyValueAsBoolean("async", elementNode));
        startEvent.setNotExclusive(!CommonJsonUtil.getPropertyValueAsBoolean("exclusive", elementNode));
        startEvent.setAsynchronousLeave(CommonJsonUtil.getPropertyValueAsBoolean("asyncleave", elementNode));
        startEvent.setAsynchronousLeaveNotExclusive(!CommonJsonUtil.getPropertyValueAsBoolean("asyncleaveexclusive", elementNode));

        return startEvent;
    }

    /**
     * The design namespace holds the "static-..." markers that convertElementToJson reads back.
     * Engine-facing values such as workformkey go through addFlowableExtensionElement instead.
     */
    protected void addExtensionElement(String name, String elementText, Event event) {
        addExtensionElement("http://flowable.org/design", "design", name, elementText, event);
    }

    /**
     * Uses the flowable namespace and prefix, so these elements carry runtime settings such as
     * workformkey and workFormSameDeployment.
     */
    protected void addFlowableExtensionElement(final String name, final String elementText, final Event event) {
        addExtensionElement("http://flowable.org/bpmn", "flowable", name, elementText, event);
    }

    /**
     * Creates a new ExtensionElement on every call and hands it to the event. Calling twice with
     * the same name passes two separate elements to the event.
     */
    protected void addExtensionElement(final String flowableNamespace, final String flowableNamespacePrefix, final String name,
                                       final String elementText, Event event) {

        ExtensionElement extensionElement = new ExtensionElement();
        extensionElement.setNamespace(flowableNamespace);
        extensionElement.setNamespacePrefix(flowableNamespacePrefix);
        extensionElement.setName(name);
        extensionElement.setElementText(elementText);
        event.addExtensionElement(extensionElement);
    }

    /**
     * A property counts as handled if the base class accepts it or if it appears in this class's
     * set or the inherited EVENT_KNOWN_DESIGN_PROPERTIES set.
     */
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        return super.isHandledDesignProperty(propertyName)
                        || START_EVENT_KNOWN_DESIGN_PROPERTIES.contains(propertyName)
                        || EVENT_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }
    
}
