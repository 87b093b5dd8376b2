/*
 * State and callbacks an extractor works with: the current model key, shape, properties and
 * property being handled, and lookups for stencil properties and for other extractors by type. It
 * also exposes the variables collected so far, ways to add written, read and reference variables,
 * parsing of read variables from an expression, and removal of shapes from the pending walk.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Map;

public interface PaletteVariableExtractorContext {
    
    String getCurrentModelKey();
    
    JsonNode getCurrentShape();
    
    JsonNode getCurrentProperties();
    
    Property getCurrentProperty();

    /**
     * Returns the stencil properties of the given shape, or an empty map if no stencil is found.
     */
    Map<String, Property> getShapeStencilProperties(JsonNode shape);
    
    PaletteVariableExtractor getVariableExtractor(String type);
    
    Collection<ModelVariableInfo.Variable> getVariables();
    
    Collection<ModelVariableInfo.ReadVariable> getReadVariables();
    
    void addVariable(ModelVariableInfo.Variable variable);
    
    void addReadVariable(ModelVariableInfo.ReadVariable variable);
    
    void addReferenceVariable(ModelVariableInfo.ReferenceVariable variable);
    
    Collection<String> extractReadVariables(String expression);

    void removeShapesFromProcessing(Collection<JsonNode> shapes);
    
}
