/*
 * Converts condition builder definitions between editor JSON and extension elements on a CMMN
 * model element, in both directions. handleConditionBuilderProperty turns a JSON tree of groups
 * and leaf conditions into a "${...}" expression string, while processConditionBuilderJson
 * recursively builds a matching tree of extension elements that is attached to the model element.
 * In the other direction, buildPropertyWithPossibleConditionBuilderJson and
 * buildConditionBuilderJson look for a group element whose targetAttribute is "condition" and
 * rebuild the JSON tree through buildConditionJson, falling back to the plain expression text. One
 * StringBuilder is shared through the whole recursion, and a match operator is only inserted once
 * it holds something besides "(" and spaces.
 */
package com.jalvibex.cmmn.editor.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.CmmnJsonConverterUtil;
import com.jalvibex.editor.language.json.model.FunctionInfo;
import com.jalvibex.editor.language.json.model.FunctionInfoParameter;
import com.jalvibex.editor.language.json.model.VariableInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.ExtensionElement;

/**
 * Holds only static members and no instance state, so every call works purely on its arguments and
 * the shared constant lists below.
 */
public class ConditionBuilderJsonUtil {

    /**
     * Prefix for every generated date expression: today(), now(), modifyDate(...) and
     * compareDates(...) are all written as calls on this name.
     */
    public static String DATE_FUNCTION = "flwDateFunctionUtils";

    /**
     * Parallel to the mapping list below: the editor operator at index n is written as
     * vars:<mapping entry n>, e.g. "greaterThanOrEqualTo" at index 3 becomes "greaterThanOrEquals"
     * and "lessThan" at index 4 becomes "lowerThan", so both lists must keep the same length and
     * order.
     */
    public static List<String> DEFAULT_COMPARISON_OPERATORS = Arrays.asList("equals", "notEquals", "greaterThan",
            "greaterThanOrEqualTo", "lessThan", "lessThanOrEqualTo");
    public static List<String> DEFAULT_COMPARISON_OPERATOR_TO_BACKEND_FUNCTION_MAPPING = Arrays.asList("equals",
            "notEquals", "greaterThan", "greaterThanOrEquals", "lowerThan", "lowerThanOrEquals");

    /**
     * Operators that take only the source variable: for these no target value is computed, and the
     * expression is written as operator(source), e.g. "!vars:isEmpty(name)".
     */
    public static List<String> SINGLE_PARAM_OPERATORS = Arrays.asList(
        "vars:exists", "!vars:exists",
        "vars:isEmpty", "!vars:isEmpty",
        "vars:empty", "!vars:empty",
        "vars:isNotEmpty", "!vars:isNotEmpty",
        "vars:notEmpty", "!vars:notEmpty",
        "flwStringUtils.hasText",
        "flw.string.hasText",
        "flw.time.isWeekend");

    /**
     * Symbolic operators that arrive from the JSON as is; these are written infix between source
     * and target instead of as a function call.
     */
    public static Set<String> BASIC_OPERATORS = new HashSet<>(Arrays.asList("==", "!=", "<", "<=", ">", ">="));

    /**
     * Returns the expression for a condition property, or null when none can be derived. A plain
     * JSON string is returned unchanged; an object with "expression" yields its staticValue; an
     * object with "children" and "match" is built into an expression and its group element is
     * attached to conditionElement. Example: match "all" with children {"expression":"a > 1"} and
     * {"expression":"b"} gives "(a > 1)", then " && ", then "(b)", returned as "${(a > 1) &&
     * (b)}".
     */
    public static String handleConditionBuilderProperty(JsonNode conditionNode, String conditionTypeName, BaseElement conditionElement,
                                                String conditionExtensionElementName) {
        if (conditionNode != null) {
            // A plain text node is already the expression, so no extension element is created for
            // it.
            if (conditionNode.isTextual() && !conditionNode.isNull()) {
                return conditionNode.asText();
            }
            // When "expression" is present the children are never looked at, even if staticValue
            // is missing or JSON null, in which case the method falls through to null.
            if (conditionNode.get("expression") != null) {
                JsonNode expressionNode = conditionNode.get("expression");
                if (expressionNode.get("staticValue") != null && !expressionNode.get("staticValue").isNull()) {
                    return expressionNode.get("staticValue").asText();
                }
            } else if (conditionNode.get("children") != null && conditionNode.get("match") != null) {
                StringBuilder expressionBuilder = new StringBuilder();
                ExtensionElement conditionGroupExtensionElement = processConditionBuilderJson(conditionNode, expressionBuilder, false,
                        conditionExtensionElementName);
                // An empty builder means no child produced any text; then nothing is attached and
                // null is returned. This also covers the null group element that
                // processConditionBuilderJson returns for an empty children array.
                if (expressionBuilder.length() > 0) {
                    // Mark the extension element with the condition type name as targetAttribute
                    CmmnJsonConverterUtil.addExtensionAttribute(conditionGroupExtensionElement, "targetAttribute", conditionTypeName);
                    conditionElement.addExtensionElement(conditionGroupExtensionElement);

                    // The group text is wrapped as an expression, e.g. "(a) || (b)" becomes "${(a)
                    // || (b)}".
                    return "${" + expressionBuilder.toString() + "}";
                }
            }
        }
        return null;
    }

