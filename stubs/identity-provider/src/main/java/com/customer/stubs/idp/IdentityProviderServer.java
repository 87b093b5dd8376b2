package com.customer.stubs.idp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for two outside services of the design program that cannot be had here:
 * <ul>
 * <li>an OpenID Connect sign-in provider (the customer's OAuth2/OIDC server): discovery document,
 * authorize (login form, then a code for the redirect URI), token (authorization_code and
 * client_credentials grants), jwks and userinfo. Tokens are RS256 JWTs signed with a key made at start.</li>
 * <li>Microsoft Graph v1.0 users and groups queries under /v1.0 (see {@link GraphApi}), which need a
 * bearer token from this provider's token endpoint.</li>
 * </ul>
 * Clients, users (with passwords) and groups come from identity-provider.json on the classpath or the
 * file named by -Didp.data. Port: -Didp.port (default 9085; 0 picks a free one). The issuer is
 * http://localhost:PORT. Registered redirect URIs are not checked; the token request must repeat the
 * redirect URI of its authorize request and, when that sent an S256 code_challenge, its code_verifier.
 */
public class IdentityProviderServer {

    static final ObjectMapper MAPPER = new ObjectMapper();

    final JsonNode data;
    final RSAKey key;
    final HttpServer server;
    final String issuer;
    final GraphApi graph;
    final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();

    IdentityProviderServer(JsonNode data, int port) throws IOException, JOSEException {
        this.data = data;
        this.key = new RSAKeyGenerator(2048).keyID("idp-" + UUID.randomUUID()).generate();
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.issuer = "http://localhost:" + server.getAddress().getPort();
        this.graph = new GraphApi(this);
        server.createContext("/", exchange -> {
            try (exchange) {
                route(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
    }

    public static IdentityProviderServer start(int port) throws IOException, JOSEException {
        String file = System.getProperty("idp.data");
        try (InputStream in = file != null ? Files.newInputStream(Path.of(file))
                : IdentityProviderServer.class.getResourceAsStream("/identity-provider.json")) {
            return new IdentityProviderServer(MAPPER.readTree(in), port);
        }
    }

    public static void main(String[] args) throws Exception {
        IdentityProviderServer idp = start(Integer.getInteger("idp.port", 9085));
        System.out.println("Identity provider " + idp.getIssuer() + " (Graph at " + idp.getIssuer() + "/v1.0)");
    }

    public String getIssuer() {
        return issuer;
    }

    public void stop() {
        server.stop(0);
    }

    void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/v1.0/")) {
            graph.handle(ex, path.substring("/v1.0".length()));
        } else if (path.equals("/.well-known/openid-configuration")) {
            discovery(ex);
        } else if (path.equals("/authorize")) {
            authorize(ex);
        } else if (path.equals("/token") && ex.getRequestMethod().equals("POST")) {
            token(ex);
        } else if (path.equals("/jwks")) {
            send(ex, 200, "application/json", new JWKSet(key.toPublicJWK()).toString());
        } else if (path.equals("/userinfo")) {
            userinfo(ex);
        } else {
            send(ex, 404, "text/plain", "Not found: " + path);
        }
    }

    void discovery(HttpExchange ex) throws IOException {
        ObjectNode doc = MAPPER.createObjectNode();
        doc.put("issuer", issuer);
        doc.put("authorization_endpoint", issuer + "/authorize");
        doc.put("token_endpoint", issuer + "/token");
        doc.put("jwks_uri", issuer + "/jwks");
        doc.put("userinfo_endpoint", issuer + "/userinfo");
        doc.putArray("response_types_supported").add("code");
        doc.putArray("grant_types_supported").add("authorization_code").add("client_credentials");
        doc.putArray("subject_types_supported").add("public");
        doc.putArray("id_token_signing_alg_values_supported").add("RS256");
        doc.putArray("scopes_supported").add("openid").add("profile").add("email");
        doc.putArray("token_endpoint_auth_methods_supported").add("client_secret_basic").add("client_secret_post");
        json(ex, 200, doc);
    }

    /**
     * GET shows the login form for the authorization request; POST checks the user's password and
     * sends the browser back to redirect_uri with a one-time code and the state.
     */
    void authorize(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        // An unknown client or missing redirect_uri gets a plain 400 page, as RFC 6749 asks. A
        // response_type other than code also gets that page, where RFC 6749 sends the browser back
        // to redirect_uri with error=unsupported_response_type.
        if (client(params.get("client_id")) == null || !"code".equals(params.get("response_type"))
                || params.get("redirect_uri") == null) {
            send(ex, 400, "text/plain", "invalid_request: unknown client_id, no redirect_uri or response_type not code");
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            loginForm(ex, 200, params, "");
            return;
        }
        JsonNode user = findUser(params.get("username"));
        if (user == null || !user.path("password").asText().equals(params.get("password"))) {
            loginForm(ex, 401, params, "<p>Wrong user name or password.</p>");
            return;
        }
        String code = UUID.randomUUID().toString();
        Map<String, String> grant = new HashMap<>(params);
        grant.put("user", user.path("id").asText());
        // Codes stay valid until they are used or the server stops. They have no expiry, unlike
        // RFC 6749, which recommends a code lifetime of at most ten minutes.
        codes.put(code, grant);
        String redirect = params.get("redirect_uri");
        redirect += (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (params.get("state") != null ? "&state=" + enc(params.get("state")) : "");
        ex.getResponseHeaders().set("Location", redirect);
        send(ex, 302, "text/plain", "");
    }

    void loginForm(HttpExchange ex, int status, Map<String, String> params, String message) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>Sign in</h1>").append(message)
                .append("<form method=\"post\" action=\"/authorize\">");
        for (String name : List.of("client_id", "redirect_uri", "response_type", "scope", "state", "nonce")) {
            if (params.get(name) != null) {
                html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                        .append(params.get(name).replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>");
            }
        }
        html.append("User <input name=\"username\"/> Password <input type=\"password\" name=\"password\"/>")
                .append("<button type=\"submit\">Sign in</button></form></body></html>");
        send(ex, status, "text/html", html.toString());
    }

    void token(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String clientId = params.get("client_id");
        String secret = params.get("client_secret");
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            clientId = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
            secret = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : null;
        }
        JsonNode client = client(clientId);
        if (client == null || !client.path("clientSecret").asText().equals(secret)) {
            json(ex, 401, MAPPER.createObjectNode().put("error", "invalid_client"));
            return;
        }
        String scope = params.getOrDefault("scope", "");
        ObjectNode response = MAPPER.createObjectNode().put("token_type", "Bearer").put("expires_in", 3600);
        if ("client_credentials".equals(params.get("grant_type"))) {
            response.put("access_token", sign(new JWTClaimsSet.Builder().subject(clientId).audience(clientId)
                    .claim("scope", scope)));
        } else if ("authorization_code".equals(params.get("grant_type"))) {
            Map<String, String> grant = codes.remove(String.valueOf(params.get("code")));
            if (grant == null || !grant.get("client_id").equals(clientId) || !grant.get("redirect_uri").equals(params.get("redirect_uri"))
                    || (grant.get("code_challenge") != null && !grant.get("code_challenge").equals(s256(params.get("code_verifier"))))) {
                json(ex, 400, MAPPER.createObjectNode().put("error", "invalid_grant"));
                return;
            }
            JsonNode user = userById(grant.get("user"));
            scope = grant.getOrDefault("scope", "");
            response.put("scope", scope);
            response.put("access_token", sign(userClaims(user).audience(clientId).claim("scope", scope)));
            if (Set.of(scope.split(" ")).contains("openid")) {
                response.put("id_token", sign(userClaims(user).audience(clientId).claim("nonce", grant.get("nonce"))));
            }
        } else {
            json(ex, 400, MAPPER.createObjectNode().put("error", "unsupported_grant_type"));
            return;
        }
        json(ex, 200, response);
    }

    void userinfo(HttpExchange ex) throws IOException {
        JWTClaimsSet claims = verify(ex);
        // Any token this provider signed for a user is taken here, an id_token as well as an
        // access token, where OpenID Connect UserInfo expects an access token.
        JsonNode user = claims != null ? userById(claims.getSubject()) : null;
        if (user == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            json(ex, 401, MAPPER.createObjectNode().put("error", "invalid_token"));
            return;
        }
        json(ex, 200, MAPPER.readTree(userClaims(user).build().toString()));
    }

    /**
     * The standard profile claims of a user, with the object ids of all groups it is a member of,
     * directly or through other groups, in "groups" (as Entra ID's groups claim).
     */
    JWTClaimsSet.Builder userClaims(JsonNode user) {
        List<String> groups = new ArrayList<>();
        for (JsonNode group : groupsOf(user.path("id").asText())) {
            groups.add(group.path("id").asText());
        }
        return new JWTClaimsSet.Builder()
                .subject(user.path("id").asText())
                .claim("preferred_username", user.path("userPrincipalName").asText())
                .claim("name", user.path("displayName").asText())
                .claim("given_name", user.path("givenName").asText())
                .claim("family_name", user.path("surname").asText())
                .claim("email", user.path("mail").asText())
                .claim("groups", groups);
    }

    String sign(JWTClaimsSet.Builder claims) {
        long now = System.currentTimeMillis();
        claims.issuer(issuer).issueTime(new Date(now)).expirationTime(new Date(now + 3_600_000)).jwtID(UUID.randomUUID().toString());
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).type(JOSEObjectType.JWT).build(),
                claims.build());
        try {
            jwt.sign(new RSASSASigner(key));
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
        return jwt.serialize();
    }

    /**
     * The claims of the request's bearer token when this provider signed it and it has not
     * expired, else null.
     */
    JWTClaimsSet verify(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        try {
            SignedJWT jwt = SignedJWT.parse(header.substring(7).trim());
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            boolean valid = jwt.verify(new RSASSAVerifier(key.toRSAPublicKey())) && issuer.equals(claims.getIssuer())
                    && claims.getExpirationTime().after(new Date());
            return valid ? claims : null;
        } catch (ParseException | JOSEException e) {
            return null;
        }
    }

    JsonNode client(String clientId) {
        for (JsonNode client : data.path("clients")) {
            if (client.path("clientId").asText().equals(clientId)) {
                return client;
            }
        }
        return null;
    }

    /**
     * A user by its user principal name or mail nickname, as typed in the login form.
     */
    JsonNode findUser(String name) {
        for (JsonNode user : data.path("users")) {
            if (user.path("userPrincipalName").asText().equalsIgnoreCase(name) || user.path("mailNickname").asText().equals(name)) {
                return user;
            }
        }
        return null;
    }

    /**
     * A user by its object id or user principal name, as Graph paths take it.
     */
    JsonNode userById(String id) {
        for (JsonNode user : data.path("users")) {
            if (user.path("id").asText().equals(id) || user.path("userPrincipalName").asText().equalsIgnoreCase(id)) {
                return user;
            }
        }
        return null;
    }

    JsonNode groupById(String id) {
        for (JsonNode group : data.path("groups")) {
            if (group.path("id").asText().equals(id)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The groups that have the given object (user or group id) as member, directly or through
     * member groups.
     */
    Set<JsonNode> groupsOf(String memberId) {
        Set<JsonNode> result = new LinkedHashSet<>();
        for (JsonNode group : data.path("groups")) {
            for (JsonNode member : group.path("members")) {
                if (member.asText().equals(memberId) && result.add(group)) {
                    result.addAll(groupsOf(group.path("id").asText()));
                }
            }
        }
        return result;
    }

    /**
     * The users in a group, directly or through member groups.
     */
    Set<JsonNode> usersIn(JsonNode group) {
        Set<JsonNode> result = new LinkedHashSet<>();
        for (JsonNode member : group.path("members")) {
            JsonNode user = userById(member.asText());
            JsonNode subGroup = groupById(member.asText());
            if (user != null) {
                result.add(user);
            } else if (subGroup != null && subGroup != group) {
                result.addAll(usersIn(subGroup));
            }
        }
        return result;
    }

    /**
     * The PKCE S256 code challenge of a code verifier.
     */
    static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String raw : new String[] { ex.getRequestURI().getRawQuery(), body }) {
            if (raw != null && !raw.isEmpty()) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return params;
    }

    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static void json(HttpExchange ex, int status, JsonNode body) throws IOException {
        send(ex, status, "application/json", MAPPER.writeValueAsString(body));
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }
}
