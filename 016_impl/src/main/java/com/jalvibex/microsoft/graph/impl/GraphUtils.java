/*
 * Reads values from Graph JSON responses and turns failed HTTP responses into Flowable exceptions.
 * Attribute lookups accept names with an optional "[n]" index suffix, and addMappings strips that
 * suffix to collect plain property names. On failure, createFlowableExceptionForInvalidStatus gets
 * the Content-Type through getContentType and parses a JSON error body into a RemoteError. It then
 * either builds an exception for the caller or returns null when the error only reports a missing
 * resource.
 */
package com.jalvibex.microsoft.graph.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpResponse;
import org.springframework.http.HttpStatus;

public class GraphUtils {

    public static final String ATTRIBUTE_ID = "id";
    
    /**
     * Each code below is checked together with one of the message patterns in
     * createFlowableExceptionForInvalidStatus, and a response counts as a missing resource only
     * when both match.
     */
    private static final String ERROR_CODE_REQUEST_BAD_REQUEST = "Request_BadRequest";
    private static final String ERROR_CODE_REQUEST_UNSUPPORTED_QUERY = "Request_UnsupportedQuery";
    private static final String ERROR_CODE_REQUEST_RESOURCE_NOT_FOUND = "Request_ResourceNotFound";
    
    private static final Pattern PATTERN_RESOURCE_NOT_EXISTS = Pattern.compile("^Resource '.+' does not exist.*");
    private static final Pattern PATTERN_INVALID_OBJECT_IDENTIFIER = Pattern.compile("^Invalid object identifier '.+'.*");
    private static final Pattern PATTERN_UNSUPPORTED_REFERENCE_OBJECT = Pattern.compile("^Unsupported referenced-object resource identifier for link property.*");
    
    /**
     * Tries each name in iteration order and returns the first non-empty value; null for a null or
     * empty collection or when no name yields a value.
     */
    public static String getStringAttribute(Collection<String> attributeNames, JsonNode valueNode) {
	if (attributeNames != null && !attributeNames.isEmpty()) {
	    for (String attributeName : attributeNames) {
		String attributeValue = getStringAttribute(attributeName, valueNode);
		if (StringUtils.isNotEmpty(attributeValue)) {
		    return attributeValue;
		}
	    }
	}
	return null;
    }

    /**
     * A name like "emails[1]" splits into "emails" and "1]", so element 1 of the "emails" array is
     * read; text after "]" is ignored and a non-numeric index throws. Missing nodes give null
     * through the asText default, and empty text is also mapped to null.
     */
    public static String getStringAttribute(String attributeName, JsonNode valueNode) {
        if (StringUtils.isBlank(attributeName)) {
            return null;
        }
        
        String value = null;
        String[] attributeNameArray = attributeName.split("\\[");
        if (attributeNameArray.length > 1) {
            String arrayIndexStr = attributeNameArray[1].split("\\]")[0];
            attributeName = attributeNameArray[0];

            try {
                int index = Integer.parseInt(arrayIndexStr);
                value = valueNode.path(attributeName).path(index).asText(null);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Invalid index: " + arrayIndexStr + " for attribute: " + attributeName);
            }
        } else {
            value = valueNode.path(attributeName).asText(null);
        }
        
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value;
    }
    
    /**
     * The first non-empty value must be an ISO-8601 instant, or Instant.parse throws; no value
     * gives null.
     */
    public static Date getDateAttribute(Collection<String> attributeNames, JsonNode valueNode) {
	String attributeValue = getStringAttribute(attributeNames, valueNode);
	if (attributeValue != null) {
	    return Date.from(Instant.parse(attributeValue));
	}
	return null;
    }
    