    /**
     * Writes propertyName into propertiesNode for reading the model back into JSON. Nothing
     * happens for a null or empty expressionValue. If any group element carries targetAttribute
     * "condition", the JSON tree from buildConditionBuilderJson is written instead of the plain
     * text; with several such groups each one calls putObject on the same name, so a later group
     * replaces an earlier one. A matching group that fails the checks in buildConditionBuilderJson
     * still counts as found, and then the property is left unset.
     */
    public static void buildPropertyWithPossibleConditionBuilderJson(String expressionValue, String propertyName, ObjectNode propertiesNode ,BaseElement baseElement,
                                                               String conditionExtensionElementName) {
        if (StringUtils.isNotEmpty(expressionValue)) {
            // Check for condition function extension now, it takes priority over the expression in the actual field
            boolean conditionFound = false;
            // The extension element map is keyed by element name; a name with no elements gives
            // null, handled just below.
            List<ExtensionElement> conditionGroupElements = baseElement.getExtensionElements().get(conditionExtensionElementName);
            if (conditionGroupElements != null && conditionGroupElements.size() > 0) {
                for (ExtensionElement conditionGroupElement : conditionGroupElements) {
                    String targetAttribute = conditionGroupElement.getAttributeValue(null, "targetAttribute");
                    if ("condition".equals(targetAttribute)) {
                        conditionFound = true;
                        buildConditionBuilderJson(conditionGroupElement, conditionExtensionElementName, propertyName,
                                propertiesNode);
                    }

                }

            }

            // The plain expression string is only the fallback when no condition group element was
            // found.
            if (!conditionFound) {
                propertiesNode.put(propertyName, expressionValue);
            }

        }
    }

    /**
     * Same lookup as buildPropertyWithPossibleConditionBuilderJson but without writing anything;
     * it stops at the first group whose targetAttribute is "condition" and returns false when
     * there are no elements under the name.
     */
    public static boolean hasConditionBuilderExtensionElements(BaseElement baseElement, String conditionExtensionElementName) {
        boolean conditionFound = false;
        List<ExtensionElement> conditionGroupElements = baseElement.getExtensionElements().get(conditionExtensionElementName);
        if (conditionGroupElements != null && conditionGroupElements.size() > 0) {
            for (ExtensionElement conditionGroupElement : conditionGroupElements) {
                String targetAttribute = conditionGroupElement.getAttributeValue(null, "targetAttribute");
                if ("condition".equals(targetAttribute)) {
                    conditionFound = true;
                    break;
                }
            }
        }

        return conditionFound;
    }

    /**
     * Rebuilds the editor JSON for one group element under propertyName, but only for a group
     * marked "true" (any case), with a non-empty match and at least one child element of the same
     * name; otherwise propertiesNode is left untouched.
     */
    public static void buildConditionBuilderJson(ExtensionElement conditionGroupElement, String conditionExtensionElementName, String propertyName, ObjectNode propertiesNode) {
        String groupValue = conditionGroupElement.getAttributeValue(null, "group"); // "true"
        String matchValue = conditionGroupElement.getAttributeValue(null, "match"); // "any"
        List<ExtensionElement> conditionElements = conditionGroupElement.getChildElements().get(conditionExtensionElementName);

        if ("true".equalsIgnoreCase(groupValue) && StringUtils.isNotEmpty(matchValue) &&
            conditionElements != null && conditionElements.size() > 0) {

            // putObject replaces any value already stored under propertyName, so this object
            // becomes the whole property.
            ObjectNode conditionNode = propertiesNode.putObject(propertyName);
            buildConditionJson(conditionNode, conditionGroupElement, conditionExtensionElementName);
        }
    }

