/*
 * Declares the filters for searching model relations by model id, key or type, parent or package
 * model, and relation type. Each method returns ModelRelationQuery so calls can be chained.
 */
package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelType;

import org.flowable.common.engine.api.query.Query;

/**
 * Exposes query methods for querying model relations.
 */
public interface ModelRelationQuery extends Query<ModelRelationQuery, ModelRelation> {

    ModelRelationQuery modelId(String modelId);
    
    ModelRelationQuery modelKey(String modelKey);
    
    ModelRelationQuery modelType(ModelType modelType);
    
    /**
     * @deprecated use {@link #packageModelId(String)} instead
     */
    @Deprecated
    default ModelRelationQuery appModelId(String appModelId) {
        // The deprecated app-based filter passes its argument on unchanged, so calling it gives
        // the same result as calling packageModelId directly.
        return packageModelId(appModelId);
    }
    
    ModelRelationQuery packageModelId(String packageModelId);
    
    ModelRelationQuery parentModelId(String parentModelId);
    
    ModelRelationQuery type(String type);
    
}
