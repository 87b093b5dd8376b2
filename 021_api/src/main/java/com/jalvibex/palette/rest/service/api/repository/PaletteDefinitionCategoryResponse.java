/*
 * Wraps one category key for a response; the constructor sets it and the setter may replace it.
 */
package com.jalvibex.palette.rest.service.api.repository;

public class PaletteDefinitionCategoryResponse {

    protected String key;

    public PaletteDefinitionCategoryResponse(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