    /**
     * Recursively turns one JSON group into expression text appended to the shared builder and
     * into a group extension element. It returns null when "children" is missing or empty;
     * otherwise a group element with group="true" and the match value, holding one child per
     * usable item. Callers check that "match" exists, because it is read without a null check.
     * isChildCondition only affects whether the first leaf of a group may get a leading match
     * operator.
     */
    protected static ExtensionElement processConditionBuilderJson(JsonNode conditionNode, StringBuilder expressionBuilder,
                                                           boolean isChildCondition, String conditionExtensionElementName) {
        ExtensionElement conditionGroupExtensionElement = null;

        JsonNode childArrayNode = conditionNode.get("children");
        String matchValue = conditionNode.get("match").asText();
        // Match "any" in any case joins items with " || "; every other value, "all" included,
        // joins them with " && ".
        String matchOperator = " && ";
        if ("any".equalsIgnoreCase(matchValue)) {
            matchOperator = " || ";
        }

        if (childArrayNode != null && childArrayNode.size() > 0) {
            // The group element is only created when there is at least one child, which is why the
            // method can return null.
            conditionGroupExtensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement(conditionExtensionElementName);
            CmmnJsonConverterUtil.addExtensionAttribute(conditionGroupExtensionElement, "group", "true");
            CmmnJsonConverterUtil.addExtensionAttribute(conditionGroupExtensionElement, "match", matchValue);

            for (int i = 0; i < childArrayNode.size(); i++) {
                JsonNode childNode = childArrayNode.get(i);

                // Child nodes can be nodes, or basic condition items themselves
                if (childNode.get("children") != null && childNode.get("children").size() > 0 && childNode.get("match") != null) {
                    // Process the additional group and its children
                    if (expressionBuilder.length() > 0 && hasOtherCharsThanOpeningParenthesis(expressionBuilder)) {
                        // A separator is added only after earlier content; e.g. with "(a)" already
                        // written in an "all" group, this appends " && " before the new "(".
                        expressionBuilder.append(matchOperator);
                    }
                    // Opening the parenthesis before recursing makes the builder end with "(", so
                    // the nested group's first item adds no leading operator.
                    expressionBuilder.append("(");
                    // The recursion appends into the same builder, so nested text lands inside the
                    // parenthesis opened just above.
                    ExtensionElement childGroupExtensionElement = processConditionBuilderJson(childNode, expressionBuilder, true,
                            conditionExtensionElementName);
                    // A nested group that produced no child elements is left out of the model,
                    // even though its parentheses were written to the expression.
                    if (childGroupExtensionElement != null && childGroupExtensionElement.getChildElements().size() > 0) {
                        conditionGroupExtensionElement.addChildElement(childGroupExtensionElement);
                    }
                    // Closes the parenthesis opened before the recursion, e.g. giving "(a) && ((b)
                    // || (c))".
                    expressionBuilder.append(")");

                } else {

                    // A leaf may be a raw expression string; it is copied into the expression in
                    // parentheses and kept in the model as an expressionValue attribute. An empty
                    // string is skipped entirely.
                    JsonNode expressionNode = childNode.get("expression");
                    if (expressionNode != null && expressionNode.isTextual() && !expressionNode.isNull()) {
                        String expressionText = expressionNode.asText();
                        if (!expressionText.isEmpty()) {
                            // Same separator rule as for nested groups; e.g. an "any" group
                            // already holding "(a)" gets " || " before "(b)".
                            if (expressionBuilder.length() > 0 && hasOtherCharsThanOpeningParenthesis(expressionBuilder)) {
                                expressionBuilder.append(matchOperator);
                            }
                            expressionBuilder.append("(");
                            expressionBuilder.append(expressionText);
                            expressionBuilder.append(")");

                            // Only the raw text is stored; buildConditionJson reads it back as the
                            // item's "expression".
                            ExtensionElement conditionExtensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement(conditionExtensionElementName);
                            CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "expressionValue", expressionText);

                            conditionGroupExtensionElement.addChildElement(conditionExtensionElement);
                        }
                    } else {

                        // Structured leaf: source variable, operator and target are read from the
                        // JSON item and turned into a function call, date comparison or infix
                        // comparison.
                        String sourceVariableName = getJsonChildPropertyValue("sourceValue", "name", childNode);
                        String operatorValue = null;
                        String operatorJsonValue = null;
                        JsonNode operatorNode = childNode.get("operator");
                        // The six editor operator names map to spaced symbols and anything else,
                        // such as "vars:exists" or "==", passes through unchanged. For the six
                        // names the symbol is only used to test for a non-empty operator; the
                        // expression itself uses the vars: mapping further down.
                        if (operatorNode != null && !operatorNode.isNull()) {
                            operatorJsonValue = operatorNode.asText();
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

                        // Collects what is known about the target: the raw valueText, type,
                        // variable type, name, scope and optional function, while value holds the
                        // exact text placed into the expression, or stays null when no target text
                        // applies.
                        VariableInfo targetVariableInfo = new VariableInfo();
                        JsonNode targetNode = childNode.get("targetValue");
                        if (targetNode != null && !targetNode.isNull()) {

                            // A direct value is written into the expression as a literal, quoted
                            // or not depending on its type.
                            if (targetNode.has("value")) {

                                // Direct values are supported so that the syntax vars:equals(name,"Kermit") is supported

                                JsonNode targetValueNode = targetNode.get("value");

                                // asText gives the text form for any JSON node, so a JSON number
                                // 42 becomes "42" here.
                                targetVariableInfo.setValueText(targetValueNode.asText());
                                targetVariableInfo.setVariableType("value");

                                // An explicit type of number or boolean means the value is written
                                // without quotes, e.g. type boolean with true gives true.
                                boolean hasNonTextTargetType = false;
                                if (targetNode.has("type") && !targetNode.get("type").isNull()) {
                                    targetVariableInfo.setType(targetNode.get("type").asText());
                                    if ("number".equalsIgnoreCase(targetVariableInfo.getType())
                                        || "boolean".equalsIgnoreCase(targetVariableInfo.getType())) {

                                        hasNonTextTargetType = true;
                                    }
                                }

                                // If no type is set but we have a number, we set it explicitly so the backend
                                // can exclude the quotes from the expression
                                if (!hasNonTextTargetType) {
                                    // With no type, text that parses as a number is treated as
                                    // one: "42" becomes type number and is written as 42, while
                                    // "Kermit" falls through to quoting as 'Kermit'. An explicit
                                    // type string skips this test, so "42" stays a quoted '42'.
                                    if (!"string".equalsIgnoreCase(targetVariableInfo.getType())) {
                                        if (NumberUtils.isCreatable(targetVariableInfo.getValueText())) {
                                            // Not a string, and can be converted to a number, so no quotes necessary
                                            hasNonTextTargetType = true;
                                            targetVariableInfo.setType("number");
                                        }
                                    }
                                }

                                // Unquoted numbers and booleans are handled first; the remaining
                                // branches decide between numeric JSON nodes and text.
                                if (hasNonTextTargetType) {
                                    targetVariableInfo.setValue(targetVariableInfo.getValueText());

                                } else if (targetValueNode.isNumber()) {

                                    // A JSON number typed as string is quoted, e.g. 42 with type
                                    // string gives '42'.
                                    if ("string".equalsIgnoreCase(targetVariableInfo.getType())) {
                                        targetVariableInfo.setValue("'" + targetVariableInfo.getValueText() + "'");
                                    } else {
                                        targetVariableInfo.setValue(targetVariableInfo.getValueText());
                                    }

                                } else {

                                    // Single-parameter operators leave value null, so no target
                                    // ends up in their expression.
                                    if(SINGLE_PARAM_OPERATORS.contains(operatorValue)) {
                                        // nothing to do, no parameter to add
                                    }else {
                                        // containsAny takes a comma-separated list and quotes each
                                        // entry, e.g. "a,b" becomes 'a','b'; the parts are not
                                        // trimmed, so "a, b" gives 'a',' b'.
                                        if("vars:containsAny".equalsIgnoreCase(operatorValue)) {

                                            // split targetValueText by comma
                                            String[] values = targetVariableInfo.getValueText().split(",");

                                            StringBuilder targetValueBuilder = new StringBuilder();
                                            for (String value : values) {
                                                if(!targetValueBuilder.isEmpty()) {
                                                    targetValueBuilder.append(",");
                                                }
                                                targetValueBuilder.append("'").append(value).append("'");
                                            }

                                            targetVariableInfo.setValue(targetValueBuilder.toString());
                                        } else {
                                            // No number, make it a string
                                            targetVariableInfo.setValue("'" + targetVariableInfo.getValueText() + "'");
                                        }
                                    }

                                }

                            } else {

                                // Target is a reference to a constant or variable rather than a
                                // literal; targetTempVariable holds its expression text and stays
                                // null when it cannot be resolved.
                                String targetTempVariable = null;
                                if (targetNode.has("variableType")) {
                                    targetVariableInfo.setName(getStringValue("name", targetNode));
                                    targetVariableInfo.setType(getStringValue("type", targetNode));
                                    targetVariableInfo.setVariableType(targetNode.get("variableType").asText());

                                    // Only the date constants today and now are resolved, to
                                    // DATE_FUNCTION + ".today()" or ".now()"; other constants
                                    // leave the reference null.
                                    if ("flwConstants".equals(targetVariableInfo.getVariableType())) {
                                        if (targetVariableInfo.getName() != null) {
                                            if ("date".equals(targetVariableInfo.getType())) {
                                                if ("today".equals(targetVariableInfo.getName())) {
                                                    targetTempVariable = DATE_FUNCTION + ".today()";
                                                } else if ("now".equals(targetVariableInfo.getName())) {
                                                    targetTempVariable = DATE_FUNCTION + ".now()";
                                                }
                                            }
                                        }

                                    } else if ("variable".equals(targetVariableInfo.getVariableType())) {
                                        // A variable reference is prefixed with its scope when one
                                        // is set, e.g. scope "root" and name "dueDate" give
                                        // "root.dueDate", otherwise just "dueDate".
                                        if (targetVariableInfo.getName() != null) {
                                            targetVariableInfo.setVariableScope(getStringValue("scope", targetNode));
                                            if (targetVariableInfo.getVariableScope() != null && !targetVariableInfo.getVariableScope().isEmpty()) {
                                                targetTempVariable = targetVariableInfo.getVariableScope() + "." + targetVariableInfo.getName();
                                            } else {
                                                targetTempVariable = targetVariableInfo.getName();
                                            }
                                        }
                                    }
                                }

                                // A relativeDate function wraps the reference in modifyDate, e.g.
                                // today with days 1, months 0 and no years gives
                                // "flwDateFunctionUtils.modifyDate(flwDateFunctionUtils.today(),
                                // 1, 0, null)", since a null Integer concatenates as "null". Other
                                // function types leave value unset.
                                if (targetNode.has("functionInfo") && targetNode.get("functionInfo").has("type")) {
                                    JsonNode functionInfoNode = targetNode.get("functionInfo");
                                    String functionType = functionInfoNode.get("type").asText();
                                    if ("relativeDate".equals(functionType)) {

                                        // Each part is null when missing or not numeric; all three
                                        // are kept as parameters so the function can be rebuilt
                                        // when the model is read back.
                                        Integer daysValue = getIntegerValue("days", functionInfoNode);
                                        Integer monthsValue = getIntegerValue("months", functionInfoNode);
                                        Integer yearsValue = getIntegerValue("years", functionInfoNode);

                                        FunctionInfo functionInfo = new FunctionInfo();
                                        functionInfo.setFunctionType(functionType);
                                        functionInfo.addParameter("days", "integer", daysValue);
                                        functionInfo.addParameter("months", "integer", monthsValue);
                                        functionInfo.addParameter("years", "integer", yearsValue);
                                        targetVariableInfo.setFunctionInfo(functionInfo);

                                        if (targetTempVariable != null) {
                                            targetVariableInfo.setValue(
                                                DATE_FUNCTION + ".modifyDate(" + targetTempVariable + ", " +
                                                    daysValue + ", " + monthsValue + ", " + yearsValue + ")");
                                        }
                                    }

                                } else {
                                    // Without a function the reference itself is the value; it is
                                    // null when the name is missing or the variable type is not
                                    // one of the two handled here.
                                    targetVariableInfo.setValue(targetTempVariable);
                                }

                            }
                        }

                        // A structured item needs both a source name and an operator; otherwise it
                        // adds nothing to either the expression or the model.
                        if (!StringUtils.isEmpty(sourceVariableName) && !StringUtils.isEmpty(operatorValue)) {

                            // The first item of a nested group skips the separator; the builder
                            // then ends with "(" anyway, so the check below would also refuse it.
                            if (!isChildCondition || i > 0) {
                                if (expressionBuilder.length() > 0 && hasOtherCharsThanOpeningParenthesis(expressionBuilder)) {
                                    expressionBuilder.append(matchOperator);
                                }
                            }

                            // Leaf element carrying the attributes buildConditionJson needs to
                            // rebuild this item's JSON.
                            ExtensionElement conditionExtensionElement = CmmnJsonConverterUtil.createFlowableExtensionElement(conditionExtensionElementName);

                            String sourceVariableType = getJsonChildPropertyValue("sourceValue", "variableType", childNode);
                            String sourceType = getJsonChildPropertyValue("sourceValue", "type", childNode);
                            String sourceScope = getJsonChildPropertyValue("sourceValue", "scope", childNode);

                            CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "sourceVariableType", sourceVariableType);
                            CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "sourceName", sourceVariableName);
                            if (StringUtils.isNotEmpty(sourceType)) {
                                CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "sourceType", sourceType);
                            }
                            if (StringUtils.isNotEmpty(sourceScope)) {
                                // Since the variable is reassigned, the trimmed scope is also what
                                // addVariableToExpression writes into the expression below.
                                sourceScope = sourceScope.trim(); // just cleaning up
                                CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "sourceScope", sourceScope);
                            }

                            // Outcome definitions are copied as child elements; every entry must
                            // have "label" and "value" keys, which are read without null checks.
                            JsonNode outcomeArrayNode = getJsonChildProperty("sourceValue", "outcomeDefinitions", childNode);
                            if (outcomeArrayNode != null && outcomeArrayNode.size() > 0) {
                                for (JsonNode outcomeNode : outcomeArrayNode) {

                                    ExtensionElement outcomeElement = CmmnJsonConverterUtil.createFlowableExtensionElement("outcomeDefinition");
                                    CmmnJsonConverterUtil.addExtensionAttribute(outcomeElement, "label", outcomeNode.get("label").asText());
                                    CmmnJsonConverterUtil.addExtensionAttribute(outcomeElement, "value", outcomeNode.get("value").asText());

                                    conditionExtensionElement.addChildElement(outcomeElement);
                                }
                            }

                            // Items are copied the same way; each entry must have "text" and
                            // "value" keys.
                            JsonNode itemArrayNode = getJsonChildProperty("sourceValue", "items", childNode);
                            if (itemArrayNode != null && itemArrayNode.size() > 0) {
                                for (JsonNode itemNode : itemArrayNode) {

                                    ExtensionElement itemElement = CmmnJsonConverterUtil.createFlowableExtensionElement("itemDefinition");
                                    CmmnJsonConverterUtil.addExtensionAttribute(itemElement, "text", itemNode.get("text").asText());
                                    CmmnJsonConverterUtil.addExtensionAttribute(itemElement, "value", itemNode.get("value").asText());

                                    conditionExtensionElement.addChildElement(itemElement);
                                }
                            }

                            // The original JSON operator name is stored, not the symbol, so
                            // reading the model back restores the editor's choice.
                            CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "operator", operatorJsonValue);

                            // Date targets use a comparison call, e.g. source "dueDate" in scope
                            // "root", operator "lessThan" and target today give
                            // "flwDateFunctionUtils.compareDates('lessThan', root.dueDate,
                            // flwDateFunctionUtils.today())". Symbolic operators map to the same
                            // names, and anything unmatched, "equals" included, becomes 'equals'.
                            if ("date".equalsIgnoreCase(targetVariableInfo.getType())) {
                                expressionBuilder.append(DATE_FUNCTION).append(".compareDates('");
                                if ("lessThanOrEqualTo".equals(operatorJsonValue) || "<=".equals(operatorJsonValue)) {
                                    expressionBuilder.append("lessThanOrEqual");
                                } else if ("lessThan".equals(operatorJsonValue) || "<".equals(operatorJsonValue)) {
                                    expressionBuilder.append("lessThan");
                                } else if ("greaterThanOrEqualTo".equals(operatorJsonValue) || ">=".equals(operatorJsonValue)) {
                                    expressionBuilder.append("greaterThanOrEqual");
                                } else if ("greaterThan".equals(operatorJsonValue) || ">".equals(operatorJsonValue)) {
                                    expressionBuilder.append("greaterThan");
                                } else if ("notEquals".equals(operatorJsonValue) || "!=".equals(operatorJsonValue)) {
                                    expressionBuilder.append("notEquals");
                                } else {
                                    expressionBuilder.append("equals");
                                }
                                expressionBuilder.append("', ");
                                addVariableToExpression(sourceScope, sourceVariableName, expressionBuilder);
                                expressionBuilder.append(", ").append(targetVariableInfo.getValue()).append(")");

                                // extension attributes
                                CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetVariableType", targetVariableInfo.getVariableType());
                                // Target attributes are written here directly instead of through
                                // addTargetVariableToExpression, because the date call has already
                                // appended the target value.
                                CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetName", targetVariableInfo.getName());
                                if (StringUtils.isNotEmpty(targetVariableInfo.getType())) {
                                    CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetType", targetVariableInfo.getType());
                                }
                                if (StringUtils.isNotEmpty(targetVariableInfo.getVariableScope())) {
                                    CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetScope", targetVariableInfo.getVariableScope());
                                }

                                // The relative date function is saved as a function element with
                                // one parameter element per entry, each holding name, type and
                                // value; buildConditionJson reads the first function element back
                                // into "functionInfo".
                                if (targetVariableInfo.getFunctionInfo() != null) {

                                    FunctionInfo functionInfo = targetVariableInfo.getFunctionInfo();
                                    ExtensionElement functionElement = CmmnJsonConverterUtil.createFlowableExtensionElement("function");
                                    CmmnJsonConverterUtil.addExtensionAttribute(functionElement, "type", functionInfo.getFunctionType());

                                    for (String parameterName : functionInfo.getParameterMap().keySet()) {
                                        FunctionInfoParameter parameterInfo = functionInfo.getParameterMap().get(parameterName);

                                        ExtensionElement parameterElement = CmmnJsonConverterUtil.createFlowableExtensionElement("parameter");
                                        CmmnJsonConverterUtil.addExtensionAttribute(parameterElement, "name", parameterName);
                                        CmmnJsonConverterUtil.addExtensionAttribute(parameterElement, "type", parameterInfo.getType());
                                        CmmnJsonConverterUtil.addExtensionAttribute(parameterElement, "value", parameterInfo.getValue());

                                        functionElement.addChildElement(parameterElement);
                                    }

                                    conditionExtensionElement.addChildElement(functionElement);
                                }

                            } else {

                                // Always use the vars function for the default operators
                                if (DEFAULT_COMPARISON_OPERATORS.contains(operatorJsonValue)) {
                                    // E.g. operator "greaterThanOrEqualTo", source "amount" and
                                    // direct value 10 give "vars:greaterThanOrEquals(amount, 10)".
                                    expressionBuilder.append("vars:");
                                    // Looks up the backend name by the position of the editor
                                    // operator in the parallel list.
                                    String backendFunction = DEFAULT_COMPARISON_OPERATOR_TO_BACKEND_FUNCTION_MAPPING
                                            .get(DEFAULT_COMPARISON_OPERATORS.indexOf(operatorJsonValue));
                                    expressionBuilder.append(backendFunction);
                                    expressionBuilder.append("(");

                                    addVariableToExpression(sourceScope, sourceVariableName, expressionBuilder);
                                    expressionBuilder.append(", ");

                                    // Besides appending the target text, this records the target
                                    // attributes on the leaf element, but only when the target has
                                    // a value.
                                    addTargetVariableToExpression(targetVariableInfo, expressionBuilder, conditionExtensionElement);

                                    expressionBuilder.append(")");

                                } else if (SINGLE_PARAM_OPERATORS.contains(operatorJsonValue)) {

                                    // The operator is already the full function name, e.g.
                                    // "vars:exists" with source "name" gives "vars:exists(name)".
                                    expressionBuilder.append(operatorValue);
                                    expressionBuilder.append("(");
                                    addVariableToExpression(sourceScope, sourceVariableName, expressionBuilder);
                                    expressionBuilder.append(")");

                                } else {

                                    // Symbolic operators are written infix, e.g. "amount >= 10".
                                    if (BASIC_OPERATORS.contains(operatorJsonValue)) {
                                        addVariableToExpression(sourceScope, sourceVariableName, expressionBuilder);
                                        expressionBuilder.append(" ").append(operatorJsonValue).append(" ");
                                        addTargetVariableToExpression(targetVariableInfo, expressionBuilder, conditionExtensionElement);

                                    } else {
                                        // Any other operator is treated as a function name; e.g.
                                        // "vars:containsAny" with source "tags" and target 'a','b'
                                        // gives "vars:containsAny(tags, 'a','b')". The target part
                                        // is left out when it has no value.
                                        expressionBuilder.append(operatorValue);
                                        expressionBuilder.append("(");

                                        addVariableToExpression(sourceScope, sourceVariableName, expressionBuilder);

                                        if (StringUtils.isNotEmpty(targetVariableInfo.getValue())) {
                                            expressionBuilder.append(", ");
                                            addTargetVariableToExpression(targetVariableInfo, expressionBuilder, conditionExtensionElement);
                                        }

                                        expressionBuilder.append(")");
                                    }
                                }
                            }

                            // The leaf is attached only after its expression text has been
                            // written, so the model order matches the expression order.
                            conditionGroupExtensionElement.addChildElement(conditionExtensionElement);
                        }
                    }
                }
            }
        }

        // Null when the group had no children; otherwise the group element, which the caller
        // attaches or nests.
        return conditionGroupExtensionElement;
    }

    /**
     * Returns node.parent.child as text, or null when the parent is missing, JSON null or lacks
     * the child. A child that is JSON null comes back as the text "null", since that is what
     * Jackson's asText gives for it.
     */
    protected static String getJsonChildPropertyValue(String parentPropertyName, String childPropertyName, JsonNode node) {
        String value = null;
        JsonNode childNode = node.get(parentPropertyName);
        if (childNode != null && !childNode.isNull() && childNode.has(childPropertyName)) {
            value = childNode.get(childPropertyName).asText();
        }
        return value;
    }

    /**
     * Same lookup as getJsonChildPropertyValue but returns the child node itself, used for the
     * outcome and item arrays.
     */
    protected static JsonNode getJsonChildProperty(String parentPropertyName, String childPropertyName, JsonNode node) {
        JsonNode valueNode = null;
        JsonNode childNode = node.get(parentPropertyName);
        if (childNode != null && !childNode.isNull() && childNode.has(childPropertyName)) {
            valueNode = childNode.get(childPropertyName);
        }
        return valueNode;
    }

    /**
     * Inverse of processConditionBuilderJson: writes "match" and a "children" array for the group,
     * recursing into nested groups. It expects child elements under conditionExtensionElementName;
     * the top-level caller, buildConditionBuilderJson, checks this before calling.
     */
    protected static void buildConditionJson(ObjectNode conditionNode, ExtensionElement conditionGroupElement, String conditionExtensionElementName) {

        String matchValue = conditionGroupElement.getAttributeValue(null, "match"); // "any"
        List<ExtensionElement> conditionElements = conditionGroupElement.getChildElements().get(conditionExtensionElementName);

        conditionNode.put("match", matchValue);
        ArrayNode conditionArrayNode = conditionNode.putArray("children");

        // Child elements keep their order, so each becomes one entry of "children" at the same
        // position.
        for (ExtensionElement conditionElement : conditionElements) {
            ObjectNode conditionItemNode = conditionArrayNode.addObject();

            // The item object is already added to the array, so the recursion fills it as a nested
            // group.
            if ("true".equalsIgnoreCase(conditionElement.getAttributeValue(null, "group"))) {
                buildConditionJson(conditionItemNode, conditionElement, conditionExtensionElementName);
                continue;
            }

            // Items stored from a raw expression only carry expressionValue, so only "expression"
            // is written for them.
            String expressionValue = conditionElement.getAttributeValue(null, "expressionValue");
            if (StringUtils.isNotEmpty(expressionValue)) {
                conditionItemNode.put("expression", expressionValue);
                
            } else {
                // Rebuilds sourceValue; variableType and name are always written, becoming JSON
                // null when the attribute is absent, while type and scope are only written when
                // present.
                String sourceVariableType = conditionElement.getAttributeValue(null, "sourceVariableType");
                String sourceName = conditionElement.getAttributeValue(null, "sourceName");
                String sourceType = conditionElement.getAttributeValue(null, "sourceType");
                String sourceScope = conditionElement.getAttributeValue(null, "sourceScope");
                ObjectNode sourceNode = conditionItemNode.putObject("sourceValue");
                sourceNode.put("variableType", sourceVariableType);
                sourceNode.put("name", sourceName);

                if (StringUtils.isNotEmpty(sourceType)) {
                    sourceNode.put("type", sourceType);
                }
                if (StringUtils.isNotEmpty(sourceScope)) {
                    sourceNode.put("scope", sourceScope);
                }

                List<ExtensionElement> outcomeDefinitionElements = conditionElement.getChildElements().get("outcomeDefinition");
                if (outcomeDefinitionElements != null && outcomeDefinitionElements.size() > 0) {
                    ArrayNode outcomeArrayNode = sourceNode.putArray("outcomeDefinitions");
                    for (ExtensionElement outcomeDefinitionElement : outcomeDefinitionElements) {
                        ObjectNode outcomeNode = outcomeArrayNode.addObject();
                        outcomeNode.put("label", outcomeDefinitionElement.getAttributeValue(null, "label"));
                        outcomeNode.put("value", outcomeDefinitionElement.getAttributeValue(null, "value"));
                    }
                }

                List<ExtensionElement> itemDefinitionElements = conditionElement.getChildElements().get("itemDefinition");
                if (itemDefinitionElements != null && itemDefinitionElements.size() > 0) {
                    ArrayNode itemArrayNode = sourceNode.putArray("items");
                    for (ExtensionElement itemDefinitionElement : itemDefinitionElements) {
                        ObjectNode itemNode = itemArrayNode.addObject();
                        itemNode.put("text", itemDefinitionElement.getAttributeValue(null, "text"));
                        itemNode.put("value", itemDefinitionElement.getAttributeValue(null, "value"));
                    }
                }

                // The stored operator is the editor name, e.g. "lessThan", so it can be put back
                // as is.
                String operatorValue = conditionElement.getAttributeValue(null, "operator");
                conditionItemNode.put("operator", operatorValue);

                String targetName = conditionElement.getAttributeValue(null, "targetName");
                String targetVariableType = conditionElement.getAttributeValue(null, "targetVariableType");
                // targetValue was stored by addTargetVariableToExpression as the raw unquoted
                // text, e.g. Kermit rather than 'Kermit'.
                String targetValue = conditionElement.getAttributeValue(null, "targetValue");
                String targetType = conditionElement.getAttributeValue(null, "targetType");
                String targetScope = conditionElement.getAttributeValue(null, "targetScope");
                ObjectNode targetNode = conditionItemNode.putObject("targetValue");
                targetNode.put("variableType", targetVariableType);
                // References to constants and variables get back their name and, when present, the
                // function saved alongside them.
                if ("flwConstants".equalsIgnoreCase(targetVariableType) || "variable".equalsIgnoreCase(targetVariableType)) {
                    targetNode.put("name", targetName);

                    List<ExtensionElement> functionElements = conditionElement.getChildElements().get("function");
                    if (functionElements != null && functionElements.size() > 0) {
                        // Only the first function element is read, matching the single function
                        // element written per leaf.
                        ExtensionElement functionElement = functionElements.get(0);
                        ObjectNode functionNode = targetNode.putObject("functionInfo");
                        functionNode.put("type", functionElement.getAttributeValue(null, "type"));

                        List<ExtensionElement> parameterElements = functionElement.getChildElements().get("parameter");
                        if (parameterElements != null && parameterElements.size() > 0) {
                            for (ExtensionElement parameterElement : parameterElements) {
                                String parameterName = parameterElement.getAttributeValue(null, "name");
                                String parameterValue = parameterElement.getAttributeValue(null, "value");
                                String parameterType = parameterElement.getAttributeValue(null, "type");

                                // Parameter types restore JSON numbers and booleans, e.g. type
                                // "integer" with "1" becomes the number 1; unknown types stay as
                                // text.
                                if ("integer".equals(parameterType)) {
                                    functionNode.put(parameterName, Integer.valueOf(parameterValue));
                                } else if ("long".equals(parameterType)) {
                                    functionNode.put(parameterName, Long.valueOf(parameterValue));
                                } else if ("boolean".equals(parameterType)) {
                                    functionNode.put(parameterName, Boolean.valueOf(parameterValue));
                                } else {
                                    functionNode.put(parameterName, parameterValue);
                                }
                            }
                        }
                    }

                } else if ("value".equalsIgnoreCase(targetVariableType)) {

                    // Number values get their JSON type back from their text: "10" becomes the
                    // long 10 and "2.5" the double 2.5.
                    if ("number".equalsIgnoreCase(targetType)) {
                        if (targetValue.contains(".") || targetValue.contains(",")) {
                            targetNode.put("value", Double.valueOf(targetValue));
                        } else {
                            targetNode.put("value", Long.valueOf(targetValue));
                        }

                    } else {
                        // Other value types, strings included, go back as plain text without the
                        // quotes that were added to the expression.
                        targetNode.put("value", targetValue);
                    }
                }

                // Type and scope are only written when present, for every target variable type.
                if (StringUtils.isNotEmpty(targetType)) {
                    targetNode.put("type", targetType);
                }
                if (StringUtils.isNotEmpty(targetScope)) {
                    targetNode.put("scope", targetScope);
                }
            }
        }
    }

    /**
     * Writes a variable reference, e.g. scope "root" and name "x" give "root.x"; an empty or null
     * scope gives just "x".
     */
    protected static void addVariableToExpression(String scope, String variableName, StringBuilder expressionBuilder) {
        if (StringUtils.isNotEmpty(scope)) {
            expressionBuilder.append(scope);
            expressionBuilder.append(".");
        }
        expressionBuilder.append(variableName);
    }

    /**
     * Appends the target's expression text and records its attributes on the leaf element, but
     * only when the value is non-empty. The targetValue attribute gets the raw text while the
     * expression gets the final value, e.g. text Kermit is stored as Kermit and written as
     * 'Kermit'.
     */
    protected static void addTargetVariableToExpression(VariableInfo variableInfo, StringBuilder expressionBuilder,
            ExtensionElement conditionExtensionElement) {

        if (StringUtils.isNotEmpty(variableInfo.getValue())) {

            CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetVariableType", variableInfo.getVariableType());
            CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetName", variableInfo.getName());
            CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetValue", variableInfo.getValueText());
            if (StringUtils.isNotEmpty(variableInfo.getType())) {
                CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetType", variableInfo.getType());
            }
            if (StringUtils.isNotEmpty(variableInfo.getVariableScope())) {
                CmmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetScope", variableInfo.getVariableScope());
            }

            // scope and name (when exists) or just value (to support true/false constants)
            expressionBuilder.append(variableInfo.getValue());
        }
    }

    /**
     * Decides whether a match operator may be appended. Callers only call this on a non-empty
     * builder, as charAt on length - 1 needs. Examples: "(a)" gives true, while "(", "((" and "( "
     * give false.
     */
    protected static boolean hasOtherCharsThanOpeningParenthesis(StringBuilder expressionBuilder) {
        // A trailing "(" means a group was just opened, so no operator may follow it even if
        // earlier text exists.
        if (expressionBuilder.charAt(expressionBuilder.length() - 1) == '(') {
            return false;
        }
        // Only provide the match operator if the current string builder doesn't only contain "(" and " "
        for (int i = 0; i < expressionBuilder.length(); i++) {
            if (expressionBuilder.charAt(i) != '(' && expressionBuilder.charAt(i) != ' ') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the property as text, or null when it is missing or JSON null; numbers and booleans
     * come back in their text form.
     */
    protected static String getStringValue(String propertyName, JsonNode node) {
        String stringValue = null;
        if (node.has(propertyName) && !node.get(propertyName).isNull()) {
            stringValue = node.get(propertyName).asText();
        }
        return stringValue;
    }

    /**
     * Only JSON numbers are accepted; asInt truncates a fraction, so 1.7 gives 1, and text such as
     * "1" is left as null.
     */
    protected static Integer getIntegerValue(String propertyName, JsonNode node) {
        Integer integerValue = null;
        if (node.has(propertyName) && !node.get(propertyName).isNull()) {
            JsonNode nodeValue = node.get(propertyName);
            // Non-numeric values such as an empty string are left as null
            if (nodeValue.isNumber()) {
                integerValue = nodeValue.asInt();
            }
        }
        return integerValue;
    }

}
