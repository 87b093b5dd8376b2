/*
 * Converts nested Map and ArrayList data into values that can serve as Flowable variables.
 * parseObject walks the top-level collection, sends each map value through parseMapEntry and each
 * list item through parseArrayEntry, and both hand off to convertObjectExplicit. That method
 * yields a wrapper type, an Instant, a Java collection or a Jackson JsonNode. A map value holding
 * exactly the keys __TYPE and __VALUE is converted to the named type, maps under the keys __IN and
 * __OUT stay Java maps, and other nested maps and lists become JsonNode trees. All instances share
 * one static ObjectMapper, which the constructor configures.
 */
package com.customer.work.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FlowableJsonParser {

	/**
	 * Shared by all instances; the constructor adds Java time support and ISO text output, so an
	 * Instant inside a nested structure becomes a text node when converted to JsonNode.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	private static final JavaTimeModule javaTimeModule = new JavaTimeModule();

	//types
	public static final String BOOLEAN = "Boolean";
	/**
	 * These names are the values accepted in a __TYPE field; JSON_OBJECT_NODE and JSON_ARRAY_NODE
	 * are also used internally for untyped nested maps and lists.
	 */
	public static final String STRING = "String";
	public static final String INTEGER = "Integer";
	public static final String DOUBLE = "Double";
	public static final String LONG = "Long";
	public static final String INSTANT = "Instant";
	public static final String JSON_OBJECT_NODE = "JsonObjectNode";
	public static final String JSON_ARRAY_NODE = "JsonArrayNode";
	public static final String MAP = "Map";
	public static final String ARRAY_LIST = "ArrayList";

	public FlowableJsonParser() {
		objectMapper.registerModule(javaTimeModule);
		// write Temporal as ISO string, not as timestamp
		objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
	}

	/**
	 * A list input makes the cast throw ClassCastException, and any other non-map input yields
	 * null.
	 */
	public Map<String,Object> parseMap(Object map) throws JsonProcessingException, ClassCastException {
		return (Map<String,Object>)parseObject(map);
	}

	/**
	 * Only Map and ArrayList are walked, so another List implementation such as List.of(...)
	 * returns null; maps come back as a new LinkedHashMap in source key order.
	 */
	public Object parseObject(Object object) throws JsonProcessingException, ClassCastException {
		if (object instanceof Map) {
			Map<String,Object> resultMap = new LinkedHashMap<>(Map.of());
			for (Map.Entry<String,Object> mapEntry: ((Map<String,Object>)object).entrySet()) {
				String key = mapEntry.getKey();
				// The key is passed on so that parseMapEntry can recognise __IN and __OUT.
				resultMap.put(key, parseMapEntry(key, mapEntry.getValue()));
			}
			return resultMap;
		} else if (object instanceof ArrayList) {
			ArrayList<Object> resultList = new ArrayList<>();
			for (Object arrayEntry: (ArrayList<Object>)object) {
				resultList.add(parseArrayEntry(arrayEntry));
			}
			return resultList;
		} else {
			return null;
		}
	}

	/**
	 * Examples: {"__TYPE":"Integer","__VALUE":"42"} gives Integer 42; {"a":1} under key "data"
	 * gives an ObjectNode; the same map under key "__IN" stays a LinkedHashMap whose values are
	 * parsed again.
	 */
	private Object parseMapEntry(String key, Object value) throws JsonProcessingException {
		if (value instanceof Map valueMap) {

			// The size check means a wrapper with any third key is treated as an ordinary object
			// and converted to JsonNode.
			if (valueMap.containsKey("__TYPE") && valueMap.containsKey("__VALUE") && valueMap.size() == 2 ) {
				return convertObjectExplicit(valueMap.get("__VALUE"), (String)valueMap.get("__TYPE")); //TODO check cast to a String
			}
			if (Arrays.asList("__IN","__OUT").contains(key)) {
				return parseObject(value);
			}
			return convertObjectExplicit(value,JSON_OBJECT_NODE);

		} else if (value instanceof ArrayList) {
			return convertObjectExplicit(value,JSON_ARRAY_NODE);

		} else {
			return value;
		}
	}

	/**
	 * List items have no key, so a typed wrapper placed directly in a list is not unwrapped and
	 * becomes an ObjectNode with __TYPE and __VALUE fields, though wrappers nested inside that
	 * item's map values are unwrapped.
	 */
	private Object parseArrayEntry(Object value) throws JsonProcessingException {
		if (value instanceof Map) {
			return convertObjectExplicit(value,JSON_OBJECT_NODE);
		} else if (value instanceof ArrayList) {
			return convertObjectExplicit(value,JSON_ARRAY_NODE);
		} else {
			return value;
		}
	}

	/**
	 * Scalar types parse value.toString(), so "42" and 42 both give 42; Boolean.parseBoolean
	 * returns false for any text but "true" in any case, a null value throws NullPointerException,
	 * and an unknown type name returns the value unchanged.
	 */
	private Object convertObjectExplicit(Object value, String explicitType) throws JsonProcessingException {
		//throws exception when convert value to explicitType type fails
		switch (explicitType) 
		{
			case BOOLEAN: return Boolean.parseBoolean(value.toString());
			case STRING: return value.toString();
			case INTEGER: return Integer.parseInt(value.toString());
			case DOUBLE: return Double.parseDouble(value.toString());
			case LONG: return Long.parseLong(value.toString());
			case INSTANT: return Instant.parse(value.toString());
			// Map and ArrayList are parsed recursively and kept as Java collections
			case MAP:
			case ARRAY_LIST: return parseObject(value);
			case JSON_OBJECT_NODE:
			// The value is parsed first so typed wrappers inside it are resolved, then the
			// resulting Java collection is turned into a JsonNode tree.
			case JSON_ARRAY_NODE: return objectMapper.convertValue(parseObject(value), JsonNode.class);
			default: return value;
		}
	}
}
