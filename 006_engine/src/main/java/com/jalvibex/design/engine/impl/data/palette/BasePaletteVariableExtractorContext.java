/*
 * Shared context for palette variable extraction; it writes every variable into one
 * ModelVariableInfo and finds extractors by type in the configuration. The current shape, its
 * properties node and the current property are mutable cursor fields. extractVariables(shape) sets
 * them, dispatches each stencil property to its extractor, and clears them afterwards, so
 * extractors only see valid state during that call. extractReadVariables parses expression text
 * into an EL tree and walks it breadth-first to collect variable names, including dotted paths.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.VariableExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.impl.de.odysseus.el.tree.ExpressionNode;
import org.flowable.common.engine.impl.de.odysseus.el.tree.Node;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstBinary;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstBracket;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstChoice;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstComposite;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstDot;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstEval;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstFunction;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstIdentifier;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstLiteral;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstMethod;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstNested;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstNode;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstParameters;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.ast.AstUnary;

public abstract class BasePaletteVariableExtractorContext implements PaletteVariableExtractorContext {

    protected final Model model;
    protected final ModelVariableInfo variableInfo;
    protected final PaletteModel paletteModel;
    protected final DesignEngineConfiguration configuration;
    protected final PaletteBasedModelVariableExtractor.DesignExpressionFactory expressionFactory;

    /**
     * Cursor state; currentProperties is always derived from currentShape through setCurrentShape.
     */
    protected JsonNode currentShape;
    protected JsonNode currentProperties;
    protected Property currentProperty;

    public BasePaletteVariableExtractorContext(Model model, ModelVariableInfo variableInfo,
            PaletteModel paletteModel, DesignEngineConfiguration configuration,
            PaletteBasedModelVariableExtractor.DesignExpressionFactory expressionFactory) {

        this.model = model;
        this.variableInfo = variableInfo;
        this.paletteModel = paletteModel;
        this.configuration = configuration;
        this.expressionFactory = expressionFactory;
    }

    @Override
    public String getCurrentModelKey() {
        return model.getKey();
    }

    @Override
    public JsonNode getCurrentShape() {
        return currentShape;
    }

    public void setCurrentShape(JsonNode currentShape) {
        this.currentShape = currentShape;
        // A shape without a "properties" field gives a missing node rather than null. The
        // properties are null only when the shape is cleared.
        this.currentProperties = currentShape != null ? currentShape.path("properties") : null;
    }

    @Override
    public JsonNode getCurrentProperties() {
        return currentProperties;
    }

    @Override
    public Property getCurrentProperty() {
        return currentProperty;
    }

    public void setCurrentProperty(Property currentProperty) {
        this.currentProperty = currentProperty;
    }

    @Override
    public PaletteVariableExtractor getVariableExtractor(String type) {
        // An unregistered type throws instead of returning null, so every extractor type a palette
        // names must be registered in the configuration.
        PaletteVariableExtractor paletteVariableExtractor = configuration.getPaletteVariableExtractors().get(type);
        if (paletteVariableExtractor != null) {
            return paletteVariableExtractor;

        } else {
            throw new FlowableIllegalStateException("There is no palette variable extractor registered for " + type);
        }
    }

    @Override
    public Collection<ModelVariableInfo.Variable> getVariables() {
        return variableInfo.getVariables();
    }

    @Override
    public Collection<ModelVariableInfo.ReadVariable> getReadVariables() {
        return variableInfo.getReadVariables();
    }

    @Override
    public void addVariable(ModelVariableInfo.Variable variable) {
        variableInfo.addVariable(variable);
    }

    @Override
    public void addReadVariable(ModelVariableInfo.ReadVariable variable) {
        variableInfo.addReadVariable(variable);
    }

    @Override
    public void addReferenceVariable(ModelVariableInfo.ReferenceVariable referenceVariable) {
        variableInfo.addReferenceVariable(referenceVariable);
    }


    public void extractVariables(JsonNode currentShape) {
        setCurrentShape(currentShape);

        // An empty map skips the loop, and the shape is still cleared afterwards.
        Map<String, Property> stencilProperties = getShapeStencilProperties(currentShape);
        if (!stencilProperties.isEmpty()) {
            for (Property property : stencilProperties.values()) {

                setCurrentProperty(property);

                // Properties without a declared extractor fall back to the "readVariables"
                // extractor. A declared extractor whose type is null does nothing, and it gets no
                // fallback.
                if (property.getVariableExtractor() != null) {
                    extractVariables(this);
                } else {
                    getVariableExtractor("readVariables").extractVariables(this);
                }

                // The property and the shape are reset so that state from one property or shape
                // does not leak into the next dispatch.
                setCurrentProperty(null);
            }
        }

        setCurrentShape(null);
    }

    protected void extractVariables(PaletteVariableExtractorContext context) {
        Property property = context.getCurrentProperty();
        VariableExtractor variableExtractor = property.getVariableExtractor();
        String type = variableExtractor.getType();
        if (type != null) {
            context.getVariableExtractor(type)
                    .extractVariables(context);
        }
    }

    @Override
    public Collection<String> extractReadVariables(String expressionText) {
        // Turns template braces into EL syntax before parsing, for example "{{order.total}}"
        // becomes "${order.total}".
        String expression = expressionText.replace("{{", "${");
        expression = expression.replace("}}", "}");

        try {
            // Any parse or traversal failure returns an empty list, so a malformed expression
            // contributes no read variables.
            ExpressionNode tree = expressionFactory.createTree(expression);

            Queue<Node> nodes = new LinkedList<>();
            nodes.add(tree);

            // Names are kept in visit order and duplicates are not removed; for example "${a + a}"
            // yields "a" twice through the AstBinary branch.
            Collection<String> variables = new ArrayList<>();
            while (!nodes.isEmpty()) {
                Node node = nodes.poll();

                extractVariables(node, nodes, variables);
            }

            return variables;

        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Handles one node: it queues the children worth visiting or records a variable name. Node
     * types not listed here are ignored.
     */
    protected void extractVariables(Node node, Queue<Node> nodes, Collection<String> variables) {

        if (node instanceof AstEval) {
            nodes.add(((AstEval) node).getChild(0));

        } else if (node instanceof AstMethod) {
            // Only child 1, the parameter list, is queued. The expression the method is called on
            // is not scanned, so only the arguments contribute names.
            nodes.add(((AstMethod) node).getChild(1));

        } else if (node instanceof AstParameters) {
            AstParameters parameters = (AstParameters) node;
            for (int i = 0; i < parameters.getCardinality(); i++) {
                nodes.add(parameters.getChild(i));
            }

        } else if (node instanceof AstDot) {
            // Builds a dotted path from the innermost dot outward. Each step drops the node text's
            // two leading characters to keep the property name. For "${a.b.c}" the parts are c, b,
            // then identifier a, and after reversing the recorded name is "a.b.c".
            List<String> propertyParts = new ArrayList<>();
            AstDot dot = (AstDot) node;
            propertyParts.add(dot.toString().substring(2));

            AstNode prefix = dot.getChild(0);
            while (prefix instanceof AstDot) {
                propertyParts.add(prefix.toString().substring(2));
                prefix = ((AstDot) prefix).getChild(0);
            }
            // If the chain does not end in an identifier (for example a bracket or call result),
            // nothing is recorded and that prefix is not queued, so names inside it are not
            // collected.
            if (prefix instanceof AstIdentifier) {
                propertyParts.add(((AstIdentifier) prefix).getName());
                Collections.reverse(propertyParts);
                variables.add(String.join(".", propertyParts));
            }

        } else if (node instanceof AstIdentifier) {
            variables.add(((AstIdentifier) node).getName());

        } else if (node instanceof AstBinary) {
            AstBinary binary = (AstBinary) node;
            nodes.add(binary.getChild(0));
            nodes.add(binary.getChild(1));

        } else if (node instanceof AstChoice) {
            AstChoice choice = (AstChoice) node;
            nodes.add(choice.getChild(0));
            nodes.add(choice.getChild(1));
            // The condition and both branches of a ternary are scanned.
            nodes.add(choice.getChild(2));

        } else if (node instanceof AstFunction) {
            AstFunction function = (AstFunction) node;
            // Only child 0 is queued; no further children of the function node are visited.
            nodes.add(function.getChild(0));

        } else if (node instanceof AstLiteral) {
            // Nothing to do for literals

        } else if (node instanceof AstUnary) {
            AstUnary unary = (AstUnary) node;
            nodes.add(unary.getChild(0));

        } else if (node instanceof AstComposite) {
            // Composite nodes hold mixed text and expression parts; each part is queued.
            AstComposite composite = (AstComposite) node;
            for (int i = 0; i < composite.getCardinality(); i++) {
                nodes.add(composite.getChild(i));
            }

        } else if (node instanceof AstBracket) {
            // Both the indexed base (child 0) and the index (child 1) are queued.
            nodes.add(node.getChild(0));
            nodes.add(node.getChild(1));

        } else if (node instanceof AstNested) {
            // Parentheses are unwrapped by queueing the inner expression.
            nodes.add(node.getChild(0));
        }
    }
}
