/*
 * Keeps the three forms of one deployed palette definition together, so that a single cache lookup
 * returns the definition, its parsed PaletteModel and its JSON tree. The constructor fills all
 * three fields and no setters are declared, so after construction callers can only read them.
 */
package com.jalvibex.design.engine.impl.persistence.deploy;

import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.model.PaletteModel;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A deployed palette definition with its parsed model and JSON, as kept in the definition cache.
 */
public class PaletteDefinitionCacheEntry {

    protected PaletteDefinition paletteDefinition;
    protected PaletteModel paletteModel;
    protected JsonNode paletteModelJsonNode;

    /**
     * Stores the given references as passed, without copying them, and keeps nulls as they are.
     */
    public PaletteDefinitionCacheEntry(PaletteDefinition paletteDefinition, PaletteModel paletteModel, JsonNode paletteModelJsonNode) {
        this.paletteDefinition = paletteDefinition;
        this.paletteModel = paletteModel;
        this.paletteModelJsonNode = paletteModelJsonNode;
    }

    public PaletteDefinition getPaletteDefinition() {
        return paletteDefinition;
    }

    public PaletteModel getPaletteModel() {
        return paletteModel;
    }

    public JsonNode getPaletteModelJsonNode() {
        return paletteModelJsonNode;
    }
}
