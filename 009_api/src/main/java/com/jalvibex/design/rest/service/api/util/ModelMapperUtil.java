/*
 * Rewrites identifiers inside a model's JSON content so they match the model's key. Nothing
 * changes unless content was requested and the response is a ModelDetailsResponse whose content is
 * a JSON object. The node is edited in place, so the caller's response object is modified
 * directly.
 */
package com.jalvibex.design.rest.service.api.util;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.rest.service.api.model.ModelDetailsResponse;
import com.jalvibex.design.rest.service.api.model.ModelResponse;

public class ModelMapperUtil {

    /**
     * Enhances the content of the model if the model has json content
     */
    public static void enhanceModelContent(
        ModelResponse modelResponse,
        Model model,
        boolean includeContent
    ) {
        if (includeContent) {
            if (modelResponse instanceof ModelDetailsResponse) {
                var modelDetailsResponse = (ModelDetailsResponse)modelResponse;
                // instanceof is false for null, so absent content and non-object JSON such as
                // arrays or text are skipped.
                if (modelDetailsResponse.getContent() instanceof ObjectNode) {
                    ObjectNode contentNode = (ObjectNode)modelDetailsResponse.getContent();
                    if (contentNode != null) {
                        // Only an existing, non-null "key" is replaced; a missing field or a JSON
                        // null stays as it is.
                        if (contentNode.has("key") && !contentNode.get("key").isNull()) {
                            contentNode.put("key", model.getKey());
                        }
    
                        if (contentNode.has("properties") && !contentNode.get("properties").isNull()) {
                            ObjectNode propertiesNode = (ObjectNode)contentNode.get("properties");
                            // The same rule applies to properties.id: it is replaced only when
                            // present and not JSON null.
                            if (propertiesNode.has("id") && !propertiesNode.get("id").isNull()) {
                                propertiesNode.put("id", model.getKey());
                            }
                        }
                    }
                }
            }
        }
    }
}
