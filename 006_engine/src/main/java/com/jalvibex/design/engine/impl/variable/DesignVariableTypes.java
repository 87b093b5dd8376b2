/*
 * Keeps variable types in two structures, an ordered list and a map keyed by type name, which
 * addType and removeType always update together. Name lookups go through the map. findVariableType
 * walks the list, so when several types can store a value the earliest one wins, and getTypeIndex
 * reports positions in that list.
 */
package com.jalvibex.design.engine.impl.variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.variable.api.types.VariableType;
import org.flowable.variable.api.types.VariableTypes;

/**
 * The variable types known to the design engine, looked up by name or, in list order, by the
 * first type able to store a value.
 */
public class DesignVariableTypes implements VariableTypes {

    protected final List<VariableType> typesList = new ArrayList<>();
    protected final Map<String, VariableType> typesMap = new HashMap<>();

    @Override
    public VariableTypes addType(VariableType type) {
        return addType(type, typesList.size());
    }

    @Override
    public VariableTypes addType(VariableType type, int index) {
        // An index outside 0..size makes List.add throw before the map is touched. A second type
        // with the same name replaces the map entry, but both instances stay in the list.
        typesList.add(index, type);
        typesMap.put(type.getTypeName(), type);
        return this;
    }

    @Override
    public VariableType getVariableType(String typeName) {
        return typesMap.get(typeName);
    }

    @Override
    public VariableType findVariableType(Object value) {
        for (VariableType type : typesList) {
            if (type.isAbleToStore(value)) {
                return type;
            }
        }
        // If no type can store the value, this throws instead of returning null, so callers need
        // no null check.
        throw new FlowableException("couldn't find a variable type that is able to serialize " + value);
    }

    @Override
    public int getTypeIndex(VariableType type) {
        return typesList.indexOf(type);
    }

    @Override
    public int getTypeIndex(String typeName) {
        VariableType type = typesMap.get(typeName);
        // An unknown name yields -1, the same value indexOf gives for a type that is not in the
        // list.
        return type != null ? getTypeIndex(type) : -1;
    }

    @Override
    public VariableTypes removeType(VariableType type) {
        typesList.remove(type);
        typesMap.remove(type.getTypeName());
        return this;
    }
}
