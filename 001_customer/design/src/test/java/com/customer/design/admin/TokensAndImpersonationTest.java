/*
 * Boots the program with an access-token signing secret and with impersonation allowed, and tests
 * both over HTTP. Token creation over REST is licensed and fails. The tokens are therefore made by
 * the current-user token service taken from the design servlet's context, while the admin is
 * placed in the security context. The token's plain-text value is then used as a Bearer credential
 * until the token is deleted. Impersonation is switched on and off through the auth endpoints,
 * with later admin calls from the same client reporting the impersonated user.
 */
package com.customer.design.admin;

import static com.customer.design.admin.DesignHttp.json;
import static org.assertj.core.api.Assertions.assertThat;

import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignNewAccessToken;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserAccessTokenResourceService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Personal access tokens (they need a signing secret) and impersonation (it needs to be allowed).
 * The token is made by the service the REST handler calls after the licence check.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "flowable.design.security.access-token.signing-secret=the-test-signing-secret-0123456789abcdef",
        "flowable.design.security.impersonate.allowed=true" })
class TokensAndImpersonationTest {

    // Injected with the port the embedded server actually bound to.
    @LocalServerPort
    int port;

    @Autowired
    DesignIdentityService identityService;

    @Autowired
    UserDetailsService userDetailsService;

    @Autowired
    @Qualifier("designServlet")
    ServletRegistrationBean<DispatcherServlet> designServlet;

    DesignHttp http;

    @BeforeEach
    void client() {
        // A fresh client per test, so impersonation state held by one client's cookies does not
        // leak into another test.
        http = new DesignHttp(port);
    }

    @Test
    void accessTokenAuthenticatesUntilDeleted() throws Exception {
        assertThat(json(http.admin("POST", "/design-api/current-user/access-tokens", "{\"name\":\"token\"}")).path("message").asText())
                .isEqualTo("No Flowable license found");
        // The preceding REST call has already made the design servlet build its context, which
        // createTokenAsAdmin needs.
        DesignNewAccessToken first = createTokenAsAdmin("first");
        createTokenAsAdmin("second");
        assertThat(json(http.admin("GET", "/design-api/users/admin/access-tokens", null)).path("data").findValuesAsText("name"))
                .contains("first", "second");

        // The bearer header carries the token's plain-text value and no Basic credentials, so the
        // token alone identifies the admin.
        String bearer = "Bearer " + first.getPlainTextValue();
        assertThat(json(http.send("GET", "/design-api/current-user", null, "Authorization", bearer)).path("id").asText()).isEqualTo("admin");
        // An unknown token id is answered with 404. The real id is then deleted with 204, and the
        // same bearer value afterwards gets 401.
        assertThat(http.admin("DELETE", "/design-api/current-user/access-tokens/no-such-token", null).statusCode()).isEqualTo(404);
        assertThat(http.admin("DELETE", "/design-api/current-user/access-tokens/" + first.getId(), null).statusCode()).isEqualTo(204);
        assertThat(http.send("GET", "/design-api/current-user", null, "Authorization", bearer).statusCode()).isEqualTo(401);
    }

    @Test
    void listsOnlyTheTokensOfTheCurrentUsersTenant() throws Exception {
        // A token for admin in otherTenant is written directly to the identity service and must
        // not appear in the admin's own list.
        identityService.createNewAccessTokenBuilder().userId("admin").tenantId("otherTenant").name("foreign").create();
        // the first request builds the REST servlet's context
        http.admin("GET", "/design-api/current-user", null);
        // The token service creates the token in the admin's current tenant, so it appears in the
        // list alongside none from other tenants.
        createTokenAsAdmin("own");
        assertThat(json(http.admin("GET", "/design-api/current-user/access-tokens", null)).path("data").findValuesAsText("name"))
                .contains("own").doesNotContain("foreign");
    }

    @Test
    void adminImpersonatesAUserAndReturns() throws Exception {
        identityService.createNewUserBuilder("zed").tenantId("default").firstName("Zed").lastName("One").displayName("Zed")
                .email("zed@example.org").password("pw-zed").save();
        // With impersonation allowed, the frontend configuration flag reads true, unlike the
        // default setup where it is false.
        assertThat(json(http.admin("GET", "/flowable-frontend-configuration", null)).path("deploymentFeatures").path("impersonateUser").asBoolean()).isTrue();
        // An unknown target user gets 401; a non-admin asking to impersonate gets 403.
        assertThat(http.admin("POST", "/auth/login/impersonate?username=no-such-user", null).statusCode()).isEqualTo(401);
        assertThat(http.as("zed", "pw-zed", "POST", "/auth/login/impersonate?username=admin", null).statusCode()).isEqualTo(403);

        assertThat(http.admin("POST", "/auth/login/impersonate?username=zed", null).statusCode()).isEqualTo(200);
        // The call still sends the admin's Basic credentials, yet the current user is zed until
        // the impersonation is ended.
        assertThat(json(http.admin("GET", "/design-api/current-user", null)).path("id").asText()).isEqualTo("zed");
        assertThat(http.admin("POST", "/auth/logout/impersonate", null).statusCode()).isEqualTo(200);
        // After logout/impersonate the same credentials report admin again.
        assertThat(json(http.admin("GET", "/design-api/current-user", null)).path("id").asText()).isEqualTo("admin");
    }

    // Same pattern as the workspace helper: the servlet context must already exist, the admin
    // token is set for the call, and the context is cleared in finally.
    protected DesignNewAccessToken createTokenAsAdmin(String name) {
        DesignCurrentUserAccessTokenResourceService tokenService = designServlet.getServlet().getWebApplicationContext()
                .getBean(DesignCurrentUserAccessTokenResourceService.class);
        UserDetails admin = userDetailsService.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        try {
            return tokenService.createAccessTokenBuilder().name(name).create();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }
}
