package com.customer.stubs.idp;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stands in for Microsoft Graph's reading of the $filter and $search query options, as far as the
 * design program's Graph client writes them. $filter: and, or, not, parentheses, eq, ne, gt, ge,
 * lt, le (string values compare without case), in [..], startsWith(attr,'v') and
 * attr/any(c:c eq 'v'). $search: "attr:value" terms with AND, OR and parentheses; a term matches
 * when the attribute or one of its words starts with the value, without case. Anything else is
 * refused with IllegalArgumentException.
 */
final class ODataExpression {

    private final List<String[]> tokens = new ArrayList<>();
    private int pos;

    private ODataExpression(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if ("(),[]/:".indexOf(c) >= 0) {
                tokens.add(new String[] { "p", String.valueOf(c) });
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                i++;
                while (i < text.length()) {
                    char d = text.charAt(i);
                    if (c == '"' && d == '\\' && i + 1 < text.length()) {
                        value.append(text.charAt(i + 1));
                        i += 2;
                    } else if (d == c && c == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        value.append(d);
                        i += 2;
                    } else if (d == c) {
                        break;
                    } else {
                        value.append(d);
                        i++;
                    }
                }
                tokens.add(new String[] { "s", value.toString() });
                i++;
            } else {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_.@-$".indexOf(text.charAt(i)) >= 0
                        || (text.charAt(i) == ':' && Character.isDigit(text.charAt(start))))) {
                    i++;
                }
                if (i == start) {
                    throw new IllegalArgumentException("Unexpected character '" + c + "' in " + text);
                }
                tokens.add(new String[] { "w", text.substring(start, i) });
            }
        }
    }

    static Predicate<JsonNode> filter(String text) {
        ODataExpression parser = new ODataExpression(text);
        Predicate<JsonNode> result = parser.or(false);
        parser.expectEnd(text);
        return result;
    }

    static Predicate<JsonNode> search(String text) {
        ODataExpression parser = new ODataExpression(text);
        Predicate<JsonNode> result = parser.or(true);
        parser.expectEnd(text);
        return result;
    }

    private Predicate<JsonNode> or(boolean search) {
        Predicate<JsonNode> left = and(search);
        while (nextIs("w", search ? "OR" : "or")) {
            left = left.or(and(search));
        }
        return left;
    }

    private Predicate<JsonNode> and(boolean search) {
        Predicate<JsonNode> left = search ? searchPrimary() : unary();
        while (nextIs("w", search ? "AND" : "and")) {
            left = left.and(search ? searchPrimary() : unary());
        }
        return left;
    }

    private Predicate<JsonNode> unary() {
        if (nextIs("w", "not")) {
            return unary().negate();
        }
        if (nextIs("p", "(")) {
            Predicate<JsonNode> inner = or(false);
            expect("p", ")");
            return inner;
        }
        String attribute = expect("w", null);
        if (attribute.equals("startsWith") && nextIs("p", "(")) {
            String name = expect("w", null);
            expect("p", ",");
            String prefix = literal();
            expect("p", ")");
            return node -> text(node.path(name)) != null && text(node.path(name)).toLowerCase().startsWith(prefix.toLowerCase());
        }
        if (nextIs("p", "/")) {
            expect("w", "any");
            expect("p", "(");
            // The lambda's variable names are read but not compared, so any(c:d eq 'v') is read as
            // any(c:c eq 'v'), where Graph refuses a variable that the lambda did not declare.
            expect("w", null);
            expect("p", ":");
            expect("w", null);
            String operator = expect("w", null);
            String value = literal();
            expect("p", ")");
            return node -> {
                for (JsonNode element : node.path(attribute)) {
                    if (compare(element, operator, value)) {
                        return true;
                    }
                }
                return false;
            };
        }
        String operator = expect("w", null);
        if (operator.equals("in")) {
            expect("p", "[");
            List<String> values = new ArrayList<>();
            do {
                values.add(literal());
            } while (nextIs("p", ","));
            expect("p", "]");
            return node -> values.stream().anyMatch(value -> compare(node.path(attribute), "eq", value));
        }
        String value = literal();
        return node -> compare(node.path(attribute), operator, value);
    }

    private Predicate<JsonNode> searchPrimary() {
        if (nextIs("p", "(")) {
            Predicate<JsonNode> inner = or(true);
            expect("p", ")");
            return inner;
        }
        String term = expect("s", null);
        int colon = term.indexOf(':');
        if (colon < 1) {
            throw new IllegalArgumentException("Syntax error: search term " + term + " has no property name");
        }
        String attribute = term.substring(0, colon);
        String value = term.substring(colon + 1).toLowerCase();
        return node -> {
            String actual = text(node.path(attribute));
            if (actual == null) {
                return false;
            }
            actual = actual.toLowerCase();
            if (actual.startsWith(value)) {
                return true;
            }
            for (String word : actual.split("[^\\p{L}\\p{N}]+")) {
                if (word.startsWith(value)) {
                    return true;
                }
            }
            return false;
        };
    }

    private static boolean compare(JsonNode node, String operator, String value) {
        String actual = text(node);
        switch (operator) {
            case "eq":
                return value == null ? actual == null : actual != null && actual.equalsIgnoreCase(value);
            case "ne":
                return !compare(node, "eq", value);
            case "gt", "ge", "lt", "le":
                if (actual == null || value == null) {
                    return false;
                }
                int order = node.isNumber() ? Double.compare(node.asDouble(), Double.parseDouble(value)) : actual.compareTo(value);
                return switch (operator) {
                    case "gt" -> order > 0;
                    case "ge" -> order >= 0;
                    case "lt" -> order < 0;
                    default -> order <= 0;
                };
            default:
                throw new IllegalArgumentException("Unsupported operator " + operator);
        }
    }

    private static String text(JsonNode node) {
        return node.isMissingNode() || node.isNull() ? null : node.asText();
    }

    /**
     * A quoted string, or a bare number, boolean or date; null for the word null.
     */
    private String literal() {
        String[] token = next();
        if (token[0].equals("s")) {
            return token[1];
        }
        if (token[0].equals("w")) {
            return token[1].equals("null") ? null : token[1];
        }
        throw new IllegalArgumentException("Expected a value but found " + token[1]);
    }

    private boolean nextIs(String kind, String text) {
        if (pos < tokens.size() && tokens.get(pos)[0].equals(kind) && tokens.get(pos)[1].equals(text)) {
            pos++;
            return true;
        }
        return false;
    }

    private String expect(String kind, String text) {
        String[] token = next();
        if (!token[0].equals(kind) || (text != null && !token[1].equals(text))) {
            throw new IllegalArgumentException("Syntax error: '" + token[1] + "' where " + (text != null ? "'" + text + "'" : "a name")
                    + " was expected");
        }
        return token[1];
    }

    private String[] next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Syntax error: the expression ends too early");
        }
        return tokens.get(pos++);
    }

    private void expectEnd(String text) {
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Syntax error: '" + tokens.get(pos)[1] + "' is not expected in " + text);
        }
    }
}
