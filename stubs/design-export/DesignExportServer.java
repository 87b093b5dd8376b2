// Stands in for the old design server's app export API (/app/authentication, /app/models,
// /app/app-definitions/{id}/export-bar) that the work program's exportApp helper calls.
// Start: java stubs/design-export/DesignExportServer.java [port] [model folder] [app key]
// (defaults 8093, 001_customer/work/src/test/resources, TST_APP). User admin / test.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds one app: a zip of the BPMN and CMMN models found under the model folder plus its app
 * descriptor, listed under the app key and exported after a login that sets the design cookies.
 */
public class DesignExportServer {

    static final String USER = "admin";
    static final String PASSWORD = "test";
    static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        Path modelFolder = Path.of(args.length > 1 ? args[1] : "001_customer/work/src/test/resources");
        String appKey = args.length > 2 ? args[2] : "TST_APP";
        String appId = UUID.nameUUIDFromBytes(appKey.getBytes(StandardCharsets.UTF_8)).toString();
        byte[] appZip = appZip(modelFolder, appKey);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/app/authentication", exchange -> {
            Set<String> query = Set.of(String.valueOf(exchange.getRequestURI().getQuery()).split("&"));
            if (!"POST".equals(exchange.getRequestMethod())
                    || !query.containsAll(List.of("j_username=" + USER, "j_password=" + PASSWORD))) {
                send(exchange, 401, "application/json", "{\"message\":\"Login failed\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            exchange.getResponseHeaders().add("Set-Cookie", "FLOWABLE_DESIGN_REMEMBER_ME=" + token + "; Path=/; HttpOnly");
            exchange.getResponseHeaders().add("Set-Cookie", "FLOWABLE_DESIGN_CSRF_TOKEN=" + UUID.randomUUID() + "; Path=/");
            send(exchange, 200, "application/json", ("{\"login\":\"" + USER + "\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app/models", exchange -> {
            if (loggedIn(exchange)) {
                String app = "{\"id\":\"" + appId + "\",\"key\":\"" + appKey + "\",\"name\":\"" + appKey + "\",\"modelType\":3}";
                send(exchange, 200, "application/json", ("{\"data\":[" + app + "],\"size\":1,\"start\":0,\"total\":1}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/app/app-definitions/", exchange -> {
            if (loggedIn(exchange)) {
                if (exchange.getRequestURI().getPath().equals("/app/app-definitions/" + appId + "/export-bar")) {
                    exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + appKey + ".bar");
                    send(exchange, 200, "application/zip", appZip);
                } else {
                    send(exchange, 404, "application/json", "{\"message\":\"App definition not found\"}".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("Design export stand-in on http://localhost:" + port + " holding app " + appKey + " (" + appZip.length + " bytes)");
    }

    static byte[] appZip(Path modelFolder, String appKey) throws IOException {
        List<Path> models;
        try (Stream<Path> files = Files.walk(modelFolder)) {
            models = files.filter(file -> file.toString().endsWith(".bpmn20.xml") || file.toString().endsWith(".cmmn"))
                    .sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(appKey + ".app"));
            zip.write(("{\"key\":\"" + appKey + "\",\"name\":\"" + appKey + "\"}").getBytes(StandardCharsets.UTF_8));
            for (Path model : models) {
                zip.putNextEntry(new ZipEntry(model.getFileName().toString()));
                zip.write(Files.readAllBytes(model));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Answers 401 itself when the remember-me cookie of a login is missing.
     */
    static boolean loggedIn(HttpExchange exchange) throws IOException {
        String cookies = String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", List.of()));
        boolean loggedIn = Stream.of(cookies.split(";")).map(String::trim)
                .anyMatch(cookie -> cookie.startsWith("FLOWABLE_DESIGN_REMEMBER_ME=")
                        && TOKENS.contains(cookie.substring("FLOWABLE_DESIGN_REMEMBER_ME=".length())));
        if (!loggedIn) {
            send(exchange, 401, "application/json", "{\"message\":\"Unauthorized\"}".getBytes(StandardCharsets.UTF_8));
        }
        return loggedIn;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
