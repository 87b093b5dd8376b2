/*
 * Collects the outcome of a model comparison: ids of added elements, ids of removed elements, and
 * property changes keyed first by element id and then by property id. Each collection is created
 * on first add and stays null until then; with NON_EMPTY inclusion, null or empty collections are
 * left out of the serialized JSON.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ModelCompareResult {

    /**
     * Backed by a HashSet, so additions come back in no fixed order, while removals and changes
     * keep insertion order.
     */
    protected Set<String> additions;
    protected Set<String> removals;
    protected Map<String, Map<String, PropertyChangeInfo>> changes;

    public void addAddition(String id) {
        if (additions == null) {
            additions = new HashSet<>();
        }
        additions.add(id);
    }

    public void addRemoval(String id) {
        if (removals == null) {
            removals = new LinkedHashSet<>();
        }
        removals.add(id);
    }

    public void addPropertyChange(String id, String propertyId, PropertyChangeInfo propertyChange) {
        if (changes == null) {
            changes = new LinkedHashMap<>();
        }
        // A second change for the same element and property replaces the first; adding name twice
        // for id t1 leaves one entry holding the later change.
        changes.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(propertyId, propertyChange);
    }

    /**
     * Getters return the live collections, or null when nothing was added.
     */
    public Collection<String> getAdditions() {
        return additions;
    }

    public Collection<String> getRemovals() {
        return removals;
    }

    public Map<String, Map<String, PropertyChangeInfo>> getChanges() {
        return changes;
    }

}
