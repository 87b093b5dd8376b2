/*
 * Receives property changes per shape and says whether scalar diffs include values.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

public interface ModelCompareContext {
    
    void addPropertyChange(String shapeId, String propertyId, PropertyChangeInfo propertyChange);
    
    boolean isIncludeValuesInDiff();
}
