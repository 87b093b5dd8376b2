/*
 * Binds a palette model to a model JSON tree and hands out its shapes as a sequential stream.
 * Every call to shapes() builds a fresh breadth-first ShapesSpliterator rooted at the model node,
 * so each stream starts again from the top.
 */
package com.jalvibex.editor.json.shape;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.palette.model.PaletteModel;

import java.util.LinkedList;
import java.util.Queue;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ShapeProcessingContextImpl implements ShapeProcessingContext {

    protected final PaletteModel paletteModel;
    protected final JsonNode modelNode;
    protected final Queue<JsonNode> shapesToProcess;

    public ShapeProcessingContextImpl(PaletteModel paletteModel, JsonNode modelNode) {
        // The model node itself is the starting point, so the root shape is the whole model.
        this(paletteModel, modelNode, modelNode);
    }

    protected ShapeProcessingContextImpl(PaletteModel paletteModel, JsonNode modelNode, JsonNode startProcessingNode) {
        this.paletteModel = paletteModel;
        this.modelNode = modelNode;
        this.shapesToProcess = new LinkedList<>();
        this.shapesToProcess.add(startProcessingNode);
    }

    @Override
    public JsonNode modelNode() {
        return modelNode;
    }

    @Override
    public Stream<Shape> shapes() {
        // A new spliterator per call, so streams can be used separately; it is not parallel
        // because the spliterator cannot split.
        return StreamSupport.stream(new ShapesSpliterator(paletteModel, modelNode), false);
    }

}
