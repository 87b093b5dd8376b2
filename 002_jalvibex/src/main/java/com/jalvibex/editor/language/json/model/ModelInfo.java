package com.jalvibex.editor.language.json.model;

/**
 * A model known to a conversion context, found by id or by key and type.
 */
public class ModelInfo {

    protected final String id;
    protected final String key;

    public ModelInfo(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
