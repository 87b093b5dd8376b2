/*
 * Adds setters for the model id, removal date, serialized tags and editor JSON to a history copy
 * of a model.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.history.ModelHistory;

import java.util.Date;

public interface ModelHistoryEntity extends BaseModelEntity, ModelHistory {

    void setModelId(String modelId);
    
    void setRemovalDate(Date removalDate);

    void setTagsJson(String tagsJson);

    void setModelEditorJson(String modelEditorJson);

}
