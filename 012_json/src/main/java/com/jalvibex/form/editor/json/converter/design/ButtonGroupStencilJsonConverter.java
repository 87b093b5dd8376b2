/*
 * Converts button group shapes by placing each child's converted node as a new entry of the
 * buttonDefinitions array instead of in a layout grid.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.json.shape.Shape;

import java.util.function.Supplier;

public class ButtonGroupStencilJsonConverter extends StencilWithChildrenJsonConverter {

    @Override
    protected void processChildren(ObjectNode model,
                                   Shape shape,
                                   ShapeConversionContext context) {
        // The supplier appends a fresh object per child, so array order follows child order.
        processChildren((Supplier<ObjectNode>) () -> model.withArrayProperty("buttonDefinitions")
                                   .addObject(),
                        shape,
                        context);
    }
}
