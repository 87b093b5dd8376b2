/*
 * Wraps one JDK HttpClient pointed at the test server's port. A CookieManager sends cookies set by
 * earlier answers (session, CSRF, remember-me) back on later calls through the same instance.
 * Helpers layer HTTP Basic credentials and a JSON content type over the basic send, read a stored
 * cookie, or parse a body as JSON. Answers of any status are returned to the caller, not thrown,
 * so tests assert on 4xx and 5xx codes directly.
 */
package com.customer.design.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP calls to the test program with a cookie store of their own; answers keep whatever status
 * they have.
 */
class DesignHttp {

    static final String JSON_TYPE = "application/json";

    /**
     * The default CookieManager policy accepts cookies only from the server that sent them, which
     * here is always the local test server.
     */
    final CookieManager cookies = new CookieManager();
    final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
    final String base;

    DesignHttp(int port) {
        this.base = "http://localhost:" + port;
    }

    /**
     * headers holds alternating names and values, e.g. "Content-Type", "text/plain". A null body
     * sends none at all.
     */
    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        // The builder's headers method rejects an empty array, so it is called only when pairs
        // were given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), BodyHandlers.ofString());
    }

    /** A call as the given user with HTTP Basic, the body (if any) sent as JSON. */
    HttpResponse<String> as(String user, String password, String method, String path, String json) throws Exception {
        return json == null ? send(method, path, null, "Authorization", basic(user, password))
                : send(method, path, json, "Authorization", basic(user, password), "Content-Type", JSON_TYPE);
    }

    HttpResponse<String> admin(String method, String path, String json) throws Exception {
        return as("admin", "test", method, path, json);
    }

    /**
     * Returns the first stored cookie with that name, whatever its path, or null when the server
     * has set none.
     */
    String cookie(String name) {
        return cookies.getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals(name))
                .map(HttpCookie::getValue).findFirst().orElse(null);
    }

    static String basic(String user, String password) {
        // Encodes "user:password" as UTF-8 then Base64; for user u and password p, "u:p" becomes
        // "Basic dTpw".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static JsonNode json(HttpResponse<String> response) throws IOException {
        // Parses the whole body, so a body that is not JSON throws an IOException.
        return new ObjectMapper().readTree(response.body());
    }
}
