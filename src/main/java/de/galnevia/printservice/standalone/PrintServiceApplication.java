/*
 * Starts the standalone print service on the JDK's built-in HTTP server. The API is served under
 * /api through an ApiHandler that shares one AuthService, and StaticWebHandler serves every other
 * path. Each setting comes first from a command-line argument, then from an environment variable,
 * then from a built-in default. The hash-token option prints the SHA-256 hash of its value and
 * exits before anything starts.
 */
package de.galnevia.printservice.standalone;

import com.sun.net.httpserver.HttpServer;

import de.galnevia.printservice.service.ConfigPaths;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class PrintServiceApplication {
    public static void main(String[] args) throws Exception {
        Map<String, String> arguments = parseArgs(args);
        // Gives the hash to put into the auth file for a chosen token, without starting the
        // server.
        if (arguments.containsKey("hash-token")) {
            System.out.println(AuthService.sha256(arguments.get("hash-token")));
            return;
        }

        String configDir = firstNonBlank(arguments.get("configDir"), arguments.get("config-dir"), System.getenv("PRINTSERVICE_CONFIG_DIR"));
        // Set before any ConfigPaths path is requested below, including the directories and the
        // auth file that AuthService loads.
        if (configDir != null) System.setProperty(ConfigPaths.CONFIG_DIR_PROPERTY, configDir);

        // A value that is not a number throws NumberFormatException and stops startup.
        int port = Integer.parseInt(firstNonBlank(arguments.get("port"), System.getenv("PRINTSERVICE_PORT"), "8080"));
        String host = firstNonBlank(arguments.get("host"), System.getenv("PRINTSERVICE_HOST"), "0.0.0.0");
        int threads = Integer.parseInt(firstNonBlank(arguments.get("threads"), System.getenv("PRINTSERVICE_THREADS"), "50"));

        initializeDirectories();

        AuthService authService = new AuthService();
        // A backlog of 0 lets the system choose the queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        // HttpServer routes to the longest matching context path, so /api requests reach
        // ApiHandler even though "/" is also registered.
        server.createContext("/api", new ApiHandler(authService));
        server.createContext("/", new StaticWebHandler());
        server.setExecutor(Executors.newFixedThreadPool(threads));

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("[printservice] shutdown requested at " + Instant.now());
            // Waits at most 3 seconds for running exchanges before stopping.
            server.stop(3);
        }, "printservice-shutdown"));

        server.start();
        System.out.println("[printservice] standalone started");
        System.out.println("[printservice] url        : http://" + displayHost(host) + ":" + port + "/");
        System.out.println("[printservice] api        : http://" + displayHost(host) + ":" + port + "/api");
        System.out.println("[printservice] config dir : " + ConfigPaths.baseDir());
        System.out.println("[printservice] auth file  : " + ConfigPaths.authFile());
        System.out.println("[printservice] queue file : " + ConfigPaths.printJobsFile());
        System.out.println("[printservice] queue cfg  : " + ConfigPaths.queueSettingsFile());
    }

    private static void initializeDirectories() throws Exception {
        Files.createDirectories(ConfigPaths.baseDir());
        Files.createDirectories(ConfigPaths.templatesDir());
        Files.createDirectories(ConfigPaths.spoolDir());
        Files.createDirectories(ConfigPaths.archiveDir());
        Files.createDirectories(ConfigPaths.previewDir());
        Files.createDirectories(ConfigPaths.logsDir());
        Files.createDirectories(ConfigPaths.queueDir());
    }

    /**
     * "--port=9000" maps port to "9000", and only the first '=' splits, so "--hash-token=a=b"
     * gives "a=b". A bare "--hash-token" maps to "true", and a later repeat of a key replaces the
     * earlier value.
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> map = new LinkedHashMap<>();
        if (args == null) return map;
        for (String arg : args) {
            if (arg == null || arg.isBlank()) continue;
            String normalized = arg.startsWith("--") ? arg.substring(2) : arg;
            int idx = normalized.indexOf('=');
            if (idx < 0) map.put(normalized, "true");
            else map.put(normalized.substring(0, idx), normalized.substring(idx + 1));
        }
        return map;
    }

    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            // The value is trimmed, so " 8080 " parses as 8080.
            if (value != null && !value.isBlank()) return value.trim();
        }
        return null;
    }

    private static String displayHost(String host) {
        // Wildcard bind addresses are shown as localhost in the printed URLs.
        if (host == null || host.equals("0.0.0.0") || host.equals("::")) {
            return "localhost";
        }
        return host;
    }
}
