/*
 * Base for container converters. After the inherited shape processing writes the container itself,
 * each child shape is converted into a node supplied by the subclass. That node is then passed to
 * a callback that places it in the container's layout.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.json.shape.Shape;

import java.util.function.Supplier;

public abstract class StencilWithChildrenJsonConverter extends BaseComponentStencilJsonConverter {

    /**
     * Width of the layout grid in columns, used both as the default slot size and as the total row
     * width.
     */
    protected static final int MAX_SLOT_SIZE = 12;
    protected static final ColumnNodeConsumer EMPTY_CONSUMER = (childShape, node) -> {
    };

    @Override
    public void processShape(ObjectNode model,
                             Shape shape,
                             ShapeConversionContext context) {
        // The container is processed before its children, so subclass layouts are added after its
        // own properties.
        super.processShape(model, shape, context);
        processChildren(model, shape, context);
    }

    protected abstract void processChildren(ObjectNode model,
                                            Shape shape,
                                            ShapeConversionContext context);

    protected void processChildren(Supplier<ObjectNode> columnNodeProvider,
                                   Shape shape,
                                   ShapeConversionContext context) {
        processChildren(columnNodeProvider, shape, context, EMPTY_CONSUMER);
    }

    /**
     * Each child gets a fresh node from the supplier and is converted by whichever converter the
     * context finds for it, so nested containers recurse. Only then is the node handed to the
     * consumer.
     */
    protected void processChildren(Supplier<ObjectNode> columnNodeProvider,
                                   Shape shape,
                                   ShapeConversionContext context,
                                   ColumnNodeConsumer columnNodeConsumer) {
        shape.childShapes()
             .forEach(childShape -> {
                 ObjectNode columnNode = columnNodeProvider.get();
                 context.findConverterForShape(childShape)
                        .processShape(columnNode,
                                      childShape,
                                      context);
                 columnNodeConsumer.processColumnNode(childShape, columnNode);
             });
    }

    @FunctionalInterface
    protected interface ColumnNodeConsumer {
        void processColumnNode(Shape childShape,
                               ObjectNode columnNode);
    }
}
