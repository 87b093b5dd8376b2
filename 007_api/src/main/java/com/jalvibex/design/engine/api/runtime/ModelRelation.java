package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelType;

/**
 * Represents a relation between two models, such as App -> Process.
 */
public interface ModelRelation {
    
    String getId();
    
    /**
     * @deprecated use {@link #getPackageModelId()} instead
     */
    @Deprecated
    default String getAppModelId() {
        // Deprecated alias that returns getPackageModelId unchanged.
        return getPackageModelId();
    }
    
    String getPackageModelId();
    
    String getParentModelId();
    
    String getModelId();
    
    String getModelKey();

    ModelType getModelType();

    /**
     * A relation type string, distinct from getModelType of the related model.
     */
    String getType();
    
    String getWorkspaceId();
    
}
