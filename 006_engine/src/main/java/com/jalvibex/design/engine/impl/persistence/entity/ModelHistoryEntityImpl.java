/*
 * Stores a history snapshot of a model on top of the shared base model fields. It keeps the id of
 * the model it copies, a removal date, and tags and editor content held as JSON strings.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.Map;

public class ModelHistoryEntityImpl extends BaseModelEntityImpl implements ModelHistoryEntity {
    
    protected String modelId;
    protected Date removalDate;
    /**
     * The tags as one JSON string, kept separate from any tag relations of the live model.
     */
    protected String tagsJson;
    protected String modelEditorJson;

    /**
     * Returns null rather than a map of fields, so none of the fields set on this class add
     * anything to the persistent state.
     */
    @Override
    public Map<String, Object> getPersistentState() {
        return null;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public Date getRemovalDate() {
        return removalDate;
    }

    @Override
    public void setRemovalDate(Date removalDate) {
        this.removalDate = removalDate;
    }

    @Override
    public String getTagsJson() {
        return tagsJson;
    }

    @Override
    public void setTagsJson(String tagsJson) {
        this.tagsJson = tagsJson;
    }

    @Override
    public String getModelEditorJson() {
        return modelEditorJson;
    }

    @Override
    public void setModelEditorJson(String modelEditorJson) {
        this.modelEditorJson = modelEditorJson;
    }
}
