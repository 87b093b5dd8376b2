package com.customer.stubs.idp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stands in for the Microsoft Graph v1.0 directory queries the design program's Graph client sends
 * (base URL http://localhost:PORT/v1.0): /users, /groups, /groups/{id}/transitiveMembers/microsoft.graph.user,
 * /users/{id or userPrincipalName}/transitiveMemberOf/microsoft.graph.group, each also with /$count
 * (plain-text number). Query options: $filter ({@link ODataExpression}), $search ("attr:value" terms,
 * matching words that start with the value), $select, $orderby, $top (default 100, at most 999) with
 * @odata.nextLink paging, $count=true. $search and counting need the header ConsistencyLevel: eventual.
 * A bearer token from this provider's token endpoint is required; errors use Graph's error body.
 */
class GraphApi {

    private static final Set<String> HIDDEN = Set.of("password", "members");

    private final IdentityProviderServer idp;

    GraphApi(IdentityProviderServer idp) {
        this.idp = idp;
    }

    void handle(HttpExchange ex, String path) throws IOException {
        // Any unexpired token this provider signed is accepted, whatever its audience or scope,
        // unlike Graph, which also checks that the token was issued for it and grants the
        // permission the query needs.
        if (idp.verify(ex) == null) {
            error(ex, 401, "InvalidAuthenticationToken", "Access token validation failure.");
            return;
        }
        List<String> segments = new ArrayList<>(List.of(path.substring(1).split("/")));
        boolean countOnly = segments.get(segments.size() - 1).equals("$count");
        if (countOnly) {
            segments.remove(segments.size() - 1);
        }
        Collection source = collection(segments);
        if (source == null) {
            error(ex, 400, "Request_BadRequest", "Unsupported resource path " + path);
            return;
        }
        if (source.items == null) {
            error(ex, 404, "Request_ResourceNotFound",
                    "Resource '" + segments.get(1) + "' does not exist or one of its queried reference-property objects are not present.");
            return;
        }
        Map<String, String> params = IdentityProviderServer.params(ex);
        boolean eventual = "eventual".equals(ex.getRequestHeaders().getFirst("ConsistencyLevel"));
        if (!eventual && (countOnly || params.containsKey("$search") || params.containsKey("$count"))) {
            error(ex, 400, "Request_UnsupportedQuery", "$search and $count require the ConsistencyLevel header set to 'eventual'.");
            return;
        }
        List<JsonNode> items = new ArrayList<>();
        try {
            Predicate<JsonNode> filter = params.containsKey("$filter") ? ODataExpression.filter(params.get("$filter")) : n -> true;
            Predicate<JsonNode> search = params.containsKey("$search") ? ODataExpression.search(params.get("$search")) : n -> true;
            for (JsonNode item : source.items) {
                if (filter.test(item) && search.test(item)) {
                    items.add(item);
                }
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, "Request_UnsupportedQuery", e.getMessage());
            return;
        }
        if (countOnly) {
            IdentityProviderServer.send(ex, 200, "text/plain", String.valueOf(items.size()));
            return;
        }
        if (params.containsKey("$orderby")) {
            Comparator<JsonNode> order = (a, b) -> 0;
            for (String clause : params.get("$orderby").split(",")) {
                String[] parts = clause.trim().split("\\s+");
                Comparator<JsonNode> byAttribute = Comparator.comparing(n -> n.path(parts[0]).asText("").toLowerCase());
                order = order.thenComparing(parts.length > 1 && parts[1].equals("desc") ? byAttribute.reversed() : byAttribute);
            }
            items.sort(order);
        }
        int top = Integer.parseInt(params.getOrDefault("$top", "100"));
        if (top < 1 || top > 999) {
            error(ex, 400, "Request_BadRequest", "Invalid page size specified: '" + top + "'. Must be between 1 and 999 inclusive.");
            return;
        }
        // $skiptoken here is the plain item offset, for example 100 for the second page at
        // $top=100, unlike Graph, whose skip tokens are opaque values that clients must not build
        // themselves.
        int skip = Integer.parseInt(params.getOrDefault("$skiptoken", "0"));
        ObjectNode body = IdentityProviderServer.MAPPER.createObjectNode();
        body.put("@odata.context", idp.getIssuer() + "/v1.0/$metadata#" + source.type);
        if ("true".equals(params.get("$count"))) {
            body.put("@odata.count", items.size());
        }
        if (skip + top < items.size()) {
            String query = ex.getRequestURI().getRawQuery().replaceAll("&?\\$skiptoken=\\d+", "");
            body.put("@odata.nextLink", idp.getIssuer() + "/v1.0" + path + "?" + query + "&$skiptoken=" + (skip + top));
        }
        ArrayNode value = body.putArray("value");
        // Without $select, every stored field except password and members is returned, unlike
        // Graph, which then returns only its default property set.
        List<String> select = params.containsKey("$select") ? List.of(params.get("$select").split(",")) : null;
        for (JsonNode item : items.subList(Math.min(skip, items.size()), Math.min(skip + top, items.size()))) {
            ObjectNode out = value.addObject();
            for (Iterator<Map.Entry<String, JsonNode>> fields = item.fields(); fields.hasNext(); ) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (!HIDDEN.contains(field.getKey()) && (select == null || select.contains(field.getKey()))) {
                    out.set(field.getKey(), field.getValue());
                }
            }
        }
        IdentityProviderServer.json(ex, 200, body);
    }

    /**
     * The objects a path names; items is null when the path's user or group does not exist, and
     * the result null when the path is not one of the supported ones.
     */
    private Collection collection(List<String> segments) {
        if (segments.equals(List.of("users"))) {
            return new Collection("users", idp.data.path("users"));
        }
        if (segments.equals(List.of("groups"))) {
            return new Collection("groups", idp.data.path("groups"));
        }
        if (segments.size() == 4 && segments.get(0).equals("groups") && segments.get(2).equals("transitiveMembers")
                && segments.get(3).equals("microsoft.graph.user")) {
            JsonNode group = idp.groupById(segments.get(1));
            return new Collection("users", group == null ? null : idp.usersIn(group));
        }
        if (segments.size() == 4 && segments.get(0).equals("users") && segments.get(2).equals("transitiveMemberOf")
                && segments.get(3).equals("microsoft.graph.group")) {
            JsonNode user = idp.userById(segments.get(1));
            return new Collection("groups", user == null ? null : idp.groupsOf(user.path("id").asText()));
        }
        return null;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        ObjectNode body = IdentityProviderServer.MAPPER.createObjectNode();
        body.putObject("error").put("code", code).put("message", message);
        IdentityProviderServer.json(ex, status, body);
    }

    private record Collection(String type, Iterable<JsonNode> items) {
    }
}
