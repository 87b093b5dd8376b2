/*
 * Computes a nested, per-property difference between two Jackson JSON trees and records it as
 * PropertyChangeInfo entries. calculatePropertyChanges walks the union of field names on both
 * sides, compares scalars directly and recurses into object pairs. It hands array pairs to
 * handleArray, which pairs elements that are equal and passes unmatched pairs at the same index to
 * handleChange. handleChange in turn recurses back through calculatePropertyChanges or
 * handleArray. Subclasses decide which property names are skipped through the two abstract
 * predicates, and the context travels through every level, where only its include-values flag is
 * read; no state is kept on the instance between calls.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.jalvibex.design.rest.service.api.model.compare.impl.PropertyChangeInfo.ModificationType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.flowable.common.engine.api.FlowableException;

public abstract class BaseModelDiffer {
    
    /**
     * Returns one entry per changed property, keyed by field name. Properties equal on both sides
     * are left out, and so are object and array properties whose nested comparison finds nothing,
     * so an empty map means no difference.
     */
    protected Map<String, PropertyChangeInfo> calculatePropertyChanges(JsonNode leftProperties, JsonNode rightProperties, ModelCompareContext context) {
        JsonNode leftShapeProperties = leftProperties;
        JsonNode rightShapeProperties = rightProperties;
        
        // Null arguments become NullNode so fieldNames() and path() can be called; a NullNode has
        // no field names and its path() yields a missing node, which later reads as null.
        if (leftShapeProperties == null) {
            leftShapeProperties = NullNode.getInstance();
        }
        if (rightShapeProperties == null) {
            rightShapeProperties = NullNode.getInstance();
        }
        
        // Union of the field names of both sides, so a field present on only one side is still
        // visited; because this is a HashSet, it also sets the order of the returned map rather
        // than the input field order.
        Set<String> definedProperties = new HashSet<>();
        Iterator<String> propertyIds = leftShapeProperties.fieldNames();
        while (propertyIds.hasNext()) {
            definedProperties.add(propertyIds.next());
        }
        
        Iterator<String> rightPropertyIds = rightShapeProperties.fieldNames();
        while (rightPropertyIds.hasNext()) {
            definedProperties.add(rightPropertyIds.next());
        }
        
        Map<String, PropertyChangeInfo> propertyChanges = new LinkedHashMap<>();
        for (String propertyId : definedProperties) {
            
            if (isIgnoredProperty(propertyId) || isIgnoredSuffix(propertyId)) {
                continue;
            }
            
            // Absent and explicit-null fields both become NullNode, so left {"a": null} against
            // right {} yields no change for a.
            JsonNode leftPropertyValue = toNullNode(getPropertyValue(leftShapeProperties, propertyId));
            JsonNode rightPropertyValue = toNullNode(getPropertyValue(rightShapeProperties, propertyId));
            
            // JsonNode equality is structural, so equal nested objects and arrays are skipped here
            // without any recursion.
            if (!Objects.equals(leftPropertyValue, rightPropertyValue)) {
                PropertyChangeInfo propertyChange = new PropertyChangeInfo();
                
                // NullNode counts as a value node, so this branch covers scalar against scalar and
                // scalar against null: left null with right 5 becomes add, left 5 with right null
                // becomes remove, and 4 against 5 becomes modify.
                if (leftPropertyValue.isValueNode() && rightPropertyValue.isValueNode()) {
                    
                    // JSON null is turned into Java null so the missing side leaves from or to
                    // unset and the add/remove test below can tell the cases apart.
                    JsonNode leftValue = handleNull(leftPropertyValue);
                    JsonNode rightValue = handleNull(rightPropertyValue);
                    
                    if (context.isIncludeValuesInDiff()) {
                        if (leftValue != null) {
                            propertyChange.setFrom(leftValue);
                        }
                        if (rightValue != null) {
                            propertyChange.setTo(rightValue);
                        }
                    }
                    
                    if (rightValue != null && leftValue == null) {
                        propertyChange.setModification(ModificationType.add);
                    } else if (leftValue != null && rightValue == null) {
                        propertyChange.setModification(ModificationType.remove);
                        
                    } else {
                        propertyChange.setModification(ModificationType.modify);
                    }
                    propertyChanges.put(propertyId, propertyChange);
                    
                } else if ((leftPropertyValue.isNull() || leftPropertyValue.isObject()) &&
                        (rightPropertyValue.isObject() || rightPropertyValue.isNull())) {
                    
                    // At least one side here is an object and the other is an object or null; a
                    // null side marks the whole property as added or removed, while two objects
                    // leave the modification type unset and rely on the nested entries.
                    if (leftPropertyValue.isNull() && !rightPropertyValue.isNull()) {
                        propertyChange.setModification(ModificationType.add);
                    } else if (!leftPropertyValue.isNull() && rightPropertyValue.isNull()) {
                        propertyChange.setModification(ModificationType.remove);
                        
                    }
                    // Recursing with the null side as NullNode reports every field of the other
                    // side, so an added object lists each of its fields as an add; the property is
                    // kept only when the nested map is non-empty.
                    Map<String, PropertyChangeInfo> objectPropertyChangeMap = calculatePropertyChanges(leftPropertyValue, rightPropertyValue, context);
                    if (!objectPropertyChangeMap.isEmpty()) {
                        for (Map.Entry<String, PropertyChangeInfo> objectChange : objectPropertyChangeMap.entrySet()) {
                            propertyChange.addComplexPropertyChange(objectChange.getKey(), objectChange.getValue());
                        }
                        propertyChanges.put(propertyId, propertyChange);
                    }
                    
                } else if ((leftPropertyValue.isNull() || leftPropertyValue.isArray()) &&
                        (rightPropertyValue.isArray() || rightPropertyValue.isNull())) {
                    // At least one side here is an array and the other is an array or null;
                    // changes per index are collected on this entry as complex changes, and the
                    // property is kept only if any were found.
                    propertyChange.setArrayProperty(true);
                    handleArray(propertyChange, leftPropertyValue, rightPropertyValue, context);
                    if (propertyChange.getComplexChanges() != null && !propertyChange.getComplexChanges().isEmpty()) {
                        propertyChanges.put(propertyId, propertyChange);
                    }
                    
                } else {
                    // Remaining pairs are of different kinds, such as an object against an array
                    // or a string against an object; both whole values are stored as from and to
                    // regardless of the include-values flag, and no modification type is set.
                    propertyChange.setFrom(handleNull(leftPropertyValue));
                    propertyChange.setTo(handleNull(rightPropertyValue));
                    propertyChanges.put(propertyId, propertyChange);
                }
            }
        }
        
        return propertyChanges;
    }
    
    /**
     * Subclass hook checked before any comparison; returning true skips the property at every
     * nesting level, since nested objects and array elements come back through
     * calculatePropertyChanges.
     */
    protected abstract boolean isIgnoredSuffix(String propertyId);
    
    protected abstract boolean isIgnoredProperty(String propertyId);
    
    /**
     * Records per-index adds, removes and modifications on parentChange, keyed by the index as a
     * string. A null side turns the whole other array into adds or removes by index; otherwise
     * equal elements are paired first, and the leftovers are then compared by position.
     */
    protected void handleArray(PropertyChangeInfo parentChange, JsonNode sourcePropertyValue, JsonNode targetPropertyValue, ModelCompareContext context) {
        if (sourcePropertyValue == null || sourcePropertyValue.isNull()) {
            if (targetPropertyValue != null && !targetPropertyValue.isNull()) {
                handleAdditions(parentChange, targetPropertyValue);
            }
        } else if (targetPropertyValue == null || targetPropertyValue.isNull()) {
            handleRemovals(parentChange, sourcePropertyValue);
            
        } else {
            if (sourcePropertyValue instanceof ArrayNode && targetPropertyValue instanceof ArrayNode) {
                
                // Index-to-element maps; paired source entries are removed as the passes go, so
                // indexedSourceElements always holds only the source elements not yet paired.
                Map<Integer, JsonNode> indexedSourceElements = indexArray((ArrayNode) sourcePropertyValue);
                Map<Integer, JsonNode> indexedTargetElements = indexArray((ArrayNode) targetPropertyValue);
                
                Set<Map.Entry<Integer, JsonNode>> targetElementsToProcess = new LinkedHashSet<>();
                List<JsonNode> handledItems = new ArrayList<>();
                
                // First pass: each target element is paired with the first remaining source
                // element equal to it, wherever it sits. For source [a, b, c] and target [a, x,
                // c], a and c pair up and only x at index 1 is left over.
                for (Map.Entry<Integer, JsonNode> targetElement : indexedTargetElements.entrySet()) {
                    
                    Map.Entry<Integer, JsonNode> sourceElement = indexOf(indexedSourceElements, targetElement.getValue());
                    if (sourceElement != null) {
                        if (!Objects.equals(sourceElement.getKey(), targetElement.getKey())) {
                            // TODO: array reordering
                        }
                        handledItems.add(targetElement.getValue());
                        handledItems.add(sourceElement.getValue());
                        
                        // Removing the paired source stops a duplicate target value from pairing
                        // with the same source element twice; with source [a] and target [a, a],
                        // the second a is left over and, at index 1 beyond the source length,
                        // becomes an add.
                        indexedSourceElements.remove(sourceElement.getKey());
                        
                    } else {
                        targetElementsToProcess.add(targetElement);
                    }
                }
                
                for (Map.Entry<Integer, JsonNode> targetElement : targetElementsToProcess) {
                    int currentElementIndex = targetElement.getKey();
                    
                    // Beyond the source length, or with no unmatched source left at that index, the
                    // element counts as an addition.
                    if (currentElementIndex >= sourcePropertyValue.size() || indexedSourceElements.isEmpty()
                            || !indexedSourceElements.containsKey(currentElementIndex)) {
                        //addition
                        handleAddition(parentChange, currentElementIndex);
                        handledItems.add(targetElement.getValue());
                    } else {
                        // The condition above guarantees the source element at this index is still
                        // unpaired; in the first-pass example, b and x at index 1 meet here and
                        // handleChange records a modify.
                        JsonNode sourceElementAtPosition = sourcePropertyValue.get(currentElementIndex);
                        handleChange(parentChange, sourceElementAtPosition, context, targetElement.getValue(), currentElementIndex);
                        indexedSourceElements.remove(currentElementIndex);
                        handledItems.add(sourceElementAtPosition);
                        handledItems.add(targetElement.getValue());
                    }
                }
                
                // Third pass: a source element still unpaired and equal to no target element is
                // reported as removed at its source index, provided handledItems, which grows by
                // two per pairing and one per addition, is below the combined sizes. For source
                // [a, b] and target [b], b pairs first, the count is 2 against 3, and a becomes a
                // remove at index 0. indexedTargetElements keeps every target element, so a
                // leftover duplicate such as the second a in source [a, a] against target [a] is
                // not reported.
                for (Map.Entry<Integer, JsonNode> sourceElementEntry : indexedSourceElements.entrySet()) {
                    Map.Entry<Integer, JsonNode> inTarget = indexOf(indexedTargetElements, sourceElementEntry.getValue());
                    if (inTarget == null) {
                        if (handledItems.size() < targetPropertyValue.size() + sourcePropertyValue.size()) {
                            //removal
                            handleRemoval(parentChange, sourceElementEntry.getKey());
                        }
                    }
                }
            } else {
                // Non-null inputs that are not ArrayNode instances, such as an object, stop the
                // comparison with a FlowableException.
                throw new FlowableException("Expected ArrayNodes");
            }
        }
        
        
    }
    
    /**
     * Linear scan returning the first entry, in map order, whose element is structurally equal to
     * value, or null; since it runs once per element, matching costs up to source size times
     * target size comparisons.
     */
    protected Map.Entry<Integer, JsonNode> indexOf(Map<Integer, JsonNode> indexedElements, JsonNode value) {
        for (Map.Entry<Integer, JsonNode> element : indexedElements.entrySet()) {
            if (element.getValue().equals(value)) {
                return element;
            }
        }
        return null;
    }
    
    /**
     * Compares two elements that share an index and adds an entry under that index on parentChange
     * only when they differ, in each branch marked modify.
     */
    protected void handleChange(PropertyChangeInfo parentChange, JsonNode leftElement, ModelCompareContext context,
            JsonNode rightElement, int currentElementIndex) {
        
        if (leftElement == null) {
            leftElement = NullNode.getInstance();
        }
        
        if (rightElement == null) {
            rightElement = NullNode.getInstance();
        }
        
        // Null elements became NullNode, which is a value node, so null against a scalar is a
        // plain modify with from and to set, regardless of the include-values flag.
        if (leftElement.isValueNode() && rightElement.isValueNode()) {
            if (!leftElement.equals(rightElement)) {
                PropertyChangeInfo arrayIndexChange = new PropertyChangeInfo();
                arrayIndexChange.setModification(ModificationType.modify);
                
                arrayIndexChange.setFrom(leftElement);
                arrayIndexChange.setTo(rightElement);
                
                arrayIndexChange.setArrayIndex(currentElementIndex);
                parentChange.addComplexPropertyChange(String.valueOf(currentElementIndex), arrayIndexChange);
            }
            
        } else if (leftElement.isArray() && rightElement.isArray()) {
            // Nested arrays get their own entry so their per-index changes nest under this index
            // rather than mixing with the parent's.
            PropertyChangeInfo arrayIndexChange = new PropertyChangeInfo();
            arrayIndexChange.setArrayProperty(true);
            handleArray(arrayIndexChange, leftElement, rightElement, context);
            if (arrayIndexChange.getComplexChanges() != null && !arrayIndexChange.getComplexChanges().isEmpty()) {
                arrayIndexChange.setArrayIndex(currentElementIndex);
                arrayIndexChange.setModification(ModificationType.modify);
                parentChange.addComplexPropertyChange(String.valueOf(currentElementIndex), arrayIndexChange);
            }
            
        } else {
            
            // Arrays have no field names, so nested array pairs are handled above.
            Map<String, PropertyChangeInfo> changes = calculatePropertyChanges(leftElement, rightElement, context);
            // Objects and mixed pairs, such as an object against null, are diffed field by field;
            // a side without fields reads as missing everywhere, so the object's fields show up as
            // adds or removes.
            if (!changes.isEmpty()) {
                PropertyChangeInfo arrayIndexChange = new PropertyChangeInfo();
                for (Map.Entry<String, PropertyChangeInfo> arrayChange : changes.entrySet()) {
                    arrayIndexChange.addComplexPropertyChange(arrayChange.getKey(), arrayChange.getValue());
                    arrayIndexChange.setArrayIndex(currentElementIndex);
                    arrayIndexChange.setModification(ModificationType.modify);
                }
                parentChange.addComplexPropertyChange(String.valueOf(currentElementIndex), arrayIndexChange);
            }
            
        }
    }
    
    /**
     * Maps each position to its element in ascending index order; the LinkedHashMap keeps that
     * order for the matching passes.
     */
    protected Map<Integer, JsonNode> indexArray(ArrayNode arrayNode) {
        
        Map<Integer, JsonNode> indexed = new LinkedHashMap<>(arrayNode.size());
        for (int i = 0; i < arrayNode.size(); i++) {
            indexed.put(i, arrayNode.get(i));
        }
        
        return indexed;
    }
    
    /**
     * Marks every index of an array that appeared from null as added, without recording element
     * values.
     */
    protected void handleAdditions(PropertyChangeInfo parentChange, JsonNode arrayNode) {
        for (int index = 0; index < arrayNode.size(); index++) {
            handleAddition(parentChange, index);
        }
    }
    
    /**
     * Marks every index of an array that became null as removed.
     */
    protected void handleRemovals(PropertyChangeInfo parentChange, JsonNode arrayNode) {
        for (int index = 0; index < arrayNode.size(); index++) {
            handleRemoval(parentChange, index);
        }
    }
    
    /**
     * Entries carry only the index and the modification type; the element value itself is not
     * stored.
     */
    protected void handleAddition(PropertyChangeInfo parentChange, int index) {
        PropertyChangeInfo arrayIndexChange = new PropertyChangeInfo();
        arrayIndexChange.setArrayIndex(index);
        arrayIndexChange.setModification(ModificationType.add);
        parentChange.addComplexPropertyChange(String.valueOf(index), arrayIndexChange);
    }
    
    protected void handleRemoval(PropertyChangeInfo parentChange, int index) {
        PropertyChangeInfo arrayIndexChange = new PropertyChangeInfo();
        arrayIndexChange.setArrayIndex(index);
        arrayIndexChange.setModification(ModificationType.remove);
        parentChange.addComplexPropertyChange(String.valueOf(index), arrayIndexChange);
    }
    
    /**
     * Looks the name up as given and, only if that is absent, under its lower-case form with
     * Locale.ROOT, so propertyId Name finds a field stored as name. Returns a missing node, never
     * Java null, when neither exists.
     */
    public static JsonNode getPropertyValue(JsonNode properties, String propertyId) {
        JsonNode propertyValue = properties.path(propertyId);
        if (propertyValue.isMissingNode()) {
            propertyValue = properties.path(propertyId.toLowerCase(Locale.ROOT));
        }
        return propertyValue;
    }
    
    /**
     * Maps JSON null to Java null so callers can test presence with == null; other nodes pass
     * through unchanged.
     */
    protected JsonNode handleNull(JsonNode node) {
        if (node.isNull()) {
            return null;
        }
        return node;
    }
    
    /**
     * Normalises Java null, missing nodes and JSON null to the shared NullNode so all three
     * compare equal.
     */
    protected JsonNode toNullNode(JsonNode propertyValue) {
        if (propertyValue == null) {
            return NullNode.getInstance();
        }
        
        if (propertyValue.isNull() || propertyValue.isMissingNode()) {
            return NullNode.getInstance();
        } else {
            return propertyValue;
        }
    }
}
