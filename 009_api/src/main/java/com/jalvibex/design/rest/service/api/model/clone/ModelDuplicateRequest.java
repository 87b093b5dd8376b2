/*
 * Request body for duplicating a model. It holds the copy's key, name, description, tags and
 * visibility, plus a flag for also duplicating references, all with no checks.
 */
package com.jalvibex.design.rest.service.api.model.clone;

import java.util.Collection;

/**
 * Body for duplicating a model. A null visibility keeps the cloner default.
 */
public class ModelDuplicateRequest {

    protected String key;
    protected String name;
    protected String description;
    /**
     * Stored by reference rather than copied. A null collection and an empty one stay distinct
     * here.
     */
    protected Collection<String> tags;
    protected String visibility;
    /**
     * A primitive boolean, so leaving it out gives false, never null.
     */
    protected boolean duplicateReferences;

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

    public Collection<String> getTags() {
        return tags;
    }

    public void setTags(Collection<String> tags) {
        this.tags = tags;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public boolean isDuplicateReferences() {
        return duplicateReferences;
    }

    public void setDuplicateReferences(boolean duplicateReferences) {
        this.duplicateReferences = duplicateReferences;
    }
}
