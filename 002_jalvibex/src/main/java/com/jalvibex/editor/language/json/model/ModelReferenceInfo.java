package com.jalvibex.editor.language.json.model;

/**
 * A model reference read from element JSON: the key, the id when an object reference names one,
 * and how the reference was given.
 */
public class ModelReferenceInfo {

    protected String modelKey;
    protected String modelId;
    protected boolean modelReferenceObject;
    protected boolean staticValue;

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public boolean isModelReferenceObject() {
        return modelReferenceObject;
    }

    public void setModelReferenceObject(boolean modelReferenceObject) {
        this.modelReferenceObject = modelReferenceObject;
    }

    public boolean isStaticValue() {
        return staticValue;
    }

    public void setStaticValue(boolean staticValue) {
        this.staticValue = staticValue;
    }
}
