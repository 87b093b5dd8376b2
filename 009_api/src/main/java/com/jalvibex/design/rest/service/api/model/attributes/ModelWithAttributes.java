/*
 * Export-ready view of one model: its key, type and name, and the elements found in it. Each
 * element is an id, a type and a list of attributes, each attribute pairing a key with a JSON
 * value. Identity fields are final, while the element and attribute lists are set afterwards.
 * Every class uses NON_NULL inclusion, so unset lists and ids drop out of the JSON.
 */
package com.jalvibex.design.rest.service.api.model.attributes;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;

import java.util.ArrayList;
import java.util.Collection;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelWithAttributes {

    protected final String modelKey;
    protected final ModelType modelType;
    protected final String modelName;

    /**
     * Stays null until set. A null or empty value makes the export writer produce no rows for the
     * model.
     */
    protected Collection<Element> elements;

    public ModelWithAttributes(String modelKey, ModelType modelType, String modelName) {
        this.modelKey = modelKey;
        this.modelType = modelType;
        this.modelName = modelName;
    }

    public String getModelKey() {
        return modelKey;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public String getModelName() {
        return modelName;
    }

    public Collection<Element> getElements() {
        return elements;
    }

    public void setElements(Collection<Element> elements) {
        this.elements = elements;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Element {
        protected final String elementId;
        protected final String elementType;
        protected Collection<Attribute> attributes;

        /**
         * Used for the single key-and-name element of non-palette models. Its id and type stay
         * null and are omitted from the JSON.
         */
        public Element() {
            this(null, null);
        }

        public Element(String elementId, String elementType) {
            this.elementId = elementId;
            this.elementType = elementType;
        }

        public String getElementId() {
            return elementId;
        }

        public String getElementType() {
            return elementType;
        }

        public Collection<Attribute> getAttributes() {
            return attributes;
        }

        /**
         * Creates the list on first use, so an element with no attributes keeps null instead of an
         * empty list. Insertion order is kept.
         */
        public void addAttribute(String key, JsonNode value) {
            if (attributes == null) {
                attributes = new ArrayList<>();
            }

            attributes.add(new Attribute(key, value));
        }

        public void setAttributes(Collection<Attribute> attributes) {
            this.attributes = attributes;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Attribute {
        protected final String key;
        protected final JsonNode value;

        public Attribute(String key, JsonNode value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public JsonNode getValue() {
            return value;
        }
    }
}
