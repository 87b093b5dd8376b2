/*
 * Extracts variables from "complexItems" properties, whose value holds an "items" array and whose
 * palette definition lists sub-properties. Each sub-property with an extractor type is run once
 * per item through a local context. In that context getCurrentProperties returns the item and
 * getCurrentProperty returns the sub-property. Every other call goes to the outer context, so
 * variables land in the same result and element info comes from the outer shape. Sub-properties
 * form the outer loop and items the inner one.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.VariableExtractor;

import java.util.Collection;
import java.util.Map;

public class ComplexItemsPaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "complexItems";
    }

    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        // A missing "items" field gives a missing node, which iterates as empty, so no nested
        // extraction runs.
        JsonNode items = ExtractorUtils.getCurrentPropertyNode(context).path("items");

        // One local context is reused for all sub-properties and items; its cursor fields are
        // reset after each use.
        ComplexItemsPaletteVariableExtractorContext localContext = new ComplexItemsPaletteVariableExtractorContext(context);
        for (Property complexProperty : context.getCurrentProperty().getComplexItems()) {
            VariableExtractor variableExtractor = complexProperty.getVariableExtractor();
            // Sub-properties without an extractor type are skipped; unlike the base context, there
            // is no "readVariables" fallback here.
            if (variableExtractor != null && variableExtractor.getType() != null) {

                // The lookup happens once per sub-property, before the items loop. With the base
                // context an unregistered type throws even when items is empty.
                PaletteVariableExtractor paletteVariableExtractor = context.getVariableExtractor(variableExtractor.getType());

                localContext.setCurrentProperty(complexProperty);
                for (JsonNode item : items) {
                    localContext.setCurrentProperties(item);
                    paletteVariableExtractor.extractVariables(localContext);
                    localContext.setCurrentProperties(null);
                }
                localContext.setCurrentProperty(null);

            }
        }
    }

    /**
     * Inner context that replaces only the property cursor and keeps everything else on the
     * wrapped context.
     */
    public class ComplexItemsPaletteVariableExtractorContext implements PaletteVariableExtractorContext {

        protected final PaletteVariableExtractorContext delegate;
        protected JsonNode currentProperties;
        protected Property currentProperty;

        public ComplexItemsPaletteVariableExtractorContext(PaletteVariableExtractorContext delegate) {
            this.delegate = delegate;
        }

        @Override
        public String getCurrentModelKey() {
            return delegate.getCurrentModelKey();
        }

        @Override
        public JsonNode getCurrentShape() {
            return delegate.getCurrentShape();
        }

        @Override
        public JsonNode getCurrentProperties() {
            // Returns the current item instead of the shape's properties, so nested extractors
            // read the item's fields.
            return currentProperties;
        }

        public void setCurrentProperties(JsonNode currentProperties) {
            this.currentProperties = currentProperties;
        }

        @Override
        public Property getCurrentProperty() {
            return currentProperty;
        }

        public void setCurrentProperty(Property currentProperty) {
            this.currentProperty = currentProperty;
        }

        @Override
        public Map<String, Property> getShapeStencilProperties(JsonNode shape) {
            return delegate.getShapeStencilProperties(shape);
        }

        @Override
        public PaletteVariableExtractor getVariableExtractor(String type) {
            return delegate.getVariableExtractor(type);
        }

        @Override
        public Collection<ModelVariableInfo.Variable> getVariables() {
            return delegate.getVariables();
        }

        @Override
        public Collection<ModelVariableInfo.ReadVariable> getReadVariables() {
            return delegate.getReadVariables();
        }

        @Override
        public void addVariable(ModelVariableInfo.Variable variable) {
            delegate.addVariable(variable);
        }

        @Override
        public void addReadVariable(ModelVariableInfo.ReadVariable variable) {
            delegate.addReadVariable(variable);
        }

        @Override
        public void addReferenceVariable(ModelVariableInfo.ReferenceVariable referenceVariable) {
            delegate.addReferenceVariable(referenceVariable);
        }

        @Override
        public Collection<String> extractReadVariables(String expressionText) {
            return delegate.extractReadVariables(expressionText);
        }

        @Override
        public void removeShapesFromProcessing(Collection<JsonNode> shapes) {
            delegate.removeShapesFromProcessing(shapes);
        }
    }
}
