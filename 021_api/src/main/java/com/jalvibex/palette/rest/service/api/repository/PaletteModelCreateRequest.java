/*
 * Carries what a client sends to create a palette model, including the id of the palette
 * definition to base it on. Every field starts null and is filled through the setters, and nothing
 * here checks that any is present.
 */
package com.jalvibex.palette.rest.service.api.repository;

public class PaletteModelCreateRequest {

    protected String key;
    protected String name;
    protected String description;
    protected String paletteDefinitionId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPaletteDefinitionId() {
        return paletteDefinitionId;
    }

    public void setPaletteDefinitionId(String paletteDefinitionId) {
        this.paletteDefinitionId = paletteDefinitionId;
    }
}
