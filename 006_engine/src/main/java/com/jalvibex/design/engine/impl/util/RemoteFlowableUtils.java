/*
 * Turns HTTP responses from a remote service into error text or a JSON tree.
 * createResponseErrorMessage reads the message and exception fields of a JSON body. When there is
 * no body and the status is 401 or 403, it instead builds text from a Bearer WWW-Authenticate
 * header via extractResponseHeadersErrorMessage. parseBody returns the parsed tree for a JSON
 * content type and a MissingNode otherwise. Both methods look headers up under the canonical name
 * and then the lowercase name, and both rethrow JSON parse failures as FlowableException.
 */
package com.jalvibex.design.engine.impl.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpResponse;

public class RemoteFlowableUtils {

    /**
     * Returns an empty string when nothing applies, e.g. a non-JSON body, or no body with a status
     * other than 401 or 403; a body {"message":"Not found","exception":"X"} yields " Not found:
     * X", with a leading space.
     */
    public static String createResponseErrorMessage(HttpResponse response, ObjectMapper objectMapper, String fromUrl) {
        StringBuilder sb = new StringBuilder();

        int statusCode = response.getStatusCode();
        // A present body takes precedence over the status code, so a 401 or 403 with a body never
        // reaches the header branches.
        if (response.getBody() != null) {
            HttpHeaders httpHeaders = response.getHttpHeaders();
            if (httpHeaders != null) {
                List<String> contentTypes = httpHeaders.get("Content-Type");
                // Headers are fetched by exact key, so only these two spellings of the name are
                // tried.
                if (contentTypes == null) {
                    contentTypes = httpHeaders.get("content-type");
                }
                
                if (contentTypes != null) {
                    for (String contentType : contentTypes) {
                        // A substring match, so values such as "application/json; charset=UTF-8"
                        // also qualify.
                        if (contentType.contains("application/json")) {
                            JsonNode node = null;
                            try {
                                node = objectMapper.readTree(response.getBody());
                            } catch (JsonProcessingException e) {
                                // A malformed JSON error body surfaces as an exception instead of
                                // producing a message.
                                throw new FlowableException(e.getMessage(), e);
                            }
                            
                            // A generic "internal server error" message, in any letter case, is
                            // dropped so that only the exception text remains.
                            if (node.has("message") && !"internal server error".equalsIgnoreCase(node.path("message").asText())) {
                                sb.append(" ").append(node.path("message").asText()).append(":");
                                
                            }
                            if (node.has("exception")) {
                                if (!sb.isEmpty()) {
                                    sb.append(" ");
                                }
                                sb.append(node.path("exception").asText());
                            }
                            // Only the first JSON content-type value is processed.
                            break;
                        }
                    }

                }
            }

        } else if (statusCode == 401) {
            // Reached only for a 401 without a body; an empty header-derived message leaves the
            // result empty.
            String errorMessage = extractResponseHeadersErrorMessage(response.getHttpHeaders());
            if (StringUtils.isNotEmpty(errorMessage)) {
                sb.append("Could not execute due to being unauthorized. Error message: ").append(errorMessage);
            }

        } else if (statusCode == 403) {
            // Same as the 401 case, with forbidden wording for a 403 without a body.
            String errorMessage = extractResponseHeadersErrorMessage(response.getHttpHeaders());
            if (StringUtils.isNotEmpty(errorMessage)) {
                sb.append("Could not execute due to being forbidden. Error message: ").append(errorMessage);
            }
        }

        return sb.toString();
    }

    /**
     * Returns "" for null headers, a missing or empty header, a non-Bearer scheme, or when error
     * or error_description is absent; for example, Bearer error="invalid_token",
     * error_description="expired" gives "JWT Authentication error (invalid_token): expired".
     */
    protected static String extractResponseHeadersErrorMessage(HttpHeaders headers) {
        if (headers == null) {
            return "";
        }
        
        List<String> wwwAuthenticateHeaders = headers.get("WWW-Authenticate");
        if (wwwAuthenticateHeaders == null) {
            wwwAuthenticateHeaders = headers.get("www-authenticate");
        }
        
        // Only the first header value is inspected.
        if (wwwAuthenticateHeaders != null && !wwwAuthenticateHeaders.isEmpty()) {
            // Only handle authentication errors for now
            String wwwAuthenticate = wwwAuthenticateHeaders.get(0);
            if (StringUtils.isEmpty(wwwAuthenticate)) {
                return "";
            }
            
            // The prefix check is case-sensitive and includes the trailing space.
            if (wwwAuthenticate.startsWith("Bearer ")) {
                String bearer = StringUtils.substringAfter(wwwAuthenticate, "Bearer ");
                // Parameters are split on commas and then on "="; a part that does not split into
                // exactly two pieces, such as a value containing "=", is ignored.
                String[] errorParameters = bearer.split(",");
                String error = null;
                String errorDescription = null;
                for (String errorParameter : errorParameters) {
                    String[] subParameters = errorParameter.split("=");
                    if (subParameters.length == 2) {
                        String subParameterName = StringUtils.trim(subParameters[0]);
                        // Only the parameter name is trimmed; the value just loses one surrounding
                        // quote at each end.
                        String subParameterValue = StringUtils.removeEnd(StringUtils.removeStart(subParameters[1], "\""), "\"");
                        if ("error".equals(subParameterName)) {
                            error = subParameterValue;
                            
                        } else if ("error_description".equals(subParameterName)) {
                            errorDescription = subParameterValue;
                        }
                    }
                    
                }
                
                // Both parameters must be present, otherwise the method falls through to the empty
                // result.
                if (error != null && errorDescription != null) {
                    return "JWT Authentication error (" + error + "): " + errorDescription;
                }
            }
        }
        return "";
    }
    
    /**
     * Returns a MissingNode rather than null when there is no body, no headers or no JSON content
     * type, so callers can test isMissingNode.
     */
    public static JsonNode parseBody(HttpResponse response, ObjectMapper objectMapper) {
        String body = response.getBody();
        if (body == null) {
            // Null input; we cannot parse
            return MissingNode.getInstance();
        }
        
        HttpHeaders httpHeaders = response.getHttpHeaders();
        if (httpHeaders != null) {
            List<String> contentTypes = httpHeaders.get("Content-Type");
            if (contentTypes == null) {
                contentTypes = httpHeaders.get("content-type");
            }
            if (contentTypes != null) {
                for (String contentType : contentTypes) {
                    // The first JSON content type found decides the result; malformed JSON throws
                    // instead of returning a MissingNode.
                    if (contentType.contains("application/json")) {
                        try {
                            return objectMapper.readTree(body);
                            
                        } catch (JsonProcessingException e) {
                            throw new FlowableException(e.getMessage(), e);
                        }
                    }
                }

            }
        }
        
        return MissingNode.getInstance();
    }
}
