/*
 * Holds, for one bean that expressions may reference, its name, label, the scope types that may
 * use it and the model it reads from. It is a mutable holder, and every field stays null until its
 * setter runs.
 */
package com.jalvibex.design.engine.api.expression;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;

/**
 * A bean that expressions of the given scope types may reference. The reference scope names the
 * model whose data the bean gives access to.
 */
public class BeanInfo {

    protected String name;
    protected String label;
    protected String referenceScopeKey;
    /**
     * The referenced model's type is a ModelType, while the allowed scope types are plain strings.
     */
    protected ModelType referenceScopeType;
    protected Collection<String> scopeTypes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getReferenceScopeKey() {
        return referenceScopeKey;
    }

    public void setReferenceScopeKey(String referenceScopeKey) {
        this.referenceScopeKey = referenceScopeKey;
    }

    public ModelType getReferenceScopeType() {
        return referenceScopeType;
    }

    public void setReferenceScopeType(ModelType referenceScopeType) {
        this.referenceScopeType = referenceScopeType;
    }

    public Collection<String> getScopeTypes() {
        return scopeTypes;
    }

    /**
     * Stores the caller's collection itself, so later changes to that collection show through the
     * getter.
     */
    public void setScopeTypes(Collection<String> scopeTypes) {
        this.scopeTypes = scopeTypes;
    }
}