    /**
     * Strips any "[n]" suffix, so "emails[0]" adds "emails"; a mapping starting with "[" has
     * bracketIndex 0 and is added whole, and null or empty mappings add nothing.
     */
    public static void addMappings(Collection<String> collection, Collection<String> mappings) {
        if (mappings != null && !mappings.isEmpty()) {
            for (String mapping : mappings) {
                int bracketIndex = mapping.indexOf('[');
                if (bracketIndex > 0) {
                    collection.add(mapping.substring(0, bracketIndex));
                } else {
                    collection.add(mapping);
                }
            }
        }
    }

    
    /**
     * Returns the exception for the caller to throw, or null when the remote error only says the
     * resource does not exist; the message is "code: message" from a JSON body, or empty
     * otherwise.
     */
    public static FlowableException createFlowableExceptionForInvalidStatus(String action, HttpResponse response, ObjectMapper objectMapper) {
        RemoteError remoteError = readRemoteErrorFromResponseBodyIfJson(response, objectMapper);
        String errorMessage = remoteError != null ? remoteError.errorMessage() : "";
        
        int statusCode = response.getStatusCode();
        if (statusCode == HttpStatus.UNAUTHORIZED.value()) {
            return new FlowableIllegalStateException("Could not " + action + " due to being unauthorized. " + 
                "This might mean that the client credentials secret has expired or that the token has been revoked. " + 
                "Error message: " + errorMessage);
            
        } else if (statusCode == HttpStatus.FORBIDDEN.value()) {
            // Unlike the 401 branch, a 403 throws here rather than returning.
            throw new FlowableIllegalStateException("Not allowed to " + action + 
                " with the configured client registration. Error message: " + errorMessage);
            
        } else if (remoteError != null) {
            // Errors that indicate a missing resource yield no exception
            if (statusCode == HttpStatus.NOT_FOUND.value()) {
                // Code and whole message must both match: Request_ResourceNotFound with "Resource
                // 'x' does not exist." gives null, but other wording still yields an exception.
                if (ERROR_CODE_REQUEST_RESOURCE_NOT_FOUND.equals(remoteError.code()) &&
                        PATTERN_RESOURCE_NOT_EXISTS.matcher(remoteError.message()).matches()) {
                    return null;
                }
            } else if (statusCode == HttpStatus.BAD_REQUEST.value()) {
                if (ERROR_CODE_REQUEST_BAD_REQUEST.equals(remoteError.code())) {
                    if (PATTERN_INVALID_OBJECT_IDENTIFIER.matcher(remoteError.message()).matches()) {
                        return null;
                    }
                    
                } else if (ERROR_CODE_REQUEST_UNSUPPORTED_QUERY.equals(remoteError.code()) &&
                        PATTERN_UNSUPPORTED_REFERENCE_OBJECT.matcher(remoteError.message()).matches()) {
                    return null;
                }
            }
        }
        
        // Reached for any other status, and for 404 or 400 errors that do not match or have no
        // JSON body.
        return new FlowableException(
                "Could not " + action + " due to status code " + response.getStatusCode() + 
                ". Error message: " + errorMessage);
    }
    
    /**
     * The prefix check also accepts "application/json; charset=utf-8". A JSON body without
     * error.code or error.message gives null fields; an unparsable one throws.
     */
    protected static RemoteError readRemoteErrorFromResponseBodyIfJson(HttpResponse response, ObjectMapper objectMapper) {
        String contentType = GraphUtils.getContentType(response.getHttpHeaders());
        if (contentType != null && contentType.startsWith("application/json")) {
            try {
                JsonNode responseBody = objectMapper.readTree(response.getBodyBytes());
                
                JsonNode errorNode = responseBody.path("error");
                String errorCode = errorNode.path("code").asText(null);
                String errorMessage = errorNode.path("message").asText(null);

                return new RemoteError(errorCode, errorMessage);
                
            } catch (IOException e) {
                throw new FlowableException("Failed to read response body as json", e);
            }
        }
        
        return null;
    }
    
    /**
     * Tries the exact key first, then any key differing only in case, such as "content-type";
     * returns the first value, or null if absent or empty.
     */
    public static String getContentType(HttpHeaders responseHeaders) {
        List<String> contentType = responseHeaders.get("Content-Type");
        if (contentType == null) {
            // Fall back to a case-insensitive lookup of the header name
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("Content-Type")) {
                    contentType = entry.getValue();
                    break;
                }
            }
        }

        if (contentType != null && !contentType.isEmpty()) {
            return contentType.get(0);
        }
        
        return null;
    }

    protected static record RemoteError(String code, String message) {
        
        /**
         * A missing field prints as "null", so a JSON body with no error object gives "null:
         * null".
         */
        public String errorMessage() {
            return code + ": " + message;
        }
        
    }
    
}
