// Stands in for the Salesforce REST API that the design program's model generator calls
// (PackageModelGeneratorResource /generate/salesforce..., SalesforceConnectionService): describe global
// GET /services/data/{apiVersion}/sobjects, sobject describe GET /services/data/{apiVersion}/sobjects/{name}/describe,
// and the OAuth2 token endpoint POST /services/oauth2/token (client credentials) for a connected app.
// Answers come from salesforce-data.json. It also serves /openapi.json, an OpenAPI spec of these paths,
// for the OpenAPI generator with flowable.design.generator.open-api.resolve-urls=true.
package com.customer.stubs.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every data call needs "Authorization: Bearer {token}" with the fixed ACCESS_TOKEN or one the token
 * endpoint issued, which takes CLIENT_ID / CLIENT_SECRET as Basic credentials or form fields.
 * Port: -Dsalesforce.port (default 8097; 0 picks a free one).
 */
public class SalesforceServer {

    /**
     * Any client may send this fixed token as a Bearer token without calling the token endpoint,
     * which Salesforce does not allow, since it issues its access tokens per session.
     */
    public static final String ACCESS_TOKEN = "stand-in-access-token";
    public static final String CLIENT_ID = "design";
    public static final String CLIENT_SECRET = "design-secret";

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final Pattern DATA_PATH = Pattern.compile("/services/data/v\\d+\\.\\d+/sobjects(?:/([^/]+)/describe)?/?");

    protected final Map<String, JsonNode> describes = new LinkedHashMap<>();
    /**
     * Issued tokens are kept for the life of the process and never expire or get revoked here,
     * unlike Salesforce sessions, which time out.
     */
    protected final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static HttpServer start(int port) throws IOException {
        SalesforceServer salesforce = new SalesforceServer();
        try (InputStream in = SalesforceServer.class.getResourceAsStream("/salesforce-data.json")) {
            MAPPER.readTree(in).path("sobjects").forEach(describe -> salesforce.describes.put(describe.path("name").asText(), describe));
        }
        salesforce.tokens.add(ACCESS_TOKEN);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", salesforce::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("salesforce.port", 8097));
        System.out.println("Salesforce REST API stand-in on http://localhost:" + server.getAddress().getPort());
    }

    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if ("POST".equals(method) && "/services/oauth2/token".equals(path)) {
                token(exchange);
            } else if ("GET".equals(method) && "/openapi.json".equals(path)) {
                ObjectNode spec;
                try (InputStream in = SalesforceServer.class.getResourceAsStream("/openapi.json")) {
                    spec = (ObjectNode) MAPPER.readTree(in);
                }
                spec.putArray("servers").addObject().put("url", "http://" + exchange.getRequestHeaders().getFirst("Host"));
                send(exchange, 200, spec);
            } else {
                Matcher matcher = DATA_PATH.matcher(path);
                if (!"GET".equals(method) || !matcher.matches()) {
                    send(exchange, 404, error("NOT_FOUND", "The requested resource does not exist"));
                } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""))) {
                    send(exchange, 401, error("INVALID_SESSION_ID", "Session expired or invalid"));
                } else if (matcher.group(1) == null) {
                    send(exchange, 200, describeGlobal());
                } else if (describes.containsKey(matcher.group(1))) {
                    send(exchange, 200, describes.get(matcher.group(1)));
                } else {
                    send(exchange, 404, error("NOT_FOUND", "The requested resource does not exist"));
                }
            }
        } finally {
            exchange.close();
        }
    }

    protected JsonNode describeGlobal() {
        // Each entry carries only seven fields copied from the describe, while Salesforce's
        // describe global also lists fields such as keyPrefix, queryable and urls.
        ObjectNode body = MAPPER.createObjectNode().put("encoding", "UTF-8").put("maxBatchSize", 200);
        ArrayNode sobjects = body.putArray("sobjects");
        describes.values().forEach(describe -> {
            ObjectNode sobject = sobjects.addObject();
            for (String field : new String[] { "name", "label", "labelPlural", "custom", "createable", "updateable", "deletable" }) {
                sobject.set(field, describe.get(field));
            }
        });
        return body;
    }

    protected void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                : form.get("client_id") + ":" + form.get("client_secret");
        if (!"client_credentials".equals(form.get("grant_type"))) {
            send(exchange, 400, MAPPER.createObjectNode().put("error", "unsupported_grant_type").put("error_description", "grant type not supported"));
        } else if (!(CLIENT_ID + ":" + CLIENT_SECRET).equals(URLDecoder.decode(credentials, StandardCharsets.UTF_8))) {
            send(exchange, 400, MAPPER.createObjectNode().put("error", "invalid_client").put("error_description", "invalid client credentials"));
        } else {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            // The reply has no id or signature field, which Salesforce includes in its token
            // response.
            send(exchange, 200, MAPPER.createObjectNode().put("access_token", token).put("token_type", "Bearer")
                    .put("instance_url", "http://" + exchange.getRequestHeaders().getFirst("Host"))
                    .put("issued_at", String.valueOf(System.currentTimeMillis())));
        }
    }

    protected static JsonNode error(String errorCode, String message) {
        ArrayNode errors = MAPPER.createArrayNode();
        errors.addObject().put("message", message).put("errorCode", errorCode);
        return errors;
    }

    protected static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
