/*
 * Converts master-detail shapes by turning each child into its own column node and appending it,
 * with its width, to extraSettings.sections in child order.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.json.shape.Shape;

public class MasterDetailStencilJsonConverter extends StencilWithChildrenJsonConverter {

    protected final ObjectMapper objectMapper;

    public MasterDetailStencilJsonConverter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    protected void processChildren(ObjectNode model,
                                   Shape shape,
                                   ShapeConversionContext context) {
        // Created up front, so the model holds an empty sections array even when the shape has no
        // children.
        ArrayNode sections = model.withObjectProperty("extraSettings")
                                  .withArrayProperty("sections");
        processChildren(model::objectNode,
                        shape,
                        context,
                        (childShape, columnNode) -> {
                            // Width defaults to 12 when the child has no size property.
                            int size = childShape.shapeProperties()
                                                 .path("size")
                                                 .asInt(12);
                            columnNode.put("size",
                                           size);
                            sections.add(columnNode);
                        });
    }
}
