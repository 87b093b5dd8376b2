package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.expression.ExpressionUtil;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the palette variable extractors: property lookup in the shape JSON, expression
 * checks, and registration of dotted variable paths as nested variables ("a.b" gives "b" nested in
 * "a").
 */
public class ExtractorUtils {

    /**
     * A backend expression that is nothing but a property path, e.g. "${order.customer}".
     */
    protected static final Pattern BACKEND_PROPERTY_PATH = Pattern.compile("^[$#]\\{\\s*([\\w$]+(?:\\.[\\w$]+)*)\\s*}$");

    public static ModelVariableInfo.Element asElementInfo(JsonNode shape) {
        return asElementInfo(shape, CommonJsonUtil.determineStencilId(shape));
    }

    public static ModelVariableInfo.Element asElementInfo(JsonNode shape, String type) {
        return new ModelVariableInfo.Element(CommonJsonUtil.getElementId(shape), CommonJsonUtil.getPropertyValueAsString("name", shape), type);
    }

    /**
     * The property value by id, falling back to the lower-case id; a missing node when absent.
     */
    public static JsonNode getPropertyNode(String id, JsonNode properties) {
        if (properties == null) {
            return MissingNode.getInstance();
        }
        JsonNode propertyNode = properties.path(id);
        return propertyNode.isMissingNode() ? properties.path(id.toLowerCase(Locale.ROOT)) : propertyNode;
    }

    public static JsonNode getCurrentPropertyNode(PaletteVariableExtractorContext context) {
        return getPropertyNode(context.getCurrentProperty().getId(), context.getCurrentProperties());
    }

    /**
     * The runtime value ("-run" suffix) of the current property when set, else its value.
     */
    public static JsonNode getCurrentRuntimeOrDefaultPropertyNode(PaletteVariableExtractorContext context) {
        JsonNode runtimeNode = getPropertyNode(context.getCurrentProperty().getId() + "-run", context.getCurrentProperties());
        return CommonJsonUtil.isNotEmpty(runtimeNode) ? runtimeNode : getCurrentPropertyNode(context);
    }

    /**
     * True for backend expressions ("${...}", "#{...}") and frontend expressions ("{{...}}").
     */
    public static boolean isExpression(String value) {
        return ExpressionUtil.isBackendExpressionValue(value) || value != null && value.contains("{{") && value.contains("}}");
    }

    /**
     * The property path of a backend expression that is only a path, e.g. ["order", "customer"]
     * for "${order.customer}"; null for anything else.
     */
    public static String[] extractPropertiesFromBackendExpression(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = BACKEND_PROPERTY_PATH.matcher(value.trim());
        return matcher.matches() ? matcher.group(1).split("\\.") : null;
    }

    /**
     * Registers the path as written variables, reusing the enclosing variables already known by name,
     * and returns the new innermost variable, which gets the current shape as element.
     */
    public static ModelVariableInfo.Variable processPropertiesAndReturnLastVariable(String[] properties, PaletteVariableExtractorContext context) {
        ModelVariableInfo.Variable parent = null;
        for (int i = 0; i < properties.length - 1; i++) {
            Collection<ModelVariableInfo.Variable> siblings = parent == null ? context.getVariables() : parent.getVariables();
            ModelVariableInfo.Variable variable = findByName(siblings, properties[i]);
            if (variable == null) {
                variable = new ModelVariableInfo.Variable(properties[i]);
                addVariable(variable, parent, context);
            }
            parent = variable;
        }

        ModelVariableInfo.Variable variable = new ModelVariableInfo.Variable(properties[properties.length - 1], asElementInfo(context.getCurrentShape()));
        addVariable(variable, parent, context);
        return variable;
    }

    /**
     * Registers the path as read variables, reusing those already known by name, and adds the
     * element to the innermost one. New outermost variables go to the consumer.
     */
    public static void processPropertiesAsReadVariable(String[] properties, Collection<ModelVariableInfo.ReadVariable> readVariables,
            ModelVariableInfo.Element element, Consumer<ModelVariableInfo.ReadVariable> readVariableConsumer) {
        ModelVariableInfo.ReadVariable parent = null;
        for (String property : properties) {
            Collection<ModelVariableInfo.ReadVariable> siblings = parent == null ? readVariables : parent.getVariables();
            ModelVariableInfo.ReadVariable readVariable = siblings.stream().filter(v -> property.equals(v.getName())).findFirst().orElse(null);
            if (readVariable == null) {
                readVariable = new ModelVariableInfo.ReadVariable(property);
                if (parent == null) {
                    readVariableConsumer.accept(readVariable);
                } else {
                    parent.addVariable(readVariable);
                }
            }
            parent = readVariable;
        }
        parent.addElement(element);
    }

    /**
     * Records each (possibly dotted) variable name as read by the current shape.
     */
    public static void processReadVariables(Collection<String> variableNames, PaletteVariableExtractorContext context) {
        for (String variableName : variableNames) {
            if (StringUtils.isNotEmpty(variableName)) {
                processPropertiesAsReadVariable(variableName.split("\\."), context.getReadVariables(), asElementInfo(context.getCurrentShape()),
                        context::addReadVariable);
            }
        }
    }

    public static void processReadVariablesFromExpression(String expression, PaletteVariableExtractorContext context) {
        processReadVariables(context.extractReadVariables(expression), context);
    }

    /**
     * Walks a condition builder object: nested groups ("children"), plain expressions
     * ("expression", or its "staticValue") and compared variables ("sourceValue"/"targetValue"
     * with a name and an optional scope).
     */
    public static void processReadVariablesFromConditionBuilder(JsonNode condition, PaletteVariableExtractorContext context) {
        JsonNode expression = condition.path("expression");
        String expressionText = expression.isTextual() ? expression.asText() : expression.path("staticValue").asText(null);
        if (StringUtils.isNotEmpty(expressionText)) {
            processReadVariablesFromExpression(isExpression(expressionText) ? expressionText : "${" + expressionText + "}", context);
        }

        for (String side : new String[] { "sourceValue", "targetValue" }) {
            JsonNode variableNode = condition.path(side);
            String name = variableNode.path("name").asText(null);
            if (StringUtils.isNotEmpty(name)) {
                String scope = variableNode.path("scope").asText(null);
                processReadVariables(List.of(StringUtils.isNotEmpty(scope) ? scope + "." + name : name), context);
            }
        }

        for (JsonNode child : condition.path("children")) {
            processReadVariablesFromConditionBuilder(child, context);
        }
    }

    protected static ModelVariableInfo.Variable findByName(Collection<ModelVariableInfo.Variable> variables, String name) {
        return variables.stream().filter(variable -> name.equals(variable.getName())).findFirst().orElse(null);
    }

    protected static void addVariable(ModelVariableInfo.Variable variable, ModelVariableInfo.Variable parent, PaletteVariableExtractorContext context) {
        if (parent == null) {
            context.addVariable(variable);
        } else {
            parent.addVariable(variable);
        }
    }
}
