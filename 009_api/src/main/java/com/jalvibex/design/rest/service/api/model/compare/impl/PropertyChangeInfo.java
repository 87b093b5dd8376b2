/*
 * Describes one property change: the old and new JSON values, the kind of change, an optional
 * array position, and nested changes for complex properties keyed by sub-property id. With
 * NON_NULL inclusion only fields that were set appear in serialized JSON; the nested map is
 * created on first add and keeps insertion order.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PropertyChangeInfo {

    protected JsonNode from;
    protected JsonNode to;
    protected Map<String, PropertyChangeInfo> complexChanges;
    protected ModificationType modification;
    /**
     * Boxed so an unset value stays null and is left out of the JSON instead of appearing as 0 or
     * false.
     */
    protected Integer arrayIndex;
    protected Boolean arrayProperty;

    public Object getFrom() {
        return from;
    }

    public void setFrom(JsonNode from) {
        this.from = from;
    }

    public JsonNode getTo() {
        return to;
    }

    public void setTo(JsonNode to) {
        this.to = to;
    }

    public Map<String, PropertyChangeInfo> getComplexChanges() {
        return complexChanges;
    }

    /**
     * Adding a nested change under a propertyId that already exists overwrites the earlier one.
     */
    public void addComplexPropertyChange(String propertyId, PropertyChangeInfo change) {
        if (complexChanges == null) {
            complexChanges = new LinkedHashMap<>();
        }
        complexChanges.put(propertyId, change);
    }

    public ModificationType getModification() {
        return modification;
    }

    public void setModification(ModificationType modification) {
        this.modification = modification;
    }

    public Boolean getArrayProperty() {
        return arrayProperty;
    }

    public void setArrayProperty(Boolean arrayProperty) {
        this.arrayProperty = arrayProperty;
    }

    public Integer getArrayIndex() {
        return arrayIndex;
    }

    public void setArrayIndex(Integer arrayIndex) {
        this.arrayIndex = arrayIndex;
    }

    /**
     * Lower-case constants, so Jackson writes them as add, remove and modify by default.
     */
    public enum ModificationType
    {
        add,
        remove,
        modify;
    }
}
