/*
 * Diffs two whole JSON documents with no property skipped, then reports each top-level change to
 * the context under the fixed shape id root, with nested changes carried inside each entry.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class JsonBasedModelDiffer extends BaseModelDiffer implements ScopedModelDiffer<ModelCompareContext> {
    
    @Override
    public void produceDiff(JsonNode sourceShapeContent, JsonNode targetShapeContent, ModelCompareContext context) {
        Map<String, PropertyChangeInfo> propertyChanges = calculatePropertyChanges(sourceShapeContent, targetShapeContent, context);
        propertyChanges.forEach((propertyId, propertyChange) -> {
            context.addPropertyChange("root", propertyId, propertyChange);
        });
    }
    
    @Override
    protected boolean isIgnoredSuffix(String propertyId) {
        return false;
    }
    
    @Override
    protected boolean isIgnoredProperty(String propertyId) {
        return false;
    }
}
