package com.customer.design.identity;

import static org.assertj.core.api.Assertions.assertThat;

import com.customer.stubs.idp.IdentityProviderServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The design program with flowable.design.idm.service-type=microsoft-graph, OIDC sign-in and
 * bearer JWT access, all against the identity-provider stand-in (stubs/identity-provider).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:identity-graph;DB_CLOSE_DELAY=-1")
@ActiveProfiles({ "oidc", "graph" })
class GraphOidcIdentityTest {

    static final ObjectMapper MAPPER = new ObjectMapper();

    static IdentityProviderServer idp;

    @LocalServerPort
    int port;

    final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @DynamicPropertySource
    static void provider(DynamicPropertyRegistry registry) throws Exception {
        idp = IdentityProviderServer.start(0);
        registry.add("spring.security.oauth2.client.provider.idp.issuer-uri", idp::getIssuer);
        registry.add("spring.security.oauth2.resourceserver.jwt.issuer-uri", idp::getIssuer);
        registry.add("spring.security.oauth2.client.provider.idp.token-uri", () -> idp.getIssuer() + "/token");
        registry.add("flowable.design.idm.microsoft-graph.client.base-url", () -> idp.getIssuer() + "/v1.0");
    }

    @AfterAll
    static void stopProvider() {
        idp.stop();
    }

    @Test
    void signInAtTheProviderStartsASession() throws Exception {
        String authorize = send("GET", "http://localhost:" + port + "/oauth2/authorization/idp", null, null).headers().firstValue("Location").get();
        String query = URI.create(authorize).getRawQuery();
        assertThat(send("POST", idp.getIssuer() + "/authorize", null, query + "&username=alice&password=wrong").statusCode()).isEqualTo(401);

        String callback = send("POST", idp.getIssuer() + "/authorize", null, query + "&username=alice&password=alice-pw").headers().firstValue("Location").get();
        send("GET", callback, null, null);
        JsonNode me = readJson(send("GET", "http://localhost:" + port + "/design-api/current-user", null, null).body());
        assertThat(me.path("id").asText()).isEqualTo("alice@customer.example");
        assertThat(me.path("displayName").asText()).isEqualTo("Alice Adams");
    }

    @Test
    void usersAndGroupsComeFromGraphForABearerToken() throws Exception {
        String code = send("POST", idp.getIssuer() + "/authorize", null,
                "response_type=code&client_id=design&scope=openid&redirect_uri=http://localhost/cb&username=admin&password=test")
                .headers().firstValue("Location").get().replaceAll(".*code=", "");
        String token = readJson(send("POST", idp.getIssuer() + "/token", "Basic ZGVzaWduOmRlc2lnbi1zZWNyZXQ=",
                "grant_type=authorization_code&redirect_uri=http://localhost/cb&code=" + code).body()).path("access_token").asText();

        String bearer = "Bearer " + token;
        assertThat(api(bearer, "/design-api/users?searchText=bro").findValuesAsText("id")).containsExactly("bob@customer.example");
        assertThat(api(bearer, "/design-api/users/alice@customer.example").path("tenantId").asText()).isEqualTo("default");
        assertThat(api(bearer, "/design-api/groups/key/5d2b9c10-7e4f-4a1c-8b3d-6e2f00000102").path("name").asText()).isEqualTo("Modellers");
        assertThat(send("GET", "http://localhost:" + port + "/design-api/current-user", bearer + "x", null).statusCode()).isEqualTo(401);
    }

    JsonNode api(String authorization, String path) throws Exception {
        return readJson(send("GET", "http://localhost:" + port + path, authorization, null).body());
    }

    HttpResponse<String> send(String method, String url, String authorization, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        request.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    static JsonNode readJson(String body) throws IOException {
        return MAPPER.readTree(body);
    }
}
