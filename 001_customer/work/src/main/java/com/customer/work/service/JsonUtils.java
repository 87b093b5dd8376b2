/*
 * Converts between Java maps, lists, JSON strings, files and Jackson trees, and flattens nested
 * payloads into single-level path-keyed maps and back. Every method goes through the one injected
 * mapper, which the constructor reconfigures once.
 */
package com.customer.work.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsonUtils {

    protected static final Logger LOGGER = LoggerFactory.getLogger(JsonUtils.class);

    protected final ObjectMapper objectMapper;
    protected final JavaTimeModule javaTimeModule;

    /**
     * The injected mapper itself is reconfigured, not a copy: Java time types are registered and
     * dates are written as ISO-8601 text rather than numeric timestamps, for every later use of
     * that instance.
     */
    public JsonUtils(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.javaTimeModule= new JavaTimeModule();
        this.objectMapper.registerModule(javaTimeModule);
        this.objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    }

    public JsonNode convertListToJsonNode(List<Object> list) {
        return objectMapper.valueToTree((list));
    }

    public JsonNode convertMapToJsonNode(Map<String, Object> map) {
        return objectMapper.valueToTree((map));
    }

    public Map<String, Object> convertJsonNodeToMap(JsonNode jsonNode) {
        return objectMapper.convertValue(jsonNode, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Serializes the payload to JSON text with the mapper, so dates come out as strings, then
     * JsonFlattener turns it into a map keyed by the paths of the leaf values; serialization
     * errors are rethrown unchecked.
     */
    public Map<String, Object> flatten(Object payload) {
        try {
            return JsonFlattener.flattenAsMap(objectMapper.writeValueAsString(payload));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverse of flatten: JsonUnflattener rebuilds nested JSON text from the path keys, which is
     * read back as a plain Map of maps, lists and scalars.
     */
    public Map<String, Object> unflatten(Map<String, Object> flatVars) {
        try {
            return objectMapper.readValue(JsonUnflattener.unflatten(flatVars), Map.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parse errors are printed to standard error and give null, so callers must check the result.
     */
    public JsonNode convertJsonStringToJsonNode(String jsonString) {
        try {
            return objectMapper.readTree(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Map<String, Object> convertObjectNodeToMap(ObjectNode objectNode){
        return objectMapper.convertValue(objectNode, new TypeReference<Map<String, Object>>() {});
    }

    public ObjectNode getEmptyObjectNode(){
        return objectMapper.createObjectNode();
    }

    /**
     * The file's root must be a JSON object for the cast; read or parse failures are logged at
     * debug level and give null.
     */
    public ObjectNode loadObjectNodeFromFile(String filepath){
        try {
            return (ObjectNode) objectMapper.readTree(new File(filepath));
        } catch (IOException e) {
            LOGGER.debug(e.getMessage());
            return null;
        }
    }

    public ArrayNode convertObjectToArrayNode(Object object){
        if(object==null){
            LOGGER.debug("{}: Argument is null",this.getClass().getName());
            return null;
        }

        // Dispatch is on the exact runtime class name: only ArrayList and the shared empty list
        // are converted, and an ArrayNode is returned as is; any other type, including other List
        // implementations, logs at debug and gives null.
        String objectTypeName = object.getClass().getName();
        if (objectTypeName.equals("java.util.Collections$EmptyList")
        || objectTypeName.equals("java.util.ArrayList")){
            return objectMapper.convertValue(object, ArrayNode.class);
        } else if (objectTypeName.equals("com.fasterxml.jackson.databind.node.ArrayNode")) {
            return (ArrayNode) object;
        } else {
            LOGGER.debug("{}: {} is not implemented}",this.getClass().getName(), objectTypeName);
            return null;
        }
    }

}
