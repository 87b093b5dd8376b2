/*
 * Walks a model JSON tree breadth-first through "childShapes" arrays and yields each node as a
 * Shape. Each Shape resolves its stencil lazily from the palette model and reads property values
 * from its "properties" object. Shapes are inner instances bound to the spliterator that made
 * them. If a consumer calls childShapes() on a shape while handling it, that clears
 * processChildren, and the spliterator then skips queuing that shape's children so they are not
 * visited twice. The flag must be set during the action, before tryAdvance checks it.
 */
package com.jalvibex.editor.json.shape;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * A spliterator that can be used to retrieve all the shapes in the JsonNode structure.
 * The shapes are detected using a BFS algorithm on the childShapes of the JSON.
 *
 */
public class ShapesSpliterator implements Spliterator<Shape> {

    /**
     * JSON keys for stencil lookup: properties.stencilid is preferred, then stencil.id, with
     * properties.stencilsuperid as a fallback.
     */
    public static final String EDITOR_SHAPE_PROPERTIES = "properties";
    public static final String EDITOR_STENCIL_ID_ATTRIBUTE = "stencilid";
    public static final String EDITOR_SUPER_STENCIL_ID = "stencilsuperid";
    public static final String EDITOR_STENCIL = "stencil";
    public static final String EDITOR_STENCIL_ID = "id";
    
    protected final PaletteModel paletteModel;
    protected final JsonNode modelNode;
    /**
     * A FIFO queue, which gives breadth-first order: a shape's children are visited only after all
     * shapes already waiting.
     */
    protected final Queue<ShapeImpl> shapesToProcess;

    /**
     * Cleared by ShapeImpl.childShapes() and reset after the next advance, so it suppresses child
     * queuing for one shape only.
     */
    protected boolean processChildren = true;

    public ShapesSpliterator(PaletteModel paletteModel, JsonNode modelNode) {
        this(paletteModel, modelNode, Collections.singleton(modelNode));
    }

    public ShapesSpliterator(PaletteModel paletteModel, JsonNode modelNode, Collection<JsonNode> shapesToProcess) {
        this.paletteModel = paletteModel;
        this.modelNode = modelNode;
        // Starting nodes are wrapped as roots and get no parent shape.
        this.shapesToProcess = new LinkedList<>(shapesToProcess.stream()
                .map(ShapeImpl::new)
                .toList());
    }

    @Override
    public boolean tryAdvance(Consumer<? super Shape> action) {
        if (shapesToProcess.isEmpty()) {
            return false;
        }

        ShapeImpl shape = shapesToProcess.poll();
        // The action runs before children are queued, so a childShapes() call made inside it is
        // seen by the check below.
        action.accept(shape);

        if (processChildren) {
            // path() yields a missing node when the key is absent; that node is not an array, so
            // leaf shapes add nothing.
            JsonNode childShapes = shape.shapeNode().path("childShapes");
            if (childShapes.isArray()) {
                for (JsonNode childShape : childShapes) {
                    ShapeImpl shapeImpl = new ShapeImpl(childShape);
                    shapeImpl.setParentShape(shape);
                    shapesToProcess.add(shapeImpl);
                }
            }
        } else {
            // Children were already streamed through childShapes(), so they are skipped here and
            // normal queuing resumes for the next shape.
            processChildren = true;
        }

        return true;
    }

    @Override
    public Spliterator<Shape> trySplit() {
        return null;
    }

    @Override
    public long estimateSize() {
        // The count is not known ahead, and Long.MAX_VALUE is the Spliterator convention for an
        // unknown size.
        return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
        return ORDERED | IMMUTABLE;
    }
    
    /**
     * Tries, in order, the shape's own stencil id, then properties.stencilsuperid, then each id
     * from CommonJsonUtil.getParentStencilIds, and the first match wins. For example, if the
     * stencilid is not in the palette and stencilsuperid is, the super stencil is returned. With
     * no palette model, or no match, the result is null.
     */
    protected Stencil getStencilForShape(JsonNode shape) {
        if (paletteModel == null) {
            return null;
        }

        String stencilId = determineStencilId(shape);
        Stencil stencil = paletteModel.getStencil(stencilId);
        if (stencil == null) {
            String superStencilId = getSuperStencilId(shape);
            if (StringUtils.isNotEmpty(superStencilId)) {
                stencil = paletteModel.getStencil(superStencilId);
            }
        }

        if (stencil == null) {
            for (String parentStencilId : CommonJsonUtil.getParentStencilIds(shape)) {
                stencil = paletteModel.getStencil(parentStencilId);
                if (stencil != null) {
                    break;
                }
            }
        }

        return stencil;
    }

