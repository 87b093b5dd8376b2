/*
 * Starts the whole program on a random port and drives its administration endpoints over real HTTP
 * through DesignHttp. Each test gets a new client, so no cookies or session carry over from one
 * test to the next. Endpoints that need a licence are shown failing with the missing-licence
 * message. The data those endpoints would write is created directly through the identity and
 * management services, or through REST-layer services fetched from the design servlet's own
 * context. Tests share the cached application context and its data, so each test uses its own
 * user, tenant and workspace keys.
 */
package com.customer.design.admin;

import static com.customer.design.admin.DesignHttp.json;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.rest.service.api.management.WorkspaceCreateRequest;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;

import java.net.http.HttpResponse;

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
 * The administration jobs of the design program over HTTP; the licensed writes (users, tenants,
 * workspaces) go through the services their REST handlers call after the licence check.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdminJobsTest {

    /**
     * Injected with the port the embedded server actually bound to.
     */
    @LocalServerPort
    int port;

    @Autowired
    DesignIdentityService identityService;

    @Autowired
    DesignManagementService managementService;

    @Autowired
    UserDetailsService userDetailsService;

    /**
     * The REST-layer services live in the child web context of the servlet registered as
     * designServlet, not in the root context, so they are reached through this registration.
     */
    @Autowired
    @Qualifier("designServlet")
    ServletRegistrationBean<DispatcherServlet> designServlet;

    DesignHttp http;

    /**
     * A fresh client per test means an empty cookie store: no session, CSRF token or remember-me
     * cookie from an earlier test.
     */
    @BeforeEach
    void client() {
        http = new DesignHttp(port);
    }

    @Test
    void homePageOffersTheLoginForm() throws Exception {
        // Sent with no credentials; the home page is open to anonymous requests and contains the
        // login form with its CSRF field.
        HttpResponse<String> home = http.send("GET", "/", null);
        assertThat(home.statusCode()).isEqualTo(200);
        assertThat(home.body()).contains("action=\"/auth/login\"", "name=\"_csrf\"");
    }

    @Test
    void frontendConfigurationCarriesTheFeatureFlags() throws Exception {
        // read before login, like the home page
        JsonNode features = json(http.send("GET", "/flowable-frontend-configuration", null)).path("deploymentFeatures");
        assertThat(features.path("impersonateUser").asBoolean()).isFalse();
        assertThat(features.path("serviceRegistryMcpDiscovery").asBoolean()).isTrue();
        // The default of true makes a missing salesforceGenerator flag fail the check instead of
        // passing as false. The impersonateUser check would pass if that flag were absent.
        assertThat(features.path("salesforceGenerator").asBoolean(true)).isFalse();
    }

    @Test
    void aboutShowsTheBuildAndTheMissingLicence() throws Exception {
        JsonNode about = json(http.admin("GET", "/design-api/about-info", null));
        assertThat(about.path("flowableBuild").path("version").asText()).isNotEmpty();
        // No licence is configured in this test setup, so the about data reports the licence error
        // text while still giving the build version.
        assertThat(about.path("flowableLicense").path("error").asText()).isEqualTo("License not found: No Flowable license found");
    }

    @Test
    void licenceIsNotFoundAndCannotBeUploadedToTheFileStore() throws Exception {
        HttpResponse<String> view = http.admin("GET", "/design-api/license", null);
        // A missing licence surfaces as a 500 whose JSON body carries the message.
        assertThat(view.statusCode()).isEqualTo(500);
        assertThat(json(view).path("message").asText()).isEqualTo("No Flowable license found");

        String boundary = "licence-boundary";
        // The multipart body is written by hand with CRLF line ends: an opening --boundary, one
        // file part named fileContent, and the closing --boundary--.
        String upload = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileContent\"; filename=\"x.lic\"\r\n\r\nnot a licence\r\n--"
                + boundary + "--\r\n";
        // Uses send with explicit headers because as() would mark the body as JSON instead of
        // multipart.
        assertThat(http.send("POST", "/design-api/license", upload, "Authorization", DesignHttp.basic("admin", "test"),
                "Content-Type", "multipart/form-data; boundary=" + boundary).statusCode()).isEqualTo(500);

        createUser("plain-user", "pw-plain");
        // An authenticated user without admin rights is refused with 403, not 401.
        assertThat(http.as("plain-user", "pw-plain", "GET", "/design-api/license", null).statusCode()).isEqualTo(403);
    }

    @Test
    void currentUserChangesPasswordAndDefaultWorkspace() throws Exception {
        createUser("password-user", "pw-one");
        assertThat(json(http.as("password-user", "pw-one", "GET", "/design-api/current-user", null)).path("firstName").asText()).isEqualTo("First password-user");
        // The repeat password does not match, so the answer is 400 and the password stays pw-one,
        // which the next call still uses.
        assertThat(http.as("password-user", "pw-one", "PUT", "/design-api/current-user/change-password",
                "{\"originalPassword\":\"pw-one\",\"password\":\"pw-two\",\"repeatPassword\":\"pw-2\"}").statusCode()).isEqualTo(400);
        assertThat(http.as("password-user", "pw-one", "PUT", "/design-api/current-user/change-password",
                "{\"originalPassword\":\"pw-one\",\"password\":\"pw-two\",\"repeatPassword\":\"pw-two\"}").statusCode()).isEqualTo(204);
        // After the change the old password is rejected with 401 and the new one is accepted.
        assertThat(http.as("password-user", "pw-one", "GET", "/design-api/current-user", null).statusCode()).isEqualTo(401);
        assertThat(http.as("password-user", "pw-two", "GET", "/design-api/current-user", null).statusCode()).isEqualTo(200);

        // the default admin (tenant "default") creates workspaces in a fresh database
        createWorkspaceAsAdmin("ws-a");
        // Workspace creation over REST needs a licence, so both workspaces are made through the
        // service directly.
        createWorkspaceAsAdmin("ws-b");
        assertThat(http.admin("PUT", "/design-api/current-user/workspace", "{\"key\":\"ws-b\"}").statusCode()).isEqualTo(204);
        assertThat(json(http.admin("GET", "/design-api/current-user", null)).path("defaultWorkspace").asText()).isEqualTo("ws-b");
        // An unknown workspace key is answered with 404 and leaves the default unchanged.
        assertThat(http.admin("PUT", "/design-api/current-user/workspace", "{\"key\":\"no-such-ws\"}").statusCode()).isEqualTo(404);
        assertThat(http.admin("DELETE", "/design-api/current-user/workspace", null).statusCode()).isEqualTo(204);
    }

    @Test
    void usersAreListedReadChangedAndDeleted() throws Exception {
        createUser("listed-a", "pw-a");
        createUser("listed-b", "pw-b");
        JsonNode users = json(http.admin("GET", "/design-api/users?searchText=listed-", null));
        // containsExactly also fixes the order, and no other stored user id may match the listed-
        // search text.
        assertThat(users.path("data").findValuesAsText("id")).containsExactly("listed-a", "listed-b");

        // The display name is changed in the service and read back through the REST name endpoint,
        // so both layers see the same store.
        identityService.createUpdateUserBuilder("listed-a").displayName("Ann").save();
        assertThat(json(http.admin("GET", "/design-api/users/listed-a/name", null)).path("displayName").asText()).isEqualTo("Ann");
        identityService.deleteUser("listed-b");
        assertThat(http.admin("GET", "/design-api/users/listed-b", null).statusCode()).isEqualTo(404);

        // A non-admin reading another user's record gets 403.
        assertThat(http.as("listed-a", "pw-a", "GET", "/design-api/users/admin", null).statusCode()).isEqualTo(403);
        // Only the body message is checked here. The licensed user creation fails before any user
        // is stored.
        assertThat(json(http.admin("POST", "/design-api/users", "{\"id\":\"listed-c\"}")).path("message").asText()).isEqualTo("No Flowable license found");
    }

    @Test
    void groupsOfTheBuiltInIdentityServiceAreNone() throws Exception {
        HttpResponse<String> groups = http.admin("GET", "/design-api/groups?searchText=x", null);
        assertThat(groups.statusCode()).isEqualTo(200);
        // The search answers 200 with a total of zero rather than an error.
        assertThat(json(groups).path("total").asInt()).isZero();
        assertThat(http.admin("GET", "/design-api/groups/key/no-such-group", null).statusCode()).isEqualTo(404);
    }

    @Test
    void tenantsAreListedAndRead() throws Exception {
        // Tenants are created through the management service because creating them over REST is
        // licensed, as the 500 for tenant-three shows.
        managementService.createTenantBuilder("tenant-one").name("Tenant one").save();
        managementService.createTenantBuilder("tenant-two").name("Tenant two").save();
        JsonNode tenants = json(http.admin("GET", "/design-api/tenants?searchText=Tenant", null));
        assertThat(tenants.path("data").findValuesAsText("id")).containsExactly("tenant-one", "tenant-two");
        // The default tenant exists in a fresh database; the program's default admin belongs to
        // it.
        assertThat(http.admin("GET", "/design-api/tenants/default", null).statusCode()).isEqualTo(200);
        assertThat(http.admin("GET", "/design-api/tenants/no-such-tenant", null).statusCode()).isEqualTo(404);
        assertThat(http.admin("POST", "/design-api/tenants", "{\"id\":\"tenant-three\"}").statusCode()).isEqualTo(500);
    }

    @Test
    void unknownRestPathsAreNotFound() throws Exception {
        // Both REST prefixes answer unknown paths with 404 for an authenticated caller.
        assertThat(http.admin("GET", "/design-api/nothing-here", null).statusCode()).isEqualTo(404);
        assertThat(http.admin("GET", "/palette-api/nothing-here", null).statusCode()).isEqualTo(404);
    }

    @Test
    void loginKeepsTheUserByRememberMeCookieUntilLogout() throws Exception {
        // The first GET makes the server set the XSRF-TOKEN cookie in this client's store. The
        // login POST without the X-XSRF-TOKEN header is still refused with 403.
        http.send("GET", "/", null);
        String form = "username=admin&password=test&remember-me=true";
        String formType = "application/x-www-form-urlencoded";
        assertThat(http.send("POST", "/auth/login", form, "Content-Type", formType).statusCode()).isEqualTo(403);
        String csrf = http.cookie("XSRF-TOKEN");
        // With the token header, a wrong password reaches the failure handler and gets 401 instead
        // of a redirect.
        assertThat(http.send("POST", "/auth/login", "username=admin&password=wrong", "Content-Type", formType, "X-XSRF-TOKEN", csrf).statusCode())
                .isEqualTo(401);
        // A successful login redirects with 302. The cookies it sets stay in the client's store,
        // so the next GET passes without any Authorization header.
        assertThat(http.send("POST", "/auth/login", form, "Content-Type", formType, "X-XSRF-TOKEN", csrf).statusCode()).isEqualTo(302);
        assertThat(json(http.send("GET", "/design-api/current-user", null)).path("id").asText()).isEqualTo("admin");

        // The token cookie is read again rather than reusing csrf because login may have replaced
        // it. After logout, the same cookie store no longer authenticates.
        assertThat(http.send("POST", "/auth/logout", null, "X-XSRF-TOKEN", http.cookie("XSRF-TOKEN")).statusCode()).isEqualTo(204);
        assertThat(http.send("GET", "/design-api/current-user", null).statusCode()).isEqualTo(401);
    }

    /**
     * Users go into tenant default, the admin's tenant. The first name "First " + id is what the
     * current-user check expects.
     */
    protected void createUser(String id, String password) {
        identityService.createNewUserBuilder(id).tenantId("default").firstName("First " + id).lastName("Last").displayName(id)
                .email(id + "@example.org").password(password).save();
    }

    protected void createWorkspaceAsAdmin(String key) {
        // The servlet's web context exists only after a request has reached the design servlet,
        // which the earlier HTTP calls of each caller ensure.
        WorkspaceResourceService workspaceResourceService = designServlet.getServlet().getWebApplicationContext().getBean(WorkspaceResourceService.class);
        UserDetails admin = userDetailsService.loadUserByUsername("admin");
        // The service takes the acting user from SecurityContextHolder, so an authenticated admin
        // token is placed there. The finally block clears it so later code on this thread does not
        // run as admin, even when creation throws.
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        try {
            WorkspaceCreateRequest request = new WorkspaceCreateRequest();
            request.setKey(key);
            request.setName(key);
            request.setAllowedPackageType(PackageType.app);
            workspaceResourceService.createWorkspace(request, "default");
        } finally {
            SecurityContextHolder.clearContext();
        }
    }
}
