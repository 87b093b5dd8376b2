package com.customer.design.identity;

import static org.assertj.core.api.Assertions.assertThat;

import com.customer.stubs.ldap.LdapServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The design program with flowable.design.idm.service-type=ldap against the directory stand-in
 * (stubs/ldap): users and groups are read from the directory and a login binds to it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:identity-ldap;DB_CLOSE_DELAY=-1", "flowable.design.ldap.group.sort.mode=enabled"})
@ActiveProfiles("ldap")
class LdapIdentityTest {

    static InMemoryDirectoryServer directory;

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void directory(DynamicPropertyRegistry registry) throws Exception {
        directory = LdapServer.start(0);
        registry.add("spring.ldap.urls", () -> "ldap://localhost:" + directory.getListenPort());
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    @Test
    void usersAndGroupsComeFromTheDirectoryAndLoginsBindToIt() throws Exception {
        assertThat(json(get("admin", "test", "/design-api/users?searchText=B*")).findValuesAsText("id")).containsExactly("bob");
        assertThat(json(get("admin", "test", "/design-api/users/alice")).path("email").asText()).isEqualTo("alice@customer.example");
        assertThat(json(get("admin", "test", "/design-api/groups")).findValuesAsText("name"))
                .containsExactly("Design administrators", "Modellers", "Model reviewers");
        assertThat(json(get("admin", "test", "/design-api/groups?sort=name")).findValuesAsText("name"))
                .containsExactly("Design administrators", "Model reviewers", "Modellers");

        // admin rights come from the designAdmins group only
        assertThat(json(get("alice", "alice-pw", "/design-api/current-user")).path("allowedFeatures").toString()).isEqualTo("[\"modeler\",\"tutorial\",\"accessTokens\"]");
        assertThat(get("alice", "alice-pw", "/design-api/users/bob").statusCode()).isEqualTo(403);
        assertThat(get("alice", "wrong", "/design-api/current-user").statusCode()).isEqualTo(401);
    }

    HttpResponse<String> get(String user, String password, String path) throws Exception {
        String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Authorization", "Basic " + basic).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return new ObjectMapper().readTree(response.body());
    }
}
