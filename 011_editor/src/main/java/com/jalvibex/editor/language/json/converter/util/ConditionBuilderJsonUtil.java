/*
 * Converts a condition-builder JSON model (a tree of "match" groups and "children" leaves) into an
 * expression string of the form "${...}", and also rebuilds that JSON from Flowable "condition"
 * extension elements. handleConditionBuilderProperty is the entry point for the JSON-to-BPMN
 * direction. It calls processConditionBuilderJson, which walks the tree recursively and fills one
 * shared StringBuilder with the expression text. In the same pass it builds a matching tree of
 * "condition", "outcomeDefinition", "itemDefinition" and "function" extension elements that
 * records the UI model. buildConditionBuilderJson goes the other way: buildConditionJson reads
 * those elements and writes "match", "children", "sourceValue", "operator" and "targetValue" back
 * into a properties node.
 */
package com.jalvibex.editor.language.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.language.json.converter.BpmnJsonConverterUtil;
import com.jalvibex.editor.language.json.model.FunctionInfo;
import com.jalvibex.editor.language.json.model.FunctionInfoParameter;
import com.jalvibex.editor.language.json.model.VariableInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.ExtensionElement;

/**
 * Stateless helper with only static members. The public static lists and sets below act as lookup
 * tables shared by every conversion.
 */
public class ConditionBuilderJsonUtil {
    
    /**
     * Prefix of the date helper object used in generated expressions, for example
     * "flwDateFunctionUtils.today()" and "flwDateFunctionUtils.compareDates(...)".
     */
    public static String DATE_FUNCTION = "flwDateFunctionUtils";
    
    /**
     * UI operator names that are turned into "vars:" comparison functions. This list is
     * index-aligned with the mapping list below, so both must keep the same length and order.
     */
    public static List<String> DEFAULT_COMPARISON_OPERATORS = Arrays.asList("equals", "notEquals", 
                    "greaterThan", "greaterThanOrEqualTo", "lessThan", "lessThanOrEqualTo");
    
    /**
     * Backend function name for each entry of DEFAULT_COMPARISON_OPERATORS at the same index. For
     * example, "lessThan" at index 4 becomes "lowerThan", which produces "vars:lowerThan(...)".
     */
    public static List<String> DEFAULT_COMPARISON_OPERATOR_TO_BACKEND_FUNCTION_MAPPING = Arrays.asList("equals", "notEquals", 
                    "greaterThan", "greaterThanOrEquals", "lowerThan", "lowerThanOrEquals");
    
    /**
     * Operators that take only the source variable. For these no target value is built, and the
     * expression is written as "operator(source)", for example "vars:exists(amount)".
     */
    public static List<String> SINGLE_PARAM_OPERATORS = Arrays.asList("vars:exists", "!vars:exists", 
                    "vars:isEmpty", "vars:empty", "vars:isNotEmpty", "vars:notEmpty", 
                    "!vars:isEmpty", "!vars:empty", "!vars:isNotEmpty", "!vars:notEmpty", 
                    "flwStringUtils.hasText", "flw.string.hasText", "flw.time.isWeekend");
    
    /**
     * Infix symbols that may arrive as the JSON operator. They are written as "source op target"
     * instead of as a function call.
     */
    public static Set<String> BASIC_OPERATORS = new HashSet<>(Arrays.asList("==", "!=", "<", "<=", ">", ">="));

