/*
 * Holds a form's metadata as a mutable bean that Jackson writes and reads through plain getters
 * and setters. With NON_NULL inclusion, any property still null is left out of the written JSON
 * rather than written as null. Being Serializable, its fields make up its serialized form.
 */
package com.jalvibex.form.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * The form "metadata" block, as the form and page converters write and read it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MetadataDefinition implements Serializable {

    /**
     * Kept fixed, so instances serialized before a compatible field change still deserialize.
     */
    private static final long serialVersionUID = 1L;

    protected String key;
    protected String name;
    protected String description;
    protected String version;
    protected String modelType;
    /**
     * Boxed, so an unset value stays null and is omitted from the JSON instead of being written as
     * 0.
     */
    protected Integer flowableDesignVersion;
    protected String palette;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public Integer getFlowableDesignVersion() {
        return flowableDesignVersion;
    }

    public void setFlowableDesignVersion(Integer flowableDesignVersion) {
        this.flowableDesignVersion = flowableDesignVersion;
    }

    public String getPalette() {
        return palette;
    }

    public void setPalette(String palette) {
        this.palette = palette;
    }
}
