/*
 * Gives a collapsed element its own conversion context, built from a parent context. It takes over
 * the parent's palette, metadata, model provider, object store and language codes. It starts four
 * empty maps of JSON nodes, which callers fill and read through the getters. Ids passed through
 * mapId get the model key and an underscore in front, and the result is kept within 255
 * characters.
 */
package com.jalvibex.json.common.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BaseCollapsedElementModelConversionContext extends BaseModelConversionContext implements CollapsedElementModelConversionContext {
    protected static final int MAX_ID_LENGTH = 255;
    protected final String modelKey;
    protected final Map<String, JsonNode> shapeMap;
    protected final Map<String, JsonNode> sourceRefMap;
    protected final Map<String, JsonNode> edgeMap;
    protected final Map<String, List<JsonNode>> sourceAndTargetMap;

    public BaseCollapsedElementModelConversionContext(BaseModelConversionContext parentContext, String modelKey) {
        super(parentContext.getPaletteModel(), parentContext.modelMetadata, parentContext.modelProvider);
        // The store field starts as a new map in the superclass. Here it is replaced by the
        // parent's map, so an object put in through either context can be read from both.
        this.store = parentContext.store;
        this.primaryLanguageCode = parentContext.primaryLanguageCode;
        this.secondaryLanguageCodes = parentContext.secondaryLanguageCodes;
        this.modelKey = modelKey;
        this.shapeMap = new HashMap<>();
        this.sourceRefMap = new HashMap<>();
        this.edgeMap = new HashMap<>();
        this.sourceAndTargetMap = new HashMap<>();
    }

    @Override
    public String mapId(final String id) {
        // Example: model key "proc" and id "task1" give "proc_task1", which has 10 characters and
        // is returned at once.
        final String mappedId = modelKey + "_" + id;
        final int mappedIdLength = mappedId.length();
        if (mappedIdLength <= MAX_ID_LENGTH) {
            return mappedId;
        }

        final int idLength = id.length();
        // When the id alone already reaches the cap, no prefix can fit, so the id is returned
        // without the model key.
        if (idLength >= MAX_ID_LENGTH) {
            // the id itself is too long so just return that
            return id;
        }

        // prepend the modelkey, but truncate it to the max allowed length
        final String prefix = StringUtils.truncate(modelKey, MAX_ID_LENGTH - id.length() - 1);
        // The prefix is cut to 255 minus the id length minus 1, so the result is exactly 255
        // characters. A 250-character id keeps 4 characters of the key (4 + 1 + 250). A
        // 254-character id keeps none and gets just "_" in front.
        return prefix + "_" + id;
    }

    @Override
    public Map<String, JsonNode> getShapeMap() {
        return this.shapeMap;
    }

    @Override
    public Map<String, JsonNode> getSourceRefMap() {
        return this.sourceRefMap;
    }

    @Override
    public Map<String, JsonNode> getEdgeMap() {
        return this.edgeMap;
    }

    @Override
    public Map<String, List<JsonNode>> getSourceAndTargetMap() {
        return this.sourceAndTargetMap;
    }
}
