/*
 * Collects, for one model, four ordered lists: variables it writes, variables it reads, references
 * to other models and the types it defines. Entries are added through the add methods; the getters
 * return the live lists, so anything added through them also shows up. Written and read variables
 * nest through their own variables lists, forming trees. The model's scope is fixed when the
 * object is built, while a written variable's scope can be set later.
 */
package com.jalvibex.design.engine.api.data;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.expression.TypeInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The variables one model (the scope) writes, reads and references in other models, and the types it defines.
 * Collections keep the order in which the entries were added.
 */
public class ModelVariableInfo {

    /**
     * The key, type and name identifying the model these lists describe; none are checked for
     * null.
     */
    protected final String scopeKey;
    protected final ModelType scopeType;
    protected final String scopeName;
    /**
     * Holds top-level variables only; nested ones live inside their parent Variable.
     */
    protected final Collection<Variable> variables = new ArrayList<>();
    protected final Collection<ReadVariable> readVariables = new ArrayList<>();
    protected final Collection<ReferenceVariable> referenceVariables = new ArrayList<>();
    /**
     * Types that this model itself defines.
     */
    protected final Collection<TypeInfo> types = new ArrayList<>();

    public ModelVariableInfo(String scopeKey, ModelType scopeType, String scopeName) {
        this.scopeKey = scopeKey;
        this.scopeType = scopeType;
        this.scopeName = scopeName;
    }

    public String getScopeKey() {
        return scopeKey;
    }

    public ModelType getScopeType() {
        return scopeType;
    }

    public String getScopeName() {
        return scopeName;
    }

    /**
     * Returns the live list, not a copy.
     */
    public Collection<Variable> getVariables() {
        return variables;
    }

    /**
     * No check for duplicates: adding a name twice keeps both entries, in order.
     */
    public void addVariable(Variable variable) {
        variables.add(variable);
    }

    public Collection<ReadVariable> getReadVariables() {
        return readVariables;
    }

    public void addReadVariable(ReadVariable readVariable) {
        readVariables.add(readVariable);
    }

    public Collection<ReferenceVariable> getReferenceVariables() {
        return referenceVariables;
    }

    public void addReferenceVariable(ReferenceVariable referenceVariable) {
        referenceVariables.add(referenceVariable);
    }

    public Collection<TypeInfo> getTypes() {
        return types;
    }

    public void addType(TypeInfo type) {
        types.add(type);
    }

    /**
     * A variable written by the element of the model, with its nested variables (e.g. "b" of "a.b").
     * The scope key and type name the model defining the variable's structure, if any.
     */
    public static class Variable {

        protected final String name;
        /**
         * The scope type is a plain string here, unlike the ModelType used by the outer class and
         * by ReferenceVariable.
         */
        protected String scopeKey;
        protected String scopeType;
        protected String type;
        protected String label;
        protected String description;
        /**
         * Stays null when the one-argument constructor is used and setElement is never called.
         */
        protected Element element;
        /**
         * Allowed value and label pairs, kept in the order added.
         */
        protected final Collection<AllowedValue> allowedValues = new ArrayList<>();
        protected final Collection<Variable> variables = new ArrayList<>();

        /**
         * Scope, type and element stay null until set.
         */
        public Variable(String name) {
            this.name = name;
        }

        public Variable(String name, Element element) {
            this.name = name;
            this.element = element;
        }

        public Variable(String name, String scopeKey, String scopeType, Element element) {
            this.name = name;
            this.scopeKey = scopeKey;
            this.scopeType = scopeType;
            this.element = element;
        }

        public String getName() {
            return name;
        }

        public String getScopeKey() {
            return scopeKey;
        }

        public void setScopeKey(String scopeKey) {
            this.scopeKey = scopeKey;
        }

        public String getScopeType() {
            return scopeType;
        }

        public void setScopeType(String scopeType) {
            this.scopeType = scopeType;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Element getElement() {
            return element;
        }

        public void setElement(Element element) {
            this.element = element;
        }

        public Collection<AllowedValue> getAllowedValues() {
            return allowedValues;
        }

        public void addAllowedValue(AllowedValue allowedValue) {
            allowedValues.add(allowedValue);
        }

        public Collection<Variable> getVariables() {
            return variables;
        }

        public void addVariable(Variable variable) {
            variables.add(variable);
        }
    }

    /**
     * A variable read by the model, with the elements reading it and its nested read variables.
     */
    public static class ReadVariable {

        protected final String name;
        /**
         * One entry per reading element; the same element added twice appears twice.
         */
        protected final Collection<Element> elements = new ArrayList<>();
        protected final Collection<ReadVariable> variables = new ArrayList<>();

        public ReadVariable(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Collection<Element> getElements() {
            return elements;
        }

        public void addElement(Element element) {
            elements.add(element);
        }

        public Collection<ReadVariable> getVariables() {
            return variables;
        }

        public void addVariable(ReadVariable variable) {
            variables.add(variable);
        }
    }

    /**
     * A reference to another model (scope key and type), optionally to one of its types, with the
     * variables the referencing model gets from it.
     */
    public static class ReferenceVariable {

        /**
         * The referenced model's key and type; typeName is null when the reference is to the whole
         * model.
         */
        protected final String scopeKey;
        protected final ModelType scopeType;
        protected final String typeName;
        protected final Collection<Variable> variables = new ArrayList<>();

        /**
         * Delegates with a null type name.
         */
        public ReferenceVariable(String scopeKey, ModelType scopeType) {
            this(scopeKey, scopeType, null);
        }

        public ReferenceVariable(String scopeKey, ModelType scopeType, String typeName) {
            this.scopeKey = scopeKey;
            this.scopeType = scopeType;
            this.typeName = typeName;
        }

        public String getScopeKey() {
            return scopeKey;
        }

        public ModelType getScopeType() {
            return scopeType;
        }

        public String getTypeName() {
            return typeName;
        }

        public Collection<Variable> getVariables() {
            return variables;
        }

        public void addVariable(Variable variable) {
            variables.add(variable);
        }
    }

    /**
     * The model element (e.g. a shape or a table column) that writes or reads a variable.
     */
    public static class Element {

        /**
         * All three values are final and set once, so an Element does not change after
         * construction.
         */
        protected final String id;
        protected final String name;
        protected final String type;

        public Element(String id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * One permitted value of a variable, with its display label; both are final.
     */
    public static class AllowedValue {

        protected final String value;
        protected final String label;

        public AllowedValue(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }
}
