/*
 * Contract for converters that write one editor shape into a runtime model node, plus the context
 * they receive, which carries the model conversion context and the converter lookup for child
 * shapes.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.json.common.service.ModelConversionContext;

public interface FormDesignStencilJsonConverter {

    void processShape(ObjectNode model,
                      Shape shape,
                      ShapeConversionContext shapeConversionContext);

    interface ShapeConversionContext {

        ModelConversionContext modelContext();

        FormDesignStencilJsonConverter findConverterForShape(Shape shape);
    }
}
