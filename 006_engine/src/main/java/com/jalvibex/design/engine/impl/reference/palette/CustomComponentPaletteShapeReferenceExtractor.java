/*
 * Records a custom-component reference for a shape whose stencil's XML tag is customComponent,
 * compared ignoring case. Shapes with no stencil or another tag add nothing. The component key is
 * the stencil id, and the project key comes from the shape's project-key stencil property.
 */
package com.jalvibex.design.engine.impl.reference.palette;

import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractor;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Map;

public class CustomComponentPaletteShapeReferenceExtractor implements PaletteShapeReferenceExtractor
{

    @Override
    public void extractReferences(Shape shape, ModelReferenceExtractor.Context context)
    {
        Stencil stencil = shape.shapeStencil();
        if (stencil == null)
        {
            return;
        }

        if (!"customComponent".equalsIgnoreCase(stencil.getXmlTag()))
        {
            return;
        }

        Map<String, Property> stencilProperties = shape.shapeStencilProperties();
        
        String customComponentKey = stencil.getId();
        // May be null when the shape has no project-key property; the reference is still added
        // with that null.
        String projectKey = getStencilPropertyValue("project-key", stencilProperties);

        context.addCustomComponentReference(projectKey, customComponentKey);
    }

    protected String getStencilPropertyValue(String propertyId, Map<String, Property> stencilProperties)
    {
        Property property = stencilProperties.get(propertyId);
        return property != null ? property.getValue() : null;
    }
}
