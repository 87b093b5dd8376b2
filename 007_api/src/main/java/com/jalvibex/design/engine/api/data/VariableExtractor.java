/*
 * Fluent extractor that takes a model id through modelId, then returns its variables through
 * extract or extractWithReferences.
 */
package com.jalvibex.design.engine.api.data;

import java.util.Collection;

/**
 * Extracts variables from a model.
 * 
 */
public interface VariableExtractor {
    
    VariableExtractor modelId(String modelId);
    
    ModelVariableInfo extract();
    
    Collection<ModelVariableInfo> extractWithReferences();

}
