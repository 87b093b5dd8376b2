/*
 * Turns a condition builder tree into a single boolean expression string. A group node has a match
 * mode and children. processConditionBuilderJson walks the children in order and appends to one
 * shared StringBuilder, recursing into nested groups inside parentheses. It renders each leaf
 * either from a source variable, operator and target value, or from a raw expression.
 * hasOtherCharsThanOpeningParenthesis decides whether a join operator is needed, so no operator
 * follows an opening parenthesis.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ConditionBuilderJsonUtil {

    /**
     * Operators rendered infix as "left op right"; any other operator text is treated as a
     * function name and rendered as op(left, right).
     */
    private static final Set<String> BASIC_OPERATORS = new HashSet<>(Arrays.asList("==", "!=", "<", "<=", ">", ">="));

    /**
     * Returns an empty string when the root has no children or no match value. Example: match
     * "all" with the leaves form.age greaterThan 18 (type number) and name equals "Bob" yields
     * "form.age > 18 && name == 'Bob'".
     */
    public static String getConditionBuilderExpression(JsonNode value) {
        StringBuilder expressionBuilder = new StringBuilder();
        processConditionBuilderJson(value,
                                    expressionBuilder,
                                    false);
        return expressionBuilder.toString();
    }


    protected static void processConditionBuilderJson(JsonNode attributeNode,
                                                      StringBuilder expressionBuilder,
                                                      boolean isChildCondition) {
        JsonNode childArrayNode = attributeNode.get("children");
        JsonNode matchNode = attributeNode.get("match");
        // A group without children or without a match value contributes nothing, which also ends
        // the recursion.
        if (childArrayNode == null || childArrayNode.isNull() || childArrayNode.size() == 0 || matchNode == null || matchNode.isNull()) {
            return;
        }

        String matchValue = matchNode.asText();
        String matchOperator = " && ";
        // Only "any" switches to OR; any other match text, including "all", joins with AND.
        if ("any".equalsIgnoreCase(matchValue)) {
            matchOperator = " || ";
        }

        for (int i = 0; i < childArrayNode.size(); i++) {
            JsonNode childNode = childArrayNode.get(i);

            // A child with its own non-empty children and a match key is a nested group; it is
            // wrapped in parentheses after the join operator.
            if (childNode.get("children") != null && childNode.get("children").size() > 0 && childNode.get("match") != null) {

                if (expressionBuilder.length() > 0 && hasOtherCharsThanOpeningParenthesis(expressionBuilder)) {
                    expressionBuilder.append(matchOperator);
                }
                expressionBuilder.append("(");

                processConditionBuilderJson(childNode,
                                            expressionBuilder,
                                            true);

                expressionBuilder.append(")");
            } else {
                JsonNode expressionNode = childNode.get("expression");
                // Without a textual expression, the leaf is built from its structured parts.
                if (expressionNode == null || !expressionNode.isTextual() || expressionNode.isNull()) {
                    String sourceVariableName = getJsonChildPropertyValue("sourceValue",
                                                                          "name",
                                                                          childNode);
                    String sourceScope = getJsonChildPropertyValue("sourceValue",
                                                                   "scope",
                                                                   childNode);
                    if (sourceScope != null) {
                        sourceScope = sourceScope.trim();
                    }

                    String operatorValue = null;
                    String operatorJsonValue = null;
                    JsonNode operatorNode = childNode.get("operator");
                    if (operatorNode != null && !operatorNode.isNull()) {
                        operatorJsonValue = operatorNode.asText();

                        // Named operators map to symbols with surrounding spaces; unknown names
                        // pass through unchanged and later become function calls.
                        if ("equals".equalsIgnoreCase(operatorJsonValue)) {
                            operatorValue = " == ";
                        } else if ("notEquals".equalsIgnoreCase(operatorJsonValue)) {
                            operatorValue = " != ";
                        } else if ("greaterThan".equalsIgnoreCase(operatorJsonValue)) {
                            operatorValue = " > ";
                        } else if ("greaterThanOrEqualTo".equalsIgnoreCase(operatorJsonValue)) {
                            operatorValue = " >= ";
                        } else if ("lessThan".equalsIgnoreCase(operatorJsonValue)) {
                            operatorValue = " < ";
                        } else if ("lessThanOrEqualTo".equalsIgnoreCase(operatorJsonValue)) {
                            operatorValue = " <= ";
                        } else {
                            operatorValue = operatorJsonValue;
                        }
                    }

                    String targetValueText = null;
                    String targetValue = null;
                    String targetScope = null;
                    JsonNode targetNode = childNode.get("targetValue");
                    if (targetNode != null && !targetNode.isNull() && targetNode.has("value")) {
                        JsonNode targetValueNode = targetNode.get("value");
                        targetValueText = targetValueNode.asText();
                        boolean hasNonTextTargetType = false;
                        String targetVariableType = null;
                        if (targetNode.has("type") && !targetNode.get("type").isNull()) {
                            targetVariableType = targetNode.get("type").asText();
                            if ("number".equalsIgnoreCase(targetVariableType) || "boolean".equalsIgnoreCase(targetVariableType)) {
                                hasNonTextTargetType = true;
                            }
                        }

                        // Quoting rule: values of type number or boolean are inserted raw.
                        // Otherwise a numeric JSON value stays raw unless its type is "string", so
                        // 5 with type string becomes '5'. Every other value, such as the text
                        // "Bob", is quoted.
                        if (hasNonTextTargetType) {
                            targetValue = targetValueText;
                        } else {
                            if (targetValueNode.isNumber()) {
                                if ("string".equalsIgnoreCase(targetVariableType)) {
                                    targetValue = "'" + targetValueText + "'";
                                } else {
                                    targetValue = targetValueText;
                                }
                            } else {
                                targetValue = "'" + targetValueText + "'";
                            }
                        }

                        // The target scope is read only when a target value exists; a scope
                        // without a value is ignored.
                        targetScope = getJsonChildPropertyValue("targetValue",
                                                                "scope",
                                                                childNode);
                        if (targetScope != null) {
                            targetScope = targetScope.trim();
                        }
                    }

                    // Leaves lacking a source name or an operator are skipped entirely, without
                    // emitting a join operator.
                    if (!StringUtils.isEmpty(sourceVariableName) && !StringUtils.isEmpty(operatorValue)) {
                        // The first leaf of a nested group skips the join operator because it
                        // directly follows the group's opening parenthesis.
                        if (!isChildCondition || i > 0) {
                            if (expressionBuilder.length() > 0 && hasOtherCharsThanOpeningParenthesis(expressionBuilder)) {
                                expressionBuilder.append(matchOperator);
                            }
                        }

                        // The trim matters because mapped operators carry spaces; for example, "
                        // >= " becomes ">=" before the lookup.
                        if (BASIC_OPERATORS.contains(operatorValue.trim())) {
                            addVariableToExpression(sourceScope,
                                                    sourceVariableName,
                                                    expressionBuilder);

                            expressionBuilder.append(" ").append(operatorValue.trim()).append(" ");

                            if (StringUtils.isNotEmpty(targetValue)) {
                                addVariableToExpression(targetScope,
                                                        targetValue,
                                                        expressionBuilder);
                            }
                        } else { // operator value is function
                            // Function form: operator "contains" with source tags and target 'a'
                            // renders contains(tags, 'a'); without a target, only the source
                            // argument is written.
                            expressionBuilder.append(operatorValue);
                            expressionBuilder.append("(");

                            addVariableToExpression(sourceScope,
                                                    sourceVariableName,
                                                    expressionBuilder);

                            if (StringUtils.isNotEmpty(targetValue)) {
                                expressionBuilder.append(", ");
                                addVariableToExpression(targetScope,
                                                        targetValue,
                                                        expressionBuilder);
                            }

                            expressionBuilder.append(")");
                        }
                    }
                } else {
                    // A raw expression is copied verbatim inside parentheses; empty text adds
                    // nothing.
                    String expressionText = expressionNode.asText();
                    if (!expressionText.isEmpty()) {
                        if (expressionBuilder.length() > 0 && hasOtherCharsThanOpeningParenthesis(expressionBuilder)) {
                            expressionBuilder.append(matchOperator);
                        }
                        expressionBuilder.append("(");
                        expressionBuilder.append(expressionText);
                        expressionBuilder.append(")");
                    }
                }
            }
        }
    }

    /**
     * Prefixes the name with the scope and a dot when a scope is set, so scope form and name age
     * give form.age.
     */
    protected static void addVariableToExpression(String variableScope,
                                                  String variableName,
                                                  StringBuilder expressionBuilder) {
        if (StringUtils.isNotEmpty(variableScope)) {
            expressionBuilder.append(variableScope);
            expressionBuilder.append(".");
        }
        expressionBuilder.append(variableName);
    }

    /**
     * Returns the text of node.parent.child, or null when the parent is missing, is JSON null or
     * lacks the child.
     */
    protected static String getJsonChildPropertyValue(String parentPropertyName,
                                                      String childPropertyName,
                                                      JsonNode node) {
        String value = null;
        JsonNode childNode = node.get(parentPropertyName);
        if (childNode != null && !childNode.isNull() && childNode.has(childPropertyName)) {
            value = childNode.get(childPropertyName).asText();
        }
        return value;
    }

    /**
     * Precondition: the builder must not be empty, since the last character is read first; callers
     * check the length beforehand. Returns false when the text ends with '(' or holds only '(' and
     * spaces, as in "( (", so a group's first term gets no leading operator.
     */
    protected static boolean hasOtherCharsThanOpeningParenthesis(StringBuilder expressionBuilder) {
        if (expressionBuilder.charAt(expressionBuilder.length() - 1) == '(') {
            return false;
        }

        for (int i = 0; i < expressionBuilder.length(); i++) {
            if (expressionBuilder.charAt(i) != '('
                    && expressionBuilder.charAt(i) != ' ') {
                return true;
            }
        }

        return false;
    }
}