    /**
     * Example: properties.stencilid "A" gives "A"; if it is missing or empty, stencil.id is used
     * instead.
     */
    protected String determineStencilId(JsonNode objectNode) {
        String stencilId = getPropertiesStencilId(objectNode);
        if (StringUtils.isEmpty(stencilId)) {
            stencilId = getEditorStencilId(objectNode);
        }

        return stencilId;
    }

    protected String getPropertiesStencilId(JsonNode objectNode) {
        // asText(null) turns a missing key into null rather than an empty string.
        return objectNode.path(EDITOR_SHAPE_PROPERTIES).path(EDITOR_STENCIL_ID_ATTRIBUTE).asText(null);
    }

    public static String getEditorStencilId(JsonNode shapeNode) {
        return shapeNode.path(EDITOR_STENCIL).path(EDITOR_STENCIL_ID).asText(null);
    }

    public static String getSuperStencilId(JsonNode objectNode) {
        return objectNode.path(EDITOR_SHAPE_PROPERTIES).path(EDITOR_SUPER_STENCIL_ID).asText(null);
    }

    public class ShapeImpl implements Shape {

        protected final JsonNode shape;
        /**
         * Cached after the first lookup. hasStencil is a separate flag so that a null result is
         * cached too and not looked up again.
         */
        protected Stencil stencil;
        protected boolean hasStencil;
        protected Shape parentShape;

        public ShapeImpl(JsonNode shape) {
            this.shape = shape;
        }

        @Override
        public PaletteModel paletteModel() {
            return paletteModel;
        }

        @Override
        public JsonNode modelNode() {
            return modelNode;
        }

        @Override
        public JsonNode shapeNode() {
            return shape;
        }

        @Override
        public JsonNode shapeProperties() {
            // When the shape has no "properties", this is a missing node, not null.
            return shape != null ? shape.path(EDITOR_SHAPE_PROPERTIES) : null;
        }

        @Override
        public String shapeStencilId() {
            Stencil stencil = shapeStencil();
            if (stencil != null) {
                // This may be the id of a super or parent stencil that matched, not the id written
                // in the shape's JSON.
                return stencil.getId();
            }

            // No stencil resolved, so the raw id from the JSON is returned, which may be null.
            return determineStencilId(shape);
        }

        @Override
        public Stencil shapeStencil() {
            if (hasStencil == false) {
                stencil = getStencilForShape(shape);
                hasStencil = true;
            }

            return stencil;
        }

        @Override
        public Property getStencilProperty(String propertyId) {
            Stencil stencil = shapeStencil();
            if (stencil != null) {
                return paletteModel.getStencilProperty(stencil, propertyId);
            }

            return null;
        }

        @Override
        public Map<String, Property> shapeStencilProperties() {
            Stencil stencil = shapeStencil();
            if (stencil != null) {
                return paletteModel.getStencilProperties(stencil);
            }

            // An empty map rather than null when no stencil resolves.
            return Collections.emptyMap();
        }

        @Override
        public JsonNode getPropertyValue(Property property) {
            JsonNode properties = shapeProperties();
            String propertyId = property.getId();
            
            // Fall back to the lower-case property id when the exact one is missing
            JsonNode propertyValue = properties.path(propertyId);
            // Example: for id "AsyncBefore", "asyncbefore" is tried next; if both are absent, the
            // missing node is returned, not null.
            if (propertyValue.isMissingNode()) {
                propertyValue = properties.path(propertyId.toLowerCase(Locale.ROOT));
            }   
            
            return propertyValue;
        }

        @Override
        public Stream<Shape> childShapes() {
            // Tells the enclosing spliterator not to queue this shape's children after the current
            // action, because they are streamed here instead.
            processChildren = false;

            JsonNode childShapes = shape.path("childShapes");
            // size() is 0 for a missing or non-array node, so the list starts empty.
            Collection<JsonNode> childShapesToProcess = new ArrayList<>(childShapes.size());
            if (childShapes.isArray()) {
                for (JsonNode childShape : childShapes) {
                    childShapesToProcess.add(childShape);
                }
            }

            // The new spliterator keeps going through the children's own childShapes, so this
            // stream holds all descendants breadth-first, not only direct children. Shapes from it
            // have no parent shape set.
            return StreamSupport.stream(new ShapesSpliterator(paletteModel, modelNode, childShapesToProcess), false);
        }

        /**
         * Null for root shapes and for shapes obtained through childShapes().
         */
        public Shape getParentShape() {
            return parentShape;
        }

        public void setParentShape(Shape parentShape) {
            this.parentShape = parentShape;
        }
    }

}
