package com.jalvibex.design.engine.api.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelTag;

import java.util.Collection;
import java.util.Date;

/**
 * Represents a modeling model.
 * <p>
 * A model has a key and a specific type.
 */
public interface Model extends BaseModel {
    
    /**
     * ModelQuery.includeContent controls whether queries fill this in.
     */
    JsonNode getModelJsonNode();

    byte[] getThumbnail();
    
    String getVisibility();
    
    /**
     * getLockedBy and getLockedAt describe the lock taken through ModelService.lockModel.
     */
    String getLockedBy();
    
    Date getLockedAt();
    
    Collection<ModelTag> getTags();
    
    boolean isTemplate();
    
    boolean isStarred();
    
    String getValidationStatus();
    
}
