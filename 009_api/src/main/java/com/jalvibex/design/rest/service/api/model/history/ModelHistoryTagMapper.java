/*
 * Converts stored history data into REST form using the injected Jackson ObjectMapper. A tags JSON
 * string becomes a list of tag names. After MapStruct maps a ModelHistory into a details response,
 * the stored editor JSON is placed into the response content. Parse failures on either path are
 * rethrown as UncheckedIOException.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.history.ModelHistory;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.mapstruct.AfterMapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Named;
import org.springframework.stereotype.Service;

@Service
public class ModelHistoryTagMapper {

    protected final ObjectMapper objectMapper;

    public ModelHistoryTagMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * The name lets MapStruct mappings pick this conversion explicitly. A null input yields null
     * rather than an empty list.
     */
    @Named("tagsJsonToTagsCollection")
    public Collection<String> toTags(String tagsJson) {
        if (tagsJson == null) {
            return null;
        }

        try {
            JsonNode tagsArrayNode = objectMapper.readTree(tagsJson);

            Collection<String> tags = new ArrayList<>(tagsArrayNode.size());
            for (JsonNode tagNode : tagsArrayNode) {
                // Each element is read through its name field, and elements without one or with an
                // empty name are skipped. For example, [{"name":"a"},{"id":1},{"name":""}] yields
                // [a].
                String tagName = tagNode.path("name").asText(null);
                if (StringUtils.isNotEmpty(tagName)) {
                    tags.add(tagName);
                }
            }
            return tags;
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Failed to read tags json", e);
        }
    }

    @AfterMapping
    public void mapModelContent(ModelHistory modelHistory, @MappingTarget ModelHistoryDetailsResponse response) {
        String editorJson = modelHistory.getModelEditorJson();
        if (editorJson != null) {

            // Liquibase editor content is not JSON to parse, so it is wrapped as a JSON text node.
            // Every other model type is parsed into a JSON tree, and a null editor JSON leaves the
            // content unset.
            if (ModelType.liquibase.matches(modelHistory)) {
                response.setContent(TextNode.valueOf(editorJson));

            } else {
                try {
                    response.setContent(objectMapper.readTree(editorJson));
                } catch (JsonProcessingException e) {
                    throw new UncheckedIOException("Failed to read editor json", e);
                }
            }
        }
    }
}
