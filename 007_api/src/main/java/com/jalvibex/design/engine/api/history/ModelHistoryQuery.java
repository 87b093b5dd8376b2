/*
 * Fluent query over model history entries: each filter returns the same query so they chain, and
 * the inherited Query methods execute it.
 */
package com.jalvibex.design.engine.api.history;

import com.jalvibex.design.engine.api.ModelType;

import org.flowable.common.engine.api.query.Query;

public interface ModelHistoryQuery extends Query<ModelHistoryQuery, ModelHistory> {

    ModelHistoryQuery id(String id);
    
    ModelHistoryQuery version(Integer version);

    ModelHistoryQuery modelType(ModelType modelType);
    
    ModelHistoryQuery modelSubType(String modelSubType);
    
    ModelHistoryQuery modelId(String modelId);
    
    /**
     * Opt-in flag: without it, results are not asked to carry their content.
     */
    ModelHistoryQuery includeContent();

}