    /**
     * Returns the expression for a condition property, or null when nothing can be built. A
     * textual node is returned unchanged, and an "expression" object with a non-null "staticValue"
     * returns that value. An "expression" without a usable staticValue falls through to null. A
     * builder model ("children" plus "match") is converted to "${...}", and as a side effect its
     * condition extension element is attached to conditionElement, tagged with targetAttribute set
     * to conditionElementName.
     */
    public static String handleConditionBuilderProperty(JsonNode conditionNode, String conditionElementName, BaseElement conditionElement) {
        if (conditionNode != null) {

            if (conditionNode.isTextual() && !conditionNode.isNull()) {
                // Are we just dealing with a plain string
                return conditionNode.asText();

            } else {
                if (conditionNode.get("expression") != null) {
                    JsonNode expressionNode = conditionNode.get("expression");
                    if (expressionNode.get("staticValue") != null && !expressionNode.get("staticValue").isNull()) {
                        return expressionNode.get("staticValue").asText();
                    }
                    
                } else if (conditionNode.get("children") != null && conditionNode.get("match") != null) {
                    // handle conditional expression builder json model
                    StringBuilder expressionBuilder = new StringBuilder();
                    ExtensionElement conditionGroupExtensionElement = processConditionBuilderJson(conditionNode, expressionBuilder, false);
                    // An empty builder means no child produced any text, for example when every
                    // leaf lacked a source name or operator. It also covers the case where
                    // processConditionBuilderJson returned null for an empty children array, so no
                    // extension element is attached and null is returned.
                    if (expressionBuilder.length() > 0) {
                        BpmnJsonConverterUtil.addExtensionAttribute(conditionGroupExtensionElement, "targetAttribute", conditionElementName);
                        conditionElement.addExtensionElement(conditionGroupExtensionElement);
                        return "${" + expressionBuilder.toString() + "}";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes the JSON builder model under propertyName only when the element is a group ("group"
     * is "true"), has a non-empty "match" and has at least one "condition" child. This is the
     * precondition buildConditionJson relies on when it iterates the child list without a null
     * check.
     */
    public static void buildConditionBuilderJson(ExtensionElement conditionGroupElement, String propertyName, ObjectNode propertiesNode) {
        String groupValue = conditionGroupElement.getAttributeValue(null, "group");
        String matchValue = conditionGroupElement.getAttributeValue(null, "match");
        List<ExtensionElement> conditionElements = conditionGroupElement.getChildElements().get("condition");
        if ("true".equalsIgnoreCase(groupValue) && StringUtils.isNotEmpty(matchValue) && conditionElements != null && conditionElements.size() > 0) {
            ObjectNode conditionNode = propertiesNode.putObject(propertyName);
            buildConditionJson(conditionNode, conditionGroupElement);
        }
    }

    /**
     * Appends the expression for one group to expressionBuilder and returns the group's extension
     * element. It returns null when "children" is missing or empty. The match value "any" joins
     * children with " || " and any other value joins them with " && ". Nested groups recurse with
     * isChildCondition set to true. For example, an "all" group holding leaf A and an "any" group
     * of B and C yields "A && (B || C)".
     */
    protected static ExtensionElement processConditionBuilderJson(JsonNode conditionNode, StringBuilder expressionBuilder, boolean isChildCondition) {

        ExtensionElement conditionGroupExtensionElement = null;
        JsonNode childArrayNode = conditionNode.get("children");
        // "match" is read without a null check. handleConditionBuilderProperty and the recursive
        // call both check that it is present before calling.
        String matchValue = conditionNode.get("match").asText();
        String matchOperator = " && ";
        if ("any".equalsIgnoreCase(matchValue)) {
            matchOperator = " || ";
        }
        if (childArrayNode != null && childArrayNode.size() > 0) {
            conditionGroupExtensionElement = BpmnJsonConverterUtil.createFlowableExtensionElement("condition");
            BpmnJsonConverterUtil.addExtensionAttribute(conditionGroupExtensionElement, "group", "true");
            BpmnJsonConverterUtil.addExtensionAttribute(conditionGroupExtensionElement, "match", matchValue);
            // Children are processed in array order, and the order of the joined expression
            // follows it. The index i is also used later to decide whether a leaf inside a nested
            // group needs a leading separator.
            for (int i = 0; i < childArrayNode.size(); i++) {
                JsonNode childNode = childArrayNode.get(i);
                // A child counts as a nested group only if it has a non-empty "children" array and
                // a "match". Any other child is handled as a leaf below.
                if (childNode.get("children") != null && childNode.get("children").size() > 0 && childNode.get("match") != null) {
                    // This is a complex condition to process recursively
                    if (expressionBuilder.length() > 0 && hasOtherCharsThanOpeningParenthesis(expressionBuilder)) {
                        expressionBuilder.append(matchOperator);
                    }
                    expressionBuilder.append("(");
                    ExtensionElement childGroupExtensionElement = processConditionBuilderJson(childNode, expressionBuilder, true); // recursive call
                    // The child group's element is attached only if it gathered at least one child
                    // element. Its expression text is still wrapped in the parentheses opened
                    // above.
                    if (childGroupExtensionElement != null && childGroupExtensionElement.getChildElements().size() > 0) {
                        conditionGroupExtensionElement.addChildElement(childGroupExtensionElement);
                    }
                    expressionBuilder.append(")");
                    
                } else {
                    
                    JsonNode expressionNode = childNode.get("expression");
                    // A leaf whose "expression" is a text node is a raw expression. It is wrapped
                    // in parentheses, for example "x > 1" becomes "(x > 1)", and stored as
                    // "expressionValue" so that buildConditionJson can restore it unchanged. An
                    // empty text adds nothing.
                    if (expressionNode != null && expressionNode.isTextual() && !expressionNode.isNull()) {
                        String expressionText = expressionNode.asText();
                        
                        // This is just a plain expression condition
                        if (!expressionText.isEmpty()) {
                            if (expressionBuilder.length() > 0 && hasOtherCharsThanOpeningParenthesis(expressionBuilder)) {
                                expressionBuilder.append(matchOperator);
                            }
                            expressionBuilder.append("(");
                            expressionBuilder.append(expressionText);
                            expressionBuilder.append(")");

                            ExtensionElement conditionExtensionElement = BpmnJsonConverterUtil.createFlowableExtensionElement("condition");
                            BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "expressionValue", expressionText);
                            conditionGroupExtensionElement.addChildElement(conditionExtensionElement);
                        }

                    } else {
                        
                        // Structured leaf built from sourceValue, operator and targetValue.
                        // Nothing is appended unless both the source name and the operator are
                        // non-empty.
                        String sourceVariableName = null;
                        String operatorValue = null;
                        String operatorJsonValue = null;

                        sourceVariableName = getJsonChildPropertyValue("sourceValue", "name", childNode);
                        JsonNode operatorNode = childNode.get("operator");
                        if (operatorNode != null && !operatorNode.isNull()) {
                            // The six default UI names are mapped to padded symbols, and any other
                            // operator text is kept unchanged. The symbol form is used only for
                            // the emptiness check and for the generic function-call branch. The
                            // raw JSON value selects the expression shape further down.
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

                        VariableInfo targetVariableInfo = new VariableInfo();
                        JsonNode targetNode = childNode.get("targetValue");
                        if (targetNode != null && !targetNode.isNull()) {
                            // Literal target value. Its text form goes into valueText, and value
                            // holds the form used in the expression: unquoted for numbers and
                            // booleans, single-quoted for text.
                            if (targetNode.has("value")) {
                                JsonNode targetValueNode = targetNode.get("value");
                                targetVariableInfo.setValueText(targetValueNode.asText());
                                targetVariableInfo.setVariableType("value");
                                boolean hasNonTextTargetType = false;
                                if (targetNode.has("type") && !targetNode.get("type").isNull()) {
                                    targetVariableInfo.setType(targetNode.get("type").asText());
                                    // An explicit "number" or "boolean" type means the value is
                                    // written unquoted. For example, type boolean with value true
                                    // gives "true".
                                    if ("number".equalsIgnoreCase(targetVariableInfo.getType()) || "boolean".equalsIgnoreCase(targetVariableInfo.getType())) {
                                        hasNonTextTargetType = true;
                                    }
                                }
                                // Without an explicit type, any text NumberUtils can parse is
                                // treated as a number. A value of 5 with no type becomes type
                                // "number" and stays unquoted as "5". An explicit "string" type
                                // skips this step, so the value stays text.
                                if (!hasNonTextTargetType && !"string".equalsIgnoreCase(targetVariableInfo.getType()) && NumberUtils.isCreatable(targetVariableInfo.getValueText())) {
                                    hasNonTextTargetType = true;
                                    targetVariableInfo.setType("number");
                                }

                                if (hasNonTextTargetType) {
                                    targetVariableInfo.setValue(targetVariableInfo.getValueText());
                                } else {
                                    // Reached for explicit "string" types or non-numeric text. A
                                    // numeric JSON node typed "string" is quoted, so 5 becomes
                                    // "'5'". A numeric node with some other type is written as is.
                                    if (targetValueNode.isNumber()) {
                                        if ("string".equalsIgnoreCase(targetVariableInfo.getType())) {
                                            targetVariableInfo.setValue("'" + targetVariableInfo.getValueText() + "'");
                                        } else {
                                            targetVariableInfo.setValue(targetVariableInfo.getValueText());
                                        }
                                    } else {
                                        // Single-parameter operators leave value null, so later
                                        // steps add no target argument.
                                        if (SINGLE_PARAM_OPERATORS.contains(operatorValue)) {
                                            // no target value for the single param operators
                                        } else if ("vars:containsAny".equalsIgnoreCase(operatorValue)) {
                                            // must be contains any, split possible values with comma
                                            String[] values = targetVariableInfo.getValueText().split(",");
                                            StringBuilder targetValueBuilder = new StringBuilder();
                                            for (String value : values) {
                                                if (!targetValueBuilder.isEmpty()) {
                                                    targetValueBuilder.append(",");
                                                }
                                                targetValueBuilder.append("'").append(value).append("'");
                                            }
                                            targetVariableInfo.setValue(targetValueBuilder.toString());
                                        } else {
                                            // Any other text is single-quoted, so "abc" becomes
                                            // "'abc'".
                                            targetVariableInfo.setValue("'" + targetVariableInfo.getValueText() + "'");
                                        }
                                    }
                                }

                            } else {
                                // Variable or constant target. targetTempVariable holds the
                                // expression text for the referenced value before any date
                                // function wraps it.
                                String targetTempVariable = null;
                                if (targetNode.has("variableType")) {
                                    targetVariableInfo.setName(getStringValue("name", targetNode));
                                    targetVariableInfo.setType(getStringValue("type", targetNode));
                                    targetVariableInfo.setVariableType(targetNode.get("variableType").asText());
                                    
                                    // For date constants only "today" and "now" map to helper
                                    // calls. Other constant names leave targetTempVariable null.
                                    if ("flwConstants".equals(targetVariableInfo.getVariableType())) {
                                        if (targetVariableInfo.getName() != null && "date".equals(targetVariableInfo.getType())) {
                                            if ("today".equals(targetVariableInfo.getName())) {
                                                targetTempVariable = DATE_FUNCTION + ".today()";
                                            } else if ("now".equals(targetVariableInfo.getName())) {
                                                targetTempVariable = DATE_FUNCTION + ".now()";
                                            }
                                        }
                                        
                                    } else if ("variable".equals(targetVariableInfo.getVariableType()) && targetVariableInfo.getName() != null) {
                                        targetVariableInfo.setVariableScope(getStringValue("scope", targetNode));
                                        // A non-empty scope is prefixed, so scope "root" with name
                                        // "amount" gives "root.amount". Otherwise the bare name is
                                        // used.
                                        if (targetVariableInfo.getVariableScope() != null && !targetVariableInfo.getVariableScope().isEmpty()) {
                                            targetTempVariable = targetVariableInfo.getVariableScope() + "." + targetVariableInfo.getName();
                                        } else {
                                            targetTempVariable = targetVariableInfo.getName();
                                        }
                                    }
                                }
                                
                                // Only a "relativeDate" function changes the value. Any other
                                // function type leaves value unset, because the else branch below
                                // is skipped whenever functionInfo is present.
                                if (targetNode.has("functionInfo") && targetNode.get("functionInfo").has("type")) {
                                    JsonNode functionInfoNode = targetNode.get("functionInfo");
                                    String functionType = functionInfoNode.get("type").asText();
                                    if ("relativeDate".equals(functionType)) {
                                        // getIntegerValue returns null for absent or non-numeric
                                        // fields, and string concatenation then writes "null". For
                                        // example, days 1 from "today" with no months or years
                                        // gives
                                        // "flwDateFunctionUtils.modifyDate(flwDateFunctionUtils.today(),
                                        // 1, null, null)".
                                        Integer daysValue = getIntegerValue("days", functionInfoNode);
                                        Integer monthsValue = getIntegerValue("months", functionInfoNode);
                                        Integer yearsValue = getIntegerValue("years", functionInfoNode);
                                        
                                        FunctionInfo functionInfo = new FunctionInfo();
                                        functionInfo.setFunctionType(functionType);
                                        // The parameters are recorded with type "integer" so that
                                        // buildConditionJson turns them back into JSON integers.
                                        functionInfo.addParameter("days", "integer", daysValue);
                                        functionInfo.addParameter("months", "integer", monthsValue);
                                        functionInfo.addParameter("years", "integer", yearsValue);
                                        
                                        targetVariableInfo.setFunctionInfo(functionInfo);

                                        if (targetTempVariable != null) {
                                            targetVariableInfo.setValue(DATE_FUNCTION + ".modifyDate(" + targetTempVariable + ", " + daysValue + ", " + monthsValue + ", " + yearsValue + ")");
                                        }
                                    }
                                    
                                } else {
                                    // Without a function the reference text is used directly. It
                                    // stays null when no variableType was given or the constant
                                    // name was not recognized.
                                    targetVariableInfo.setValue(targetTempVariable);
                                }
                            }
                        }

                        if (!StringUtils.isEmpty(sourceVariableName) && !StringUtils.isEmpty(operatorValue)) {
                            // A separator is needed only if real content precedes this leaf. The
                            // first leaf of a nested group (isChildCondition with i == 0) never
                            // gets one, because it sits right after the group's opening
                            // parenthesis.
                            if ((!isChildCondition || i > 0) && expressionBuilder.length() > 0 && hasOtherCharsThanOpeningParenthesis(expressionBuilder)) {
                                expressionBuilder.append(matchOperator);
                            }

                            ExtensionElement conditionExtensionElement = BpmnJsonConverterUtil.createFlowableExtensionElement("condition");
                            // These source fields are read even though they may be absent.
                            // getJsonChildPropertyValue yields null for a missing field, and empty
                            // type and scope are not written as attributes.
                            String sourceVariableType = getJsonChildPropertyValue("sourceValue", "variableType", childNode);
                            String sourceType = getJsonChildPropertyValue("sourceValue", "type", childNode);
                            String sourceScope = getJsonChildPropertyValue("sourceValue", "scope", childNode);
                            
                            BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "sourceVariableType", sourceVariableType);
                            BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "sourceName", sourceVariableName);
                            if (StringUtils.isNotEmpty(sourceType)) {
                                BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "sourceType", sourceType);
                            }
                            if (StringUtils.isNotEmpty(sourceScope)) {
                                // The scope is trimmed before it is stored and before
                                // addVariableToExpression uses it, so " root " produces
                                // "root.amount".
                                sourceScope = sourceScope.trim();
                                BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "sourceScope", sourceScope);
                            }

                            JsonNode outcomeArrayNode = getJsonChildProperty("sourceValue", "outcomeDefinitions", childNode);
                            if (outcomeArrayNode != null && outcomeArrayNode.size() > 0) {
                                for (JsonNode outcomeNode : outcomeArrayNode) {
                                    ExtensionElement outcomeElement = BpmnJsonConverterUtil.createFlowableExtensionElement("outcomeDefinition");
                                    // Each outcome and item entry must have both fields. Their
                                    // text is copied as child elements so that buildConditionJson
                                    // can restore the sourceValue lists.
                                    BpmnJsonConverterUtil.addExtensionAttribute(outcomeElement, "label", outcomeNode.get("label").asText());
                                    BpmnJsonConverterUtil.addExtensionAttribute(outcomeElement, "value", outcomeNode.get("value").asText());
                                    conditionExtensionElement.addChildElement(outcomeElement);
                                }
                            }

                            JsonNode itemArrayNode = getJsonChildProperty("sourceValue", "items", childNode);
                            if (itemArrayNode != null && itemArrayNode.size() > 0) {
                                for (JsonNode itemNode : itemArrayNode) {
                                    ExtensionElement itemElement = BpmnJsonConverterUtil.createFlowableExtensionElement("itemDefinition");
                                    BpmnJsonConverterUtil.addExtensionAttribute(itemElement, "text", itemNode.get("text").asText());
                                    BpmnJsonConverterUtil.addExtensionAttribute(itemElement, "value", itemNode.get("value").asText());
                                    conditionExtensionElement.addChildElement(itemElement);
                                }
                            }

                            // The raw JSON operator is stored rather than the symbol, so a round
                            // trip restores the UI value, for example "greaterThan" and not " > ".
                            BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "operator", operatorJsonValue);

                            // The date form is chosen by the target's type, not the source's. It
                            // accepts both UI names and symbols, and any other operator falls back
                            // to "equals". For example, dueDate lessThan today gives
                            // "flwDateFunctionUtils.compareDates('lessThan', dueDate,
                            // flwDateFunctionUtils.today())".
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

                                // The date branch records only the target's variable type, name,
                                // type and scope, and not a targetValue attribute.
                                // buildConditionJson restores names only for the "flwConstants"
                                // and "variable" kinds.
                                BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetVariableType", targetVariableInfo.getVariableType());
                                BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetName", targetVariableInfo.getName());
                                if (StringUtils.isNotEmpty(targetVariableInfo.getType())) {
                                    BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetType", targetVariableInfo.getType());
                                }
                                if (StringUtils.isNotEmpty(targetVariableInfo.getVariableScope())) {
                                    BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetScope", targetVariableInfo.getVariableScope());
                                }
                                
                                if (targetVariableInfo.getFunctionInfo() != null) {
                                    FunctionInfo functionInfo = targetVariableInfo.getFunctionInfo();
                                    
                                    // Add function info to extension element if it's set
                                    ExtensionElement functionElement = BpmnJsonConverterUtil.createFlowableExtensionElement("function");
                                    BpmnJsonConverterUtil.addExtensionAttribute(functionElement, "type", functionInfo.getFunctionType());
                                    
                                    // Each parameter in the function's map becomes a "parameter"
                                    // child with name, type and value. buildConditionJson reads
                                    // these back using the type.
                                    Iterator<String> variableNameIterator = functionInfo.getParameterMap().keySet().iterator();
                                    while (variableNameIterator.hasNext()) {
                                        String parameterName = variableNameIterator.next();
                                        FunctionInfoParameter parameterInfo = functionInfo.getParameterMap().get(parameterName);
                                        
                                        ExtensionElement parameterElement = BpmnJsonConverterUtil.createFlowableExtensionElement("parameter");
                                        BpmnJsonConverterUtil.addExtensionAttribute(parameterElement, "name", parameterName);
                                        BpmnJsonConverterUtil.addExtensionAttribute(parameterElement, "type", parameterInfo.getType());
                                        BpmnJsonConverterUtil.addExtensionAttribute(parameterElement, "value", parameterInfo.getValue());

                                        functionElement.addChildElement(parameterElement);
                                    }
                                    
                                    conditionExtensionElement.addChildElement(functionElement);
                                }
                                
                            } else if (DEFAULT_COMPARISON_OPERATORS.contains(operatorJsonValue)) {
                                expressionBuilder.append("vars:");
                                String backendFunction = DEFAULT_COMPARISON_OPERATOR_TO_BACKEND_FUNCTION_MAPPING.get(DEFAULT_COMPARISON_OPERATORS.indexOf(operatorJsonValue));
                                expressionBuilder.append(backendFunction);
                                expressionBuilder.append("(");
                                addVariableToExpression(sourceScope, sourceVariableName, expressionBuilder);
                                expressionBuilder.append(", ");
                                addTargetVariableToExpression(targetVariableInfo, expressionBuilder, conditionExtensionElement);
                                expressionBuilder.append(")");
                                
                            } else if (SINGLE_PARAM_OPERATORS.contains(operatorJsonValue)) {
                                // For these operators operatorValue equals the raw JSON text,
                                // because none of them is one of the six renamed defaults. For
                                // example, "vars:exists" gives "vars:exists(amount)".
                                expressionBuilder.append(operatorValue);
                                expressionBuilder.append("(");
                                addVariableToExpression(sourceScope, sourceVariableName, expressionBuilder);
                                expressionBuilder.append(")");
                                
                            } else if (BASIC_OPERATORS.contains(operatorJsonValue)) {
                                // Infix form, for example ">=" gives "amount >= 5".
                                addVariableToExpression(sourceScope, sourceVariableName, expressionBuilder);
                                expressionBuilder.append(" ").append(operatorJsonValue).append(" ");
                                addTargetVariableToExpression(targetVariableInfo, expressionBuilder, conditionExtensionElement);

                            } else {
                                // Any other operator is written as a function call. The target
                                // argument is added only when a value was built, for example
                                // "vars:containsAny(tags, 'a','b')" or "fn(amount)".
                                expressionBuilder.append(operatorValue);
                                expressionBuilder.append("(");
                                addVariableToExpression(sourceScope, sourceVariableName, expressionBuilder);
                                if (StringUtils.isNotEmpty(targetVariableInfo.getValue())) {
                                    expressionBuilder.append(", ");
                                    addTargetVariableToExpression(targetVariableInfo, expressionBuilder, conditionExtensionElement);
                                }
                                expressionBuilder.append(")");
                            }
                            
                            conditionGroupExtensionElement.addChildElement(conditionExtensionElement);
                        }
                    }
                }
            }
        }
        return conditionGroupExtensionElement;
    }

    /**
     * Returns the text of node.parentPropertyName.childPropertyName, or null if the parent is
     * missing or JSON null, or the child is absent. A child that is present but JSON null yields
     * Jackson's text "null", unlike getStringValue, which returns null in that case.
     */
    protected static String getJsonChildPropertyValue(String parentPropertyName, String childPropertyName, JsonNode node) {
        String value = null;
        JsonNode childNode = node.get(parentPropertyName);
        if (childNode != null && !childNode.isNull()) {
            if (childNode.has(childPropertyName)) {
                value = childNode.get(childPropertyName).asText();
            }
        }
        return value;
    }
    
    /**
     * Same lookup as getJsonChildPropertyValue, but returns the child node itself so that arrays
     * such as "outcomeDefinitions" and "items" can be iterated.
     */
    protected static JsonNode getJsonChildProperty(String parentPropertyName, String childPropertyName, JsonNode node) {
        JsonNode valueNode = null;
        JsonNode childNode = node.get(parentPropertyName);
        if (childNode != null && !childNode.isNull()) {
            if (childNode.has(childPropertyName)) {
                valueNode = childNode.get(childPropertyName);
            }
        }
        return valueNode;
    }

    /**
     * Writes one group as "match" plus a "children" array, keeping the element order. Child
     * elements marked as groups recurse into their own object. Expects a non-null list of
     * condition children: buildConditionBuilderJson checks this for the top level, and
     * processConditionBuilderJson attaches nested groups only when they hold children.
     */
    protected static void buildConditionJson(ObjectNode conditionNode, ExtensionElement conditionGroupElement) {

        String matchValue = conditionGroupElement.getAttributeValue(null, "match");
        List<ExtensionElement> conditionElements = conditionGroupElement.getChildElements().get("condition");
        conditionNode.put("match", matchValue);
        ArrayNode conditionArrayNode = conditionNode.putArray("children");
        for (ExtensionElement conditionElement : conditionElements) {
            ObjectNode conditionItemNode = conditionArrayNode.addObject();
            if ("true".equalsIgnoreCase(conditionElement.getAttributeValue(null, "group"))) {
                buildConditionJson(conditionItemNode, conditionElement);
                continue;
            }
            
            String expressionValue = conditionElement.getAttributeValue(null, "expressionValue");
            // A raw expression leaf is restored as a plain "expression" text, and its source,
            // operator and target fields are not written.
            if (StringUtils.isNotEmpty(expressionValue)) {
                // If only a plain expression is used, no need to process the rest of the UI model
                conditionItemNode.put("expression", expressionValue);
                
            } else {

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

                String operatorValue = conditionElement.getAttributeValue(null, "operator");
                conditionItemNode.put("operator", operatorValue);

                String targetName = conditionElement.getAttributeValue(null, "targetName");
                String targetVariableType = conditionElement.getAttributeValue(null, "targetVariableType");
                String targetValue = conditionElement.getAttributeValue(null, "targetValue");
                String targetType = conditionElement.getAttributeValue(null, "targetType");
                String targetScope = conditionElement.getAttributeValue(null, "targetScope");

                ObjectNode targetNode = conditionItemNode.putObject("targetValue");
                targetNode.put("variableType", targetVariableType);
                
                // Variable and constant targets get their name back, plus at most one function.
                // Only the first "function" element is read, and each parameter is converted to a
                // JSON value using its "type" attribute.
                if ("flwConstants".equalsIgnoreCase(targetVariableType) || "variable".equalsIgnoreCase(targetVariableType)) {
                    targetNode.put("name", targetName);

                    // handle function if needed
                    List<ExtensionElement> functionElements = conditionElement.getChildElements().get("function");
                    if (functionElements != null && functionElements.size() > 0) {

                        // only a single function is supported
                        ExtensionElement functionElement = functionElements.get(0);
                        ObjectNode functionNode = targetNode.putObject("functionInfo");
                        functionNode.put("type", functionElement.getAttributeValue(null, "type"));

                        List<ExtensionElement> parameterElements = functionElement.getChildElements().get("parameter");
                        if (parameterElements != null && parameterElements.size() > 0) {
                            for (ExtensionElement parameterElement : parameterElements) {
                                String parameterName = parameterElement.getAttributeValue(null, "name");
                                String parameterValue = parameterElement.getAttributeValue(null, "value");
                                String parameterType = parameterElement.getAttributeValue(null, "type");

                                // A parameter without a value becomes JSON null. For example, a
                                // relativeDate with only days set comes back as days 1, months
                                // null and years null.
                                if (parameterValue == null) {
                                    functionNode.putNull(parameterName);
                                } else if ("integer".equals(parameterType)) {
                                    functionNode.put(parameterName, Integer.valueOf(parameterValue));
                                } else if ("long".equals(parameterType)) {
                                    functionNode.put(parameterName, Long.valueOf(parameterValue));
                                } else if ("boolean".equals(parameterType)) {
                                    functionNode.put(parameterName, Boolean.valueOf(parameterValue));
                                } else { // default to string
                                    functionNode.put(parameterName, parameterValue);
                                }
                            }
                        }
                    }
                
                } else if ("value".equalsIgnoreCase(targetVariableType) && "number".equalsIgnoreCase(targetType)) {
                    // Numeric literals with a '.' or ',' are written as a JSON double, and all
                    // others as a long. For example, "3.5" becomes 3.5 and "7" becomes 7.
                    if (targetValue.contains(".") || targetValue.contains(",")) {
                        targetNode.put("value", Double.valueOf(targetValue));
                    } else {
                        targetNode.put("value", Long.valueOf(targetValue));
                    }
                
                } else if ("value".equalsIgnoreCase(targetVariableType)) {
                    // Other literal values are written back as text without the quotes that were
                    // added to the expression.
                    targetNode.put("value", targetValue);
                }
                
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
     * Writes "scope.name", except when the scope is empty or "self", where only the name is
     * written. For example, scope "parent" with name "amount" gives "parent.amount", and scope
     * "self" gives "amount".
     */
    protected static void addVariableToExpression(String scope, String variableName, StringBuilder expressionBuilder) {
        if (StringUtils.isNotEmpty(scope) && !Objects.equals(scope, "self")) {
            expressionBuilder.append(scope);
            expressionBuilder.append(".");
        }
        expressionBuilder.append(variableName);
    }
    
    /**
     * Appends the target value and records its target attributes only when a value was built. When
     * the value is empty, nothing is appended and no target attributes are stored on the element.
     * targetValue stores the unquoted text, for example "abc" rather than "'abc'".
     */
    protected static void addTargetVariableToExpression(VariableInfo variableInfo, StringBuilder expressionBuilder, ExtensionElement conditionExtensionElement) {
        if (StringUtils.isNotEmpty(variableInfo.getValue())) {
            BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetVariableType", variableInfo.getVariableType());
            BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetName", variableInfo.getName());
            BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetValue", variableInfo.getValueText());
            if (StringUtils.isNotEmpty(variableInfo.getType())) {
                BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetType", variableInfo.getType());
            }
            if (StringUtils.isNotEmpty(variableInfo.getVariableScope())) {
                BpmnJsonConverterUtil.addExtensionAttribute(conditionExtensionElement, "targetScope", variableInfo.getVariableScope());
            }
            expressionBuilder.append(variableInfo.getValue());
        }
    }

    /**
     * Returns false if the builder ends with "(" or contains only '(' and spaces. Otherwise it
     * returns true. For example, "((" and "( " give false, while "(a" and "x && (b)" give true.
     * The first check assumes a non-empty builder, which every caller ensures by checking the
     * length first.
     */
    protected static boolean hasOtherCharsThanOpeningParenthesis(StringBuilder expressionBuilder) {
        if (expressionBuilder.charAt(expressionBuilder.length() - 1) == '(') {
            return false;
        } else {
            for (int i = 0; i < expressionBuilder.length(); i++) {
                if (expressionBuilder.charAt(i) != '(' && expressionBuilder.charAt(i) != ' ') {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Returns the text of the property, or null if it is absent or JSON null.
     */
    protected static String getStringValue(String propertyName, JsonNode node) {
        String stringValue = null;
        if (node.has(propertyName) && !node.get(propertyName).isNull()) {
            stringValue = node.get(propertyName).asText();
        }
        return stringValue;
    }
    
    /**
     * Returns the property as an Integer only if it is a JSON number, so the text "3" gives null.
     * A fractional number is truncated by asInt, so 2.7 gives 2.
     */
    protected static Integer getIntegerValue(String propertyName, JsonNode node) {
        Integer integerValue = null;
        if (node.has(propertyName) && !node.get(propertyName).isNull()) {
            JsonNode nodeValue = node.get(propertyName);
            if (nodeValue.isNumber()) {
                integerValue = nodeValue.asInt();
            }
        }
        return integerValue;
    }
}
