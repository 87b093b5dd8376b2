// Stands in for the runtime platform host that the design program calls over HTTP: app deployments,
// IDM users and groups, search, service registry, agents, ABBYY skills, Power Automate flows and
// tutorials. A plain stand-in, not a rebuild: published apps and tutorial progress are kept in
// memory, everything else is answered from the request and runtime-host-data.json.
package com.customer.runtimehost;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Serves every path under /flowable-work on the loopback address. The port comes from the system
 * property runtime-host.port, else the environment variable RUNTIME_HOST_PORT, else 8080. Each
 * request must carry a Basic or Bearer Authorization header; its credentials are not checked.
 * Embedded Tomcat rather than the JDK server: the design code reads the response header only when
 * it is spelled exactly "Content-Type", and the JDK server sends "Content-type".
 */
public class RuntimeHost extends HttpServlet {

    static final String CONTEXT = "/flowable-work";
    static final ObjectMapper MAPPER = new ObjectMapper();

    protected final JsonNode data;
    protected final List<ObjectNode> deployments = new ArrayList<>();
    protected final List<ObjectNode> appDefinitions = new ArrayList<>();
    protected final Map<String, ObjectNode> tutorialProgress = new HashMap<>();
    protected int nextId = 1;

    public RuntimeHost(JsonNode data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException, LifecycleException {
        String port = System.getProperty("runtime-host.port", System.getenv().getOrDefault("RUNTIME_HOST_PORT", "8080"));
        Tomcat tomcat = start(Integer.parseInt(port));
        System.out.println("Runtime host stand-in listening on http://localhost:" + tomcat.getConnector().getLocalPort() + CONTEXT);
        tomcat.getServer().await();
    }

    /**
     * Starts the server on the port (0: a free one) and returns at once.
     */
    public static Tomcat start(int port) throws IOException, LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("runtime-host").toString());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // an id the design code encodes as one path segment ("a/b" as a%2Fb) arrives as one
        tomcat.getConnector().setEncodedSolidusHandling("passthrough");
        Context context = tomcat.addContext(CONTEXT, null);
        try (InputStream in = RuntimeHost.class.getResourceAsStream("/runtime-host-data.json")) {
            Tomcat.addServlet(context, "runtime-host", new RuntimeHost(MAPPER.readTree(in)));
        }
        context.addServletMappingDecoded("/*", "runtime-host");
        tomcat.start();
        return tomcat;
    }

    @Override
    protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String method = request.getMethod();
        String path = request.getRequestURI().substring(request.getContextPath().length()).replaceAll("/+", "/").replaceAll("^/|/$", "");
        Reply reply;
        try {
            String authorization = request.getHeader("Authorization");
            if (authorization == null || !authorization.matches("(Basic|Bearer) \\S+")) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"runtime-host\"");
                throw new Failure(401, "Basic or Bearer authorization is required");
            }
            List<String> segments = new ArrayList<>();
            for (String segment : path.split("/")) {
                segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
            reply = route(method + " " + path, segments, query(request.getQueryString()), request.getInputStream().readAllBytes(), request.getContentType());
        } catch (Failure e) {
            String message = e.status == 401 ? "Unauthorized" : e.status == 404 ? "Not found" : "Bad request";
            reply = new Reply(e.status, MAPPER.createObjectNode().put("message", message).put("exception", e.getMessage()));
        }
        System.out.println(method + " " + request.getRequestURI() + " -> " + reply.status);
        response.setStatus(reply.status);
        if (reply.body != null) {
            response.setContentType("application/json");
            response.getOutputStream().write(MAPPER.writeValueAsBytes(reply.body));
        }
    }

    protected Reply route(String route, List<String> s, Map<String, String> q, byte[] body, String contentType) {
        if (route.equals("POST app-api/app-repository/deployments")) {
            return deploy(q, body, contentType);
        } else if (route.equals("GET app-api/app-repository/deployments")) {
            // Only start, size, sort and order apply to this list; filters such as tenantId or
            // name, which Flowable's app deployment list honours, are ignored here and every kept
            // deployment is returned.
            return ok(page(deployments, q));
        } else if (route.equals("GET app-api/app-repository/app-definitions")) {
            return appDefinitions(q);
        } else if (route.matches("DELETE platform-api/app-deployments/[^/]+")) {
            return undeploy(s.get(2), q);
        } else if (route.equals("GET idm-api/users")) {
            return ok(page(list("users", u -> matches(q.get("id"), u.path("id").asText())
                    && like(q.get("displayNameLikeIgnoreCase"), u.path("displayName").asText(u.path("firstName").asText() + " " + u.path("lastName").asText()))), q));
        } else if (route.equals("GET idm-api/groups")) {
            return ok(page(list("groups", g -> matches(q.get("key"), g.path("key").asText()) && like(q.get("nameLikeIgnoreCase"), g.path("name").asText())), q));
        } else if (route.matches("POST platform-api/search/query-(case-instances|work-instances|process-instances|tasks)")) {
            return ok(search(s.get(2).substring("query-".length()), json(body)));
        } else if (route.equals("GET platform-api/abbyy/skills")) {
            List<JsonNode> skills = list("abbyy-skills", skill -> true);
            skills.forEach(skill -> ((ObjectNode) skill).remove("fields"));
            return ok(page(skills, q));
        } else if (route.matches("GET platform-api/abbyy/skills/[^/]+")) {
            return ok(byId("abbyy-skills", s.get(3)));
        } else if (route.equals("GET platform-api/power-automate/flows")) {
            return ok(page(list("power-automate-flows", flow -> like(q.containsKey("searchText") ? "%" + q.get("searchText") + "%" : null,
                    flow.path("name").asText() + " " + flow.path("description").asText())), q));
        } else if (route.matches("GET platform-api/power-automate/flows/[^/]+")) {
            return ok(byId("power-automate-flows", s.get(3)));
        } else if (route.equals("POST service-registry-api/invoke-service")) {
            return ok(invocation(json(body), "serviceModelKey"));
        } else if (route.equals("POST agent-api/invoke-agent")) {
            ObjectNode result = invocation(json(body), "agentModelKey");
            return ok(result.put("plainTextInvocationResult", "Agent " + result.path("agentModelKey").asText("") + " "
                    + result.path("operationKey").asText("") + " received " + result.get("output")));
        } else if (route.matches("[A-Z]+ tutorial-api/tenants/[^/]+/users/[^/]+/tutorials(/.*)?")) {
            return tutorials(route.substring(0, route.indexOf(' ')), s.get(2), s.get(4), s.subList(6, s.size()), body);
        }
        throw new Failure(404, "No such path: " + route);
    }

    /**
     * Keeps the multipart part "artifact" (a zip) as a new deployment of the app named by
     * deploymentKey, one version above the latest kept one of that key and tenant.
     */
    protected Reply deploy(Map<String, String> q, byte[] body, String contentType) {
        String key = q.get("deploymentKey");
        String tenantId = q.getOrDefault("tenantId", "");
        if (key == null || key.isBlank()) {
            throw new Failure(400, "deploymentKey is required");
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        String multipart = new String(body, StandardCharsets.ISO_8859_1);
        String fileName = null;
        List<String> resources = new ArrayList<>();
        for (String part : boundary.find() ? multipart.split(Pattern.quote("--" + boundary.group(1))) : new String[0]) {
            int headerEnd = part.indexOf("\r\n\r\n");
            String headers = headerEnd < 0 ? "" : part.substring(0, headerEnd);
            String utf8Headers = new String(headers.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            headers = utf8Headers.contains("\uFFFD") ? headers : utf8Headers;
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("name=\"artifact\"") && name.find()) {
                fileName = name.group(1);
                byte[] zip = part.substring(headerEnd + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                    for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        resources.add(entry.getName());
                    }
                } catch (IOException e) {
                    throw new Failure(400, "The artifact is not a zip file: " + e.getMessage());
                }
            }
        }
        if (resources.isEmpty()) {
            throw new Failure(400, "A multipart part 'artifact' holding a zip with resources is required");
        }
        int version = 1 + appDefinitions.stream().filter(a -> a.path("key").asText().equals(key) && a.path("tenantId").asText().equals(tenantId))
                .mapToInt(a -> a.path("version").asInt()).max().orElse(0);
        String name = fileName.replaceFirst("(?i)\\.zip$", "");
        int id = nextId++;
        String deploymentId = "DEP-" + id;
        ObjectNode deployment = MAPPER.createObjectNode().put("id", deploymentId).put("name", name).put("key", key)
                .put("deploymentTime", Instant.now().toString()).put("tenantId", tenantId);
        resources.forEach(deployment.putArray("resources")::add);
        deployments.add(deployment);
        appDefinitions.add(MAPPER.createObjectNode().put("id", "APP-" + id).put("key", key).put("name", name).put("version", version)
                .put("resourceName", fileName).put("deploymentId", deploymentId).put("tenantId", tenantId));
        return new Reply(201, deployment);
    }

    /**
     * Only key, tenantId and latest=true filter here; other filters that Flowable's app definition
     * list accepts, such as name, category or deploymentId, are ignored.
     */
    protected Reply appDefinitions(Map<String, String> q) {
        List<JsonNode> found = new ArrayList<>();
        for (ObjectNode definition : appDefinitions) {
            boolean latest = appDefinitions.stream().noneMatch(other -> other.path("key").equals(definition.path("key"))
                    && other.path("tenantId").equals(definition.path("tenantId")) && other.path("version").asInt() > definition.path("version").asInt());
            if (matches(q.get("key"), definition.path("key").asText()) && matches(q.get("tenantId"), definition.path("tenantId").asText())
                    && (!"true".equals(q.get("latest")) || latest)) {
                found.add(definition);
            }
        }
        return ok(page(found, q));
    }

    /**
     * Removes the deployment and its app definition; with allVersions=true every deployment of the
     * same app key and tenant goes too.
     */
    protected Reply undeploy(String deploymentId, Map<String, String> q) {
        ObjectNode deployment = deployments.stream().filter(d -> d.path("id").asText().equals(deploymentId) && matches(q.get("tenantId"), d.path("tenantId").asText()))
                .findFirst().orElseThrow(() -> new Failure(404, "No app deployment with id " + deploymentId));
        Predicate<JsonNode> sameApp = "true".equals(q.get("allVersions"))
                ? d -> d.path("key").equals(deployment.path("key")) && d.path("tenantId").equals(deployment.path("tenantId"))
                : d -> d == deployment;
        Set<String> removed = new LinkedHashSet<>();
        deployments.removeIf(d -> sameApp.test(d) && removed.add(d.path("id").asText()));
        appDefinitions.removeIf(a -> removed.contains(a.path("deploymentId").asText()));
        return new Reply(204, null);
    }

    /**
     * Searches the index from the data file (work-instances = case and process instances).
     * queryParams naming a field of the index filter by equality; start and size page; the query
     * model's responseDefinition.fields, when given, limit the returned fields.
     */
    protected JsonNode search(String index, JsonNode request) {
        List<JsonNode> items = index.equals("work-instances") ? list("case-instances", i -> true) : list(index, i -> true);
        if (index.equals("work-instances")) {
            items.addAll(list("process-instances", i -> true));
        }
        Set<String> fields = new LinkedHashSet<>();
        items.forEach(item -> item.fieldNames().forEachRemaining(fields::add));
        JsonNode params = request.path("queryParams");
        params.fieldNames().forEachRemaining(param -> {
            if (fields.contains(param) && params.get(param).isValueNode()) {
                items.removeIf(item -> !item.path(param).asText().equals(params.get(param).asText()));
            }
        });
        List<String> returned = new ArrayList<>();
        request.path("queryModel").path("configuration").path("responseDefinition").path("fields").forEach(field -> returned.add(field.asText()));
        if (!returned.isEmpty()) {
            items.forEach(item -> ((ObjectNode) item).retain(returned));
        }
        Map<String, String> paging = new HashMap<>();
        paging.put("start", params.path("start").asText(null));
        paging.put("size", params.path("size").asText(null));
        paging.put("sort", request.path("sort").asText(null));
        paging.put("order", request.path("order").asText(null));
        return page(items, paging);
    }

    /**
     * The invocation's output is its input: the request's "input" object, or the whole request
     * when it has none.
     */
    protected ObjectNode invocation(JsonNode request, String modelKeyField) {
        if (!request.isObject()) {
            throw new Failure(400, "A JSON object body is required");
        }
        ObjectNode result = MAPPER.createObjectNode();
        for (String field : List.of(modelKeyField, "operationKey")) {
            if (request.has(field)) {
                result.set(field, request.get(field));
            }
        }
        result.set("output", request.path("input").isObject() ? request.get("input") : request);
        return result;
    }

    protected Reply tutorials(String method, String tenantId, String userId, List<String> rest, byte[] body) {
        if (rest.isEmpty() && method.equals("GET")) {
            List<JsonNode> views = new ArrayList<>();
            data.path("tutorials").forEach(tutorial -> views.add(tutorialView(tutorial, progress(tenantId, userId, tutorial))));
            return ok(page(views, Map.of()));
        }
        JsonNode tutorial = byKey(data.path("tutorials"), rest.get(0), "tutorial");
        ObjectNode progress = progress(tenantId, userId, tutorial);
        String route = method + " " + (rest.size() > 1 ? String.join("/", rest.subList(1, rest.size())).replaceFirst("^rules/.+", "rules/*") : "");
        switch (route) {
            case "GET ":
                return ok(tutorialView(tutorial, progress));
            case "POST ":
                progress.put("status", "started").put("startTime", Instant.now().toString());
                return new Reply(201, tutorialView(tutorial, progress));
            case "PUT ":
                ObjectNode update = object(body);
                update.remove(List.of("key", "rules"));
                progress.setAll(update);
                return ok(tutorialView(tutorial, progress));
            case "GET rules":
                return ok(page(tutorialView(tutorial, progress).path("rules"), Map.of()));
            case "POST rules/*":
                String ruleKey = byKey(tutorial.path("rules"), rest.get(2), "rule").path("key").asText();
                ObjectNode ruleUpdate = object(body);
                ruleUpdate.remove("key");
                progress.withObjectProperty("rules").withObjectProperty(ruleKey).setAll(ruleUpdate);
                return ok(byKey(tutorialView(tutorial, progress).path("rules"), ruleKey, "rule"));
            default:
                throw new Failure(404, "No such tutorial path: " + method + " " + String.join("/", rest));
        }
    }

    protected ObjectNode progress(String tenantId, String userId, JsonNode tutorial) {
        return tutorialProgress.computeIfAbsent(tenantId + "/" + userId + "/" + tutorial.path("key").asText(), k -> MAPPER.createObjectNode().put("status", "notStarted"));
    }

    protected ObjectNode tutorialView(JsonNode tutorial, ObjectNode progress) {
        ObjectNode view = tutorial.deepCopy();
        progress.fields().forEachRemaining(e -> {
            if (!e.getKey().equals("rules")) {
                view.set(e.getKey(), e.getValue());
            }
        });
        ArrayNode rules = view.putArray("rules");
        tutorial.path("rules").forEach(rule -> {
            ObjectNode ruleView = ((ObjectNode) rule.deepCopy()).put("completed", false);
            JsonNode ruleProgress = progress.path("rules").path(rule.path("key").asText());
            rules.add(ruleProgress.isObject() ? ruleView.setAll((ObjectNode) ruleProgress) : ruleView);
        });
        return view;
    }

    protected List<JsonNode> list(String name, Predicate<JsonNode> filter) {
        List<JsonNode> items = new ArrayList<>();
        data.path(name).forEach(item -> {
            if (filter.test(item)) {
                items.add(item.deepCopy());
            }
        });
        return items;
    }

    protected JsonNode byId(String name, String id) {
        for (JsonNode item : data.path(name)) {
            if (item.path("id").asText().equals(id)) {
                return item.deepCopy();
            }
        }
        throw new Failure(404, "No " + name + " entry with id " + id);
    }

    protected JsonNode byKey(JsonNode items, String key, String what) {
        for (JsonNode item : items) {
            if (item.path("key").asText().equals(key)) {
                return item;
            }
        }
        throw new Failure(404, "No " + what + " with key " + key);
    }

    /**
     * The platform's list shape: data, total, start, size, sort and order. Sorted by the field
     * named in sort (order desc reverses), then paged by start and size (default 10).
     */
    protected ObjectNode page(Iterable<? extends JsonNode> items, Map<String, String> q) {
        List<JsonNode> sorted = new ArrayList<>();
        items.forEach(sorted::add);
        String sort = q.get("sort");
        if (sort != null) {
            // Any field name is accepted and values are compared as text, so versions 9 and 10
            // sort as "10" before "9"; Flowable's REST lists sort in the database by the
            // property's own type and reject a sort property they do not know with 400.
            Comparator<JsonNode> bySort = Comparator.comparing(item -> item.path(sort).asText());
            sorted.sort("desc".equalsIgnoreCase(q.get("order")) ? bySort.reversed() : bySort);
        }
        int start = Math.max(0, number(q.get("start"), 0));
        int size = Math.max(0, number(q.get("size"), 10));
        List<JsonNode> window = sorted.subList(Math.min(start, sorted.size()), Math.min(start + size, sorted.size()));
        ObjectNode page = MAPPER.createObjectNode();
        page.putArray("data").addAll(window);
        return page.put("total", sorted.size()).put("start", start).put("size", window.size()).put("sort", sort).put("order", q.get("order"));
    }

    protected static int number(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Failure(400, "Not a number: " + value);
        }
    }

    protected static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    /**
     * A like pattern ignoring case: % is any text, _ any one character.
     */
    protected static boolean like(String pattern, String value) {
        if (pattern == null) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    protected static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    protected static JsonNode json(byte[] body) {
        try {
            JsonNode node = MAPPER.readTree(body);
            if (node == null || node.isMissingNode()) {
                throw new Failure(400, "A JSON body is required");
            }
            return node;
        } catch (IOException e) {
            throw new Failure(400, "The body is not JSON: " + e.getMessage());
        }
    }

    protected static ObjectNode object(byte[] body) {
        JsonNode node = json(body);
        if (!node.isObject()) {
            throw new Failure(400, "A JSON object body is required");
        }
        return (ObjectNode) node;
    }

    protected static Reply ok(JsonNode body) {
        return new Reply(200, body);
    }

    protected record Reply(int status, JsonNode body) {
    }

    protected static class Failure extends RuntimeException {

        protected final int status;

        protected Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
