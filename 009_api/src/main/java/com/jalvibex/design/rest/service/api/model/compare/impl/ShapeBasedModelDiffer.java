/*
 * Computes a shape-level diff between two JSON models and records it in a
 * ShapeModelCompareContext. produceDiff indexes both models by each shape's resourceId. Ids found
 * only in the target are reported as additions and ids found only in the source as removals. For
 * ids present in both, the shapes' properties objects are compared through the inherited
 * calculatePropertyChanges. The other overrides tune that comparison: which property ids are
 * skipped, how array elements become add or remove entries, and how JSON nulls are normalised. The
 * ignore lists are static and shared by every instance.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.editor.json.shape.ShapeProcessingContextImpl;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class ShapeBasedModelDiffer extends BaseModelDiffer implements ScopedModelDiffer<ShapeModelCompareContext> {

    /**
     * Exact, case-sensitive property ids to skip, filled once by the static initializer below and
     * read by isIgnoredProperty.
     */
    private static final Set<String> ignoredProperties = new HashSet<>();
    /**
     * Endings of property ids to skip, checked by isIgnoredSuffix with endsWith, so
     * "condition-run" is skipped but "run" alone is not.
     */
    private static final Set<String> ignoredSuffixes = new HashSet<>();

    static {
        // Property ids with these suffixes are not taken into account when comparing shapes.
        ignoredSuffixes.add("-run");

        // Properties that are not taken into account when comparing shapes.
        ignoredProperties.add("xmlTag");
        ignoredProperties.add("modificationdate");
        ignoredProperties.add("stencilsuperids");
        ignoredProperties.add("stencilsuperid");
    }

    @Override
    public void produceDiff(JsonNode sourceShapeContent, JsonNode targetShapeContent, ShapeModelCompareContext context) {
        // Both maps keep document order, so additions and removals are reported in the order the
        // shapes appear.
        Map<String, JsonNode> sourceShapesIndexed = indexByShapeId(sourceShapeContent);
        Map<String, JsonNode> targetShapesIndexed = indexByShapeId(targetShapeContent);

        // Additions: all shapes in the updated model that are not in the base model.
        for (String id : targetShapesIndexed.keySet()) {
            // For example, target ids {a, b, c} against source ids {a, b} report only c as an
            // addition.
            if (!sourceShapesIndexed.containsKey(id)) {
                context.addAddition(id);
            }
        }

        // Removals: all shapes in the base model that are not in the updated model.
        // Changes: all shapes that are in both, as well as the underlying properties.
        for (String id : sourceShapesIndexed.keySet()) {
            // A source id missing from the target is a removal, and its properties are not
            // compared at all.
            if (!targetShapesIndexed.containsKey(id)) {
                context.addRemoval(id);
            } else {
                JsonNode oldShape = sourceShapesIndexed.get(id);
                JsonNode newShape = targetShapesIndexed.get(id);
                // Only the properties objects of the two shapes are compared; other fields of the
                // shape nodes do not take part.
                Map<String, PropertyChangeInfo> propertyChanges = compareShapeProperties(oldShape, newShape, context);
                // Each property change is recorded under the id of the shape it belongs to.
                propertyChanges.forEach((propertyId, propertyChange) -> context.addPropertyChange(id, propertyId, propertyChange));
            }
        }
    }

    protected Map<String, JsonNode> indexByShapeId(JsonNode shapeObject) {

        ShapeProcessingContextImpl shapeProcessingContext = new ShapeProcessingContextImpl(null, shapeObject);
        Stream<Shape> shapes = shapeProcessingContext.shapes();

        // LinkedHashMap preserves the encounter order of the shape stream, which produceDiff
        // relies on for ordered output.
        Map<String, JsonNode> shapesById = new LinkedHashMap<>();
        shapes.forEach(shape -> {
            String shapeId = getShapeId(shape.shapeNode());
            // Shapes without a resourceId are dropped. When two shapes share an id, the first one
            // wins and later duplicates are never compared.
            if (shapeId != null && !shapesById.containsKey(shapeId)) {
                shapesById.put(shapeId, shape.shapeNode());
            }
        });
        return shapesById;
    }
    
    protected String getShapeId(JsonNode shapeObject) {
        // A missing or JSON-null resourceId yields Java null through asText's default, which
        // indexByShapeId treats as "no id".
        return shapeObject.path("resourceId").asText(null);
    }

    protected Map<String, PropertyChangeInfo> compareShapeProperties(JsonNode sourceShape, JsonNode targetShape, ShapeModelCompareContext context) {
        // path returns a missing node rather than null when a shape has no properties, so the
        // comparison never receives a Java null here.
        JsonNode leftShapeProperties = sourceShape.path("properties");
        JsonNode rightShapeProperties = targetShape.path("properties");
        return calculatePropertyChanges(leftShapeProperties, rightShapeProperties, context);
    }

    @Override
    protected boolean isIgnoredSuffix(String propertyId) {
        // Linear scan over the suffix set; any matching ending is enough to skip the property.
        for (String suffix : ignoredSuffixes) {
            if (propertyId.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isIgnoredProperty(String propertyId) {
        return ignoredProperties.contains(propertyId);
    }

    @Override
    protected void handleAdditions(PropertyChangeInfo parentChange, JsonNode arrayNode) {
        // Every element of the array is treated as added: an array of size 3 yields child entries
        // "0", "1" and "2".
        for (int index = 0; index < arrayNode.size(); index++) {
            handleAddition(parentChange, index);
        }
    }

    @Override
    protected void handleRemovals(PropertyChangeInfo parentChange, JsonNode arrayNode) {
        for (int index = 0; index < arrayNode.size(); index++) {
            handleRemoval(parentChange, index);
        }
    }

    @Override
    protected void handleAddition(PropertyChangeInfo parentChange, int index) {
        // The child entry is keyed by the decimal index string and also carries the numeric index,
        // so callers can use either form.
        PropertyChangeInfo arrayIndexChange = new PropertyChangeInfo();
        arrayIndexChange.setArrayIndex(index);
        arrayIndexChange.setModification(PropertyChangeInfo.ModificationType.add);
        parentChange.addComplexPropertyChange(String.valueOf(index), arrayIndexChange);
    }

    @Override
    protected void handleRemoval(PropertyChangeInfo parentChange, int index) {
        PropertyChangeInfo arrayIndexChange = new PropertyChangeInfo();
        arrayIndexChange.setArrayIndex(index);
        arrayIndexChange.setModification(PropertyChangeInfo.ModificationType.remove);
        parentChange.addComplexPropertyChange(String.valueOf(index), arrayIndexChange);
    }

    @Override
    protected JsonNode handleNull(JsonNode node) {
        // Turns a JSON null node into Java null and passes every other node through; a Java null
        // argument is not accepted here.
        if (node.isNull()) {
            return null;
        }
        return node;
    }

    @Override
    protected JsonNode toNullNode(JsonNode propertyValue) {
        // Java null, JSON null and missing nodes all map to the one shared NullNode instance, so
        // the three absent forms look identical when compared.
        if (propertyValue == null) {
            return NullNode.getInstance();
        } else if (propertyValue.isNull() || propertyValue.isMissingNode()) {
            return NullNode.getInstance();
        } else {
            return propertyValue;
        }
    }
}
