package com.jalvibex.editor.json.shape;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Represents a shape in the model JSON, exposing the different JSON nodes
 * and specific convenience calls to retrieve specific elements from the JSON.
 *
 */
public interface Shape {

    PaletteModel paletteModel();
    
    JsonNode modelNode();

    /**
     * The raw shape JSON; the other accessors read from this node.
     */
    JsonNode shapeNode();

    JsonNode shapeProperties();

    String shapeStencilId();

    /**
     * Resolved against the palette model; null when no stencil matches.
     */
    Stencil shapeStencil();

    Property getStencilProperty(String propertyId);

    Map<String, Property> shapeStencilProperties();

    /**
     * Reads the value from shapeProperties() by property id.
     */
    JsonNode getPropertyValue(Property property);

    Stream<Shape> childShapes();

}
