/*
 * Handles a container component whose current property binds it to a variable. It registers that
 * variable as written and types it from the extractor configuration. It then walks all descendant
 * shapes breadth-first and runs their property extractors against a wrapping context. The wrapper
 * sends written variables into the container variable, while reads, references and extractor
 * lookup go to the outer context. At the end, the visited shapes are removed from the outer
 * processing so they are not handled twice.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.VariableExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * A container bound to a variable ("{{order}}"): the variable is written, typed by the extractor
 * configuration, and the variables its child components write are nested in it. The children are
 * therefore extracted here and taken out of the normal processing. A container without a binding
 * leaves its children to the normal processing.
 */
public class FormContainerPaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "formContainer";
    }

    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        // getVariablePath returns null for anything but a plain binding such as "{{order}}". That
        // includes a missing or empty property and "$"-prefixed built-ins.
        String[] variablePath = FrontendExpressionPaletteVariableExtractor.getVariablePath(ExtractorUtils.getCurrentPropertyNode(context).asText(null));
        // Without a binding, nothing is registered and no children are claimed, so they stay in
        // the outer processing.
        if (variablePath == null) {
            return;
        }

        // For "{{order.address}}" this reuses an existing top-level "order" or creates one, and
        // returns a new "address" nested in it. That returned variable then collects the
        // children's variables.
        ModelVariableInfo.Variable containerVariable = ExtractorUtils.processPropertiesAndReturnLastVariable(variablePath, context);
        containerVariable.setType(context.getCurrentProperty().getVariableExtractor().getConfigurationAsString());

        // A FIFO queue gives breadth-first order: direct children first, then their descendants.
        Queue<JsonNode> shapesToProcess = new LinkedList<>();
        context.getCurrentShape().path("childShapes").forEach(shapesToProcess::add);
        List<JsonNode> processedShapes = new ArrayList<>();
        // The wrapping context shares this queue. A nested container handled inside the loop can
        // therefore remove its own descendants before they are polled here.
        ContainerContext containerContext = new ContainerContext(context, containerVariable, shapesToProcess);
        while (!shapesToProcess.isEmpty()) {
            JsonNode shape = shapesToProcess.poll();
            // The shape is recorded before extraction, so it is taken out of the outer processing
            // even when it is itself a nested container.
            processedShapes.add(shape);
            // Children are queued before the shape is extracted, so a nested container can still
            // remove them through removeShapesFromProcessing.
            shape.path("childShapes").forEach(shapesToProcess::add);
            containerContext.extractVariables(shape);
        }
        // Every visited descendant leaves the outer context's processing; otherwise their
        // variables would be extracted again at top level without the nesting.
        context.removeShapesFromProcessing(processedShapes);
    }

    /**
     * Extracts the container's descendants: written variables go into the container variable,
     * everything else to the enclosing context.
     */
    protected static class ContainerContext implements PaletteVariableExtractorContext {

        /**
         * Receives every call the container does not redirect: reads, references, extractor
         * lookup, stencil properties and the model key.
         */
        protected final PaletteVariableExtractorContext delegate;
        protected final ModelVariableInfo.Variable containerVariable;
        /**
         * This is the same queue that the outer extractVariables loop polls.
         */
        protected final Queue<JsonNode> shapesToProcess;
        /**
         * Set only while extractVariables runs for a shape; it is null otherwise, along with
         * currentProperty.
         */
        protected JsonNode currentShape;
        protected Property currentProperty;

        protected ContainerContext(PaletteVariableExtractorContext delegate, ModelVariableInfo.Variable containerVariable, Queue<JsonNode> shapesToProcess) {
            this.delegate = delegate;
            this.containerVariable = containerVariable;
            this.shapesToProcess = shapesToProcess;
        }

        protected void extractVariables(JsonNode shape) {
            currentShape = shape;
            // A property without an extractor is handled by the "readVariables" extractor. One
            // whose extractor has a null type is skipped.
            for (Property property : getShapeStencilProperties(shape).values()) {
                currentProperty = property;
                VariableExtractor variableExtractor = property.getVariableExtractor();
                if (variableExtractor == null) {
                    getVariableExtractor("readVariables").extractVariables(this);
                } else if (variableExtractor.getType() != null) {
                    getVariableExtractor(variableExtractor.getType()).extractVariables(this);
                }
            }
            // These are cleared so that calls made outside a shape's extraction see no current
            // shape or property.
            currentProperty = null;
            currentShape = null;
        }

        @Override
        public String getCurrentModelKey() {
            return delegate.getCurrentModelKey();
        }

        @Override
        public JsonNode getCurrentShape() {
            return currentShape;
        }

        @Override
        public JsonNode getCurrentProperties() {
            // Returns null between shapes, and ExtractorUtils.getPropertyNode turns that into a
            // missing node.
            return currentShape != null ? currentShape.path("properties") : null;
        }

        @Override
        public Property getCurrentProperty() {
            return currentProperty;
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
            // Name lookups see only the container's children, so a binding "{{a.b}}" inside a
            // container bound to "order" nests as order.a.b.
            return containerVariable.getVariables();
        }

        @Override
        public Collection<ModelVariableInfo.ReadVariable> getReadVariables() {
            return delegate.getReadVariables();
        }

        @Override
        public void addVariable(ModelVariableInfo.Variable variable) {
            // New top-level variables from descendants become children of the container variable
            // instead of model-level variables.
            containerVariable.addVariable(variable);
        }

        @Override
        public void addReadVariable(ModelVariableInfo.ReadVariable variable) {
            delegate.addReadVariable(variable);
        }

        @Override
        public void addReferenceVariable(ModelVariableInfo.ReferenceVariable variable) {
            delegate.addReferenceVariable(variable);
        }

        @Override
        public Collection<String> extractReadVariables(String expression) {
            return delegate.extractReadVariables(expression);
        }

        @Override
        public void removeShapesFromProcessing(Collection<JsonNode> shapes) {
            // This removes the shapes from the shared queue only; shapes that were already polled
            // are unaffected.
            shapesToProcess.removeAll(shapes);
        }
    }
}
