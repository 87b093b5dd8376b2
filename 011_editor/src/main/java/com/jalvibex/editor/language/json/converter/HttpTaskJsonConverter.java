/*
 * Converts an editor JSON shape with stencil "HttpTask" into a Flowable HttpServiceTask, and works
 * only in that direction: the BPMN-to-JSON method throws, and registration adds only the JSON
 * stencil mapping. convertJsonToElement sets the task type, skip expression and parallel flag,
 * then copies design properties into fields through BpmnConverterUtil. It then adds the retry
 * cycle and the joined status code lists, and finally the exception mappings. The static set of
 * known property names, together with the service task set and the superclass check, tells
 * isHandledDesignProperty which shape properties this converter consumes.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.FieldExtension;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.HttpServiceTask;

public class HttpTaskJsonConverter extends BaseBpmnJsonConverter {
    
    /**
     * The static block fills this set once. Each property name is paired with a "-run" variant,
     * except "httptaskparallelinsametransaction", which has none.
     */
    protected static final Set<String> HTTP_TASK_KNOWN_DESIGN_PROPERTIES = new HashSet<>();
    
    static {
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("requestmethod");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("requestmethod-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("request-url");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("request-url-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("requestheaders");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("requestheaders-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("requestsecureheaders");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("requestsecureheaders-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("request-body");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("request-body-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("request-body-encoding");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("request-body-encoding-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("request-timeout");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("request-timeout-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("disallow-redirects");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("disallow-redirects-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("fail-status-codes");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("fail-status-codes-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("handle-status-codes");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("handle-status-codes-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("response-variable-name");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("response-variable-name-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("ignore-exception");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("ignore-exception-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("save-request-variables");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("save-request-variables-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("save-response-status");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("save-response-status-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("result-variable-prefix");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("result-variable-prefix-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("httptasksaveresponseparameterstransient");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("httptasksaveresponseparameterstransient-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("httptasksaveresponseasjson");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("httptasksaveresponseasjson-run");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("httptaskparallelinsametransaction");
        
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("httptaskfailedjobretrytimecycle");
        HTTP_TASK_KNOWN_DESIGN_PROPERTIES.add("httptaskfailedjobretrytimecycle-run");
    }

    /**
     * Registers this converter in both lookup maps, but only the JSON-stencil map receives an
     * entry because fillBpmnTypes adds nothing.
     */
    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        // Uses the same "HttpTask" id that getStencilId returns.
        convertersToBpmnMap.put("HttpTask", HttpTaskJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        //done on service task conversion level
    }
    
    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "HttpTask";
    }
    
    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement, JsonConversionContext context) {
        // BPMN-to-JSON conversion of HTTP tasks is expected to go through the service task path,
        // so reaching this method is treated as an illegal state.
        throw new IllegalStateException("Should be handled by the ServiceTask");
    }
    
    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
            Map<String, String> resourceIdMap, ModelConversionContext context) {
        HttpServiceTask serviceTask = new HttpServiceTask();
        serviceTask.setType("http");
        
        setServiceTaskSkipExpression(elementNode, serviceTask);
        
        // The flag is set only when the property has text. Boolean.parseBoolean turns anything but
        // "true" in any case into false, so "yes" gives false, while an absent property leaves the
        // task's own default untouched.
        String parallelInSameTransactionStrValue = CommonJsonUtil.getPropertyValueAsString("httptaskparallelinsametransaction", elementNode);
        if (StringUtils.isNotEmpty(parallelInSameTransactionStrValue)) {
            serviceTask.setParallelInSameTransaction(Boolean.parseBoolean(parallelInSameTransactionStrValue));
        }
        
        // Each call pairs a field name (first argument) with the shape property it comes from
        // (second argument). Only the request method call passes the extra "GET" argument; the
        // other fields use the overload without it.
        BpmnConverterUtil.addField("requestMethod", "requestmethod", "GET", elementNode,
                serviceTask);
        
        BpmnConverterUtil.addField("requestUrl", "request-url", elementNode, serviceTask);
        BpmnConverterUtil.addField("requestHeaders", "requestheaders", elementNode, serviceTask);
        BpmnConverterUtil.addField("requestSecureHeaders", "requestsecureheaders", elementNode, serviceTask);
        BpmnConverterUtil.addField("requestBody", "request-body", elementNode, serviceTask);
        BpmnConverterUtil.addField("requestBodyEncoding", "request-body-encoding", elementNode, serviceTask);
        BpmnConverterUtil.addField("requestTimeout", "request-timeout", elementNode, serviceTask);
        BpmnConverterUtil.addField("disallowRedirects", "disallow-redirects", elementNode, serviceTask);
        BpmnConverterUtil.addField("responseVariableName", "response-variable-name", elementNode, serviceTask);
        BpmnConverterUtil.addField("ignoreException", "ignore-exception", elementNode, serviceTask);
        BpmnConverterUtil.addField("saveRequestVariables", "save-request-variables", elementNode, serviceTask);
        // The field "saveResponseParameters" is read from the property "save-response-status", not
        // from a property with a matching name.
        BpmnConverterUtil.addField("saveResponseParameters", "save-response-status", elementNode, serviceTask);
        BpmnConverterUtil.addField("resultVariablePrefix", "result-variable-prefix", elementNode, serviceTask);
        BpmnConverterUtil.addField("saveResponseParametersTransient", "httptasksaveresponseparameterstransient",
                elementNode, serviceTask);
        BpmnConverterUtil.addField("saveResponseVariableAsJson", "httptasksaveresponseasjson", elementNode,
                serviceTask);
        
        JsonNode failedJobRetryTimeCycleJsonNode = CommonJsonUtil.getProperty("httptaskfailedjobretrytimecycle", elementNode);
        // The retry cycle is read only when the property is a JSON object. Its "timecycle" child
        // is taken as text, and a missing or null child yields null. So {"timecycle":"R3/PT10M"}
        // sets "R3/PT10M", and an empty object sets nothing.
        if (failedJobRetryTimeCycleJsonNode != null && failedJobRetryTimeCycleJsonNode.isObject()) {
            String failedJobRetryTimeCycleValue = failedJobRetryTimeCycleJsonNode.path("timecycle").asText(null);
            if (StringUtils.isNotEmpty(failedJobRetryTimeCycleValue)) {
                serviceTask.setFailedJobRetryTimeCycleValue(failedJobRetryTimeCycleValue);
            }
        }
        
        // The inherited helper returns each status code list as one string. A null or empty result
        // adds no field, so a shape without codes gets no failStatusCodes extension.
        String failStatusCodes =  convertToCommaSeparatedValues("fail-status-codes", "items", elementNode, "code");
        if (StringUtils.isNotEmpty(failStatusCodes)) {
            serviceTask.getFieldExtensions().add(createFieldExtension("failStatusCodes", failStatusCodes));
        }
        
        String handleStatusCodes =  convertToCommaSeparatedValues("handle-status-codes", "items", elementNode, "code");
        if (StringUtils.isNotEmpty(handleStatusCodes)) {
            serviceTask.getFieldExtensions().add(createFieldExtension("handleStatusCodes", handleStatusCodes));
        }

        BpmnConverterUtil.convertExceptionMappings(elementNode, serviceTask);
        
        return serviceTask;
    }
    
    /**
     * Chooses between expression and literal. A value containing "${" or "#{" and also "}" becomes
     * an expression, so "${codes}" is an expression while "400,404" is a plain string value. An
     * empty value sets neither, which gives a field with only a name.
     */
    private FieldExtension createFieldExtension(String fieldName, String value) {
        FieldExtension fieldExtension = new FieldExtension();
        fieldExtension.setFieldName(fieldName);
        if (StringUtils.isNotEmpty(value)) {
            if ((value.contains("${") || value.contains("#{")) && value.contains("}")) {
                fieldExtension.setExpression(value);
            } else {
                fieldExtension.setStringValue(value);
            }
        }
        
        return fieldExtension;
    }
    
    @Override
    protected boolean isHandledDesignProperty(String property) {
        // A property counts as handled if the superclass, this converter's set or the service
        // task's set knows it. HTTP shapes therefore also claim every service task design
        // property.
        return super.isHandledDesignProperty(property) || HTTP_TASK_KNOWN_DESIGN_PROPERTIES.contains(property)
                || ServiceTaskJsonConverter.SERVICE_TASK_KNOWN_DESIGN_PROPERTIES.contains(property);
    }
}
