/*
 * Serves the standalone print service's HTTP API. handle catches every Throwable and passes it to
 * HttpUtil.error, answers OPTIONS with an empty response, and otherwise hands the upper-cased
 * method and the URI path to route. route tests a fixed chain of path and method checks in order
 * and stops at the first match. Routes that change configuration, users, printers, templates or
 * queue settings call authService.require with ADMIN before reading the JSON body, which JsonFiles
 * turns into a model object. The work is then passed to one of the services held in the fields,
 * and a request that matches no check ends in an IllegalArgumentException.
 */
package de.galnevia.printservice.standalone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import de.galnevia.printservice.model.AuthConfigUpdateRequest;
import de.galnevia.printservice.model.AuthIdentity;
import de.galnevia.printservice.model.AuthUserRequest;
import de.galnevia.printservice.model.CreateTemplateRequest;
import de.galnevia.printservice.model.PrintJobRecord;
import de.galnevia.printservice.model.PrintQueueSettingsUpdateRequest;
import de.galnevia.printservice.model.PrintRequest;
import de.galnevia.printservice.model.PrinterInfo;
import de.galnevia.printservice.model.RegisterPrinterRequest;
import de.galnevia.printservice.model.RenderedDocument;
import de.galnevia.printservice.model.ReprintRequest;
import de.galnevia.printservice.model.SystemDiagnostics;
import de.galnevia.printservice.service.BarcodeService;
import de.galnevia.printservice.service.ConfigPaths;
import de.galnevia.printservice.service.JsonFiles;
import de.galnevia.printservice.service.PrintJobService;
import de.galnevia.printservice.service.PrintQueueService;
import de.galnevia.printservice.service.PrinterDiagnosticsService;
import de.galnevia.printservice.service.PrinterRegistry;
import de.galnevia.printservice.service.TemplateService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * One instance serves every request sent to this handler, so the service fields below are shared
 * by all requests rather than created per call.
 */
public class ApiHandler implements HttpHandler {
    /**
     * Each service is built here by its no-argument constructor, so this handler has its own
     * instances, while authService is supplied by the caller.
     */
    private final PrinterRegistry printerRegistry = new PrinterRegistry();
    private final TemplateService templateService = new TemplateService();
    private final PrintJobService printJobService = new PrintJobService();
    private final PrintQueueService printQueueService = new PrintQueueService();
    private final BarcodeService barcodeService = new BarcodeService();
    private final PrinterDiagnosticsService printerDiagnosticsService = new PrinterDiagnosticsService();
    private final AuthService authService;

    /**
     * The AuthService passed in is used for every permission check and for the auth endpoints, and
     * is stored without any null check.
     */
    public ApiHandler(AuthService authService) {
        this.authService = authService;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // OPTIONS is answered before routing and before any authentication, so it succeeds for
            // any path, including paths no route matches.
            if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
                HttpUtil.noContent(exchange);
                return;
            }
            // Locale.ROOT keeps upper-casing independent of the default locale, so "get" always
            // becomes "GET" and matches the literals compared in route.
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            // Only the path is routed; query parameters are read later by the individual routes
            // through HttpUtil.query.
            String path = exchange.getRequestURI().getPath();
            route(exchange, method, path);
        } catch (Throwable t) {
            HttpUtil.error(exchange, t);
        }
    }

    /**
     * Order matters: every exact-path check must come before a startsWith check with the same
     * method. For example, GET /api/templates/storage is tested before GET /api/templates/ so that
     * "storage" is not read as a template name, and the same holds for /api/queue/settings before
     * /api/queue/{id}.
     */
    private void route(HttpExchange exchange, String method, String path) throws IOException {
        // Both spellings match, and the method is not checked, so any method on /api returns the
        // fixed name and version map.
        if (path.equals("/api") || path.equals("/api/")) {
            HttpUtil.json(exchange, 200, Map.of("name", "Printservice Standalone", "version", "2.5.0"));
            return;
        }

        // The status route has no require call, so callers can read the auth status before they
        // authenticate.
        if (path.equals("/api/auth/status") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, authService.status());
            return;
        }
        if (path.equals("/api/auth/config") && method.equals("GET")) {
            // The identity returned by require is not used here; the call only controls access
            // before the same status is returned.
            authService.require(exchange, AuthService.Scope.ADMIN);
            HttpUtil.json(exchange, 200, authService.status());
            return;
        }
        if (path.equals("/api/auth/config") && method.equals("PUT")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            AuthConfigUpdateRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), AuthConfigUpdateRequest.class);
            HttpUtil.json(exchange, 200, authService.updateConfig(request));
            return;
        }
        if (path.equals("/api/auth/users") && method.equals("GET")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            HttpUtil.json(exchange, 200, authService.listUsers());
            return;
        }
        if (path.equals("/api/auth/users") && method.equals("POST")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            AuthUserRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), AuthUserRequest.class);
            HttpUtil.json(exchange, 200, authService.createUser(request));
            return;
        }
        if (path.startsWith("/api/auth/users/") && method.equals("DELETE")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            // The path segment after /api/auth/users is passed on as the user key to delete, and
            // the reply is an empty response.
            authService.deleteUserToken(HttpUtil.pathAfter(path, "/api/auth/users"));
            HttpUtil.noContent(exchange);
            return;
        }
        if (path.equals("/api/auth/reload") && method.equals("POST")) {
            // Reload first: an authenticated request writes the in-memory configuration back to
            // record lastUsedAt, which would overwrite the hand edit this call is meant to load.
            authService.reload();
            authService.require(exchange, AuthService.Scope.ADMIN);
            HttpUtil.json(exchange, 200, authService.status());
            return;
        }
        // identify is used here instead of require, and its result with the PRINT scope becomes
        // the response body.
        if (path.equals("/api/auth/me") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, authService.identify(exchange, AuthService.Scope.PRINT));
            return;
        }

        // The system diagnostics, barcode formats and DOCX converter routes have no require call.
        if (path.equals("/api/diagnostics/system") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, systemDiagnostics());
            return;
        }
        if (path.equals("/api/barcodes/formats") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, barcodeService.supportedFormats());
            return;
        }
        if (path.equals("/api/html/validate") && method.equals("POST")) {
            authService.require(exchange, AuthService.Scope.PREVIEW);
            PrintRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), PrintRequest.class);
            HttpUtil.json(exchange, 200, printJobService.validateHtmlForPdf(request));
            return;
        }
        if (path.equals("/api/docx/converters") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, printJobService.docxConverterStatus());
            return;
        }
        if (path.equals("/api/docx/validate") && method.equals("POST")) {
            authService.require(exchange, AuthService.Scope.PREVIEW);
            // The converter name comes from the query string and is null when the parameter is
            // absent; it is passed on as it stands.
            Map<String, String> query = HttpUtil.query(exchange);
            PrintRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), PrintRequest.class);
            HttpUtil.json(exchange, 200, printJobService.validateDocxConverter(request, query.get("converter")));
            return;
        }

        // Scanning, Windows diagnostics and listing printer mappings need no scope. Only
        // registering and deleting printers require ADMIN.
        if (path.equals("/api/printers/scan") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, printerRegistry.scanPrinters());
            return;
        }
        if (path.equals("/api/printers/diagnostics") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, printerDiagnosticsService.windowsDiagnostics());
            return;
        }
        if (path.equals("/api/printers") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, printerRegistry.listMappings());
            return;
        }
        if (path.equals("/api/printers") && method.equals("POST")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            RegisterPrinterRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), RegisterPrinterRequest.class);
            HttpUtil.json(exchange, 200, printerRegistry.upsert(request));
            return;
        }
        if (path.startsWith("/api/printers/") && method.equals("DELETE")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            String alias = HttpUtil.pathAfter(path, "/api/printers");
            printerRegistry.delete(alias);
            HttpUtil.noContent(exchange);
            return;
        }

        if (path.equals("/api/templates/storage") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, templateService.storageOverview());
            return;
        }
        if (path.equals("/api/templates") && method.equals("GET")) {
            HttpUtil.json(exchange, 200, templateService.list());
            return;
        }
        if (path.equals("/api/templates") && method.equals("POST")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            CreateTemplateRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), CreateTemplateRequest.class);
            HttpUtil.json(exchange, 200, templateService.save(request));
            return;
        }
        if (path.startsWith("/api/templates/") && method.equals("GET")) {
            String name = HttpUtil.pathAfter(path, "/api/templates");
            HttpUtil.json(exchange, 200, templateService.get(name));
            return;
        }
        if (path.startsWith("/api/templates/") && method.equals("PUT")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            String name = HttpUtil.pathAfter(path, "/api/templates");
            CreateTemplateRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), CreateTemplateRequest.class);
            // The name in the path overrides any name in the body, so PUT /api/templates/a with a
            // body naming "b" saves under "a".
            request.name = name;
            HttpUtil.json(exchange, 200, templateService.save(request));
            return;
        }
        if (path.startsWith("/api/templates/") && method.equals("DELETE")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            String name = HttpUtil.pathAfter(path, "/api/templates");
            templateService.delete(name);
            HttpUtil.noContent(exchange);
            return;
        }

        if (path.equals("/api/queue/settings") && method.equals("GET")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            HttpUtil.json(exchange, 200, printQueueService.settings());
            return;
        }
        if (path.equals("/api/queue/settings") && method.equals("PUT")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            PrintQueueSettingsUpdateRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), PrintQueueSettingsUpdateRequest.class);
            HttpUtil.json(exchange, 200, printQueueService.updateSettings(request));
            return;
        }
        if (path.equals("/api/queue") && method.equals("DELETE")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            HttpUtil.json(exchange, 200, printQueueService.clearAll());
            return;
        }
        if (path.equals("/api/queue/cleanup") && method.equals("POST")) {
            authService.require(exchange, AuthService.Scope.ADMIN);
            Map<String, String> query = HttpUtil.query(exchange);
            // When olderThanDays is missing or not an integer, parseInt falls back to the
            // configured retention days. For example, "?olderThanDays=30" cleans up with 30, while
            // "?olderThanDays=abc" uses retentionDays.
            int days = parseInt(query.get("olderThanDays"), printQueueService.settings().retentionDays);
            HttpUtil.json(exchange, 200, printQueueService.cleanupOlderThanDays(days));
            return;
        }
        if (path.equals("/api/queue") && method.equals("GET")) {
            Map<String, String> query = HttpUtil.query(exchange);
            // full is true only for "true" in any letter case or for "1", so "yes" counts as
            // false. A full listing requires ADMIN, any other listing requires PRINT, and the
            // resulting identity is passed to list.
            boolean full = "true".equalsIgnoreCase(query.get("full")) || "1".equals(query.get("full"));
            AuthIdentity identity = authService.require(exchange, full ? AuthService.Scope.ADMIN : AuthService.Scope.PRINT);
            HttpUtil.json(exchange, 200, printQueueService.list(query, identity));
            return;
        }
        if (path.startsWith("/api/queue/") && path.endsWith("/reprint") && method.equals("POST")) {
            AuthIdentity identity = authService.require(exchange, AuthService.Scope.PRINT);
            // The job id is cut out between the prefix and the suffix. For /api/queue/abc/reprint,
            // which has length 22, the code takes substring(11, 14), giving "abc", and then runs
            // it through HttpUtil.decode.
            String jobId = path.substring("/api/queue/".length(), path.length() - "/reprint".length());
            ReprintRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), ReprintRequest.class);
            HttpUtil.json(exchange, 200, printJobService.reprint(HttpUtil.decode(jobId), request, identity));
            return;
        }
        // This catch-all GET under /api/queue/ must stay after /api/queue/settings, which is
        // matched by the earlier exact check.
        if (path.startsWith("/api/queue/") && method.equals("GET")) {
            AuthIdentity identity = authService.require(exchange, AuthService.Scope.PRINT);
            String jobId = HttpUtil.pathAfter(path, "/api/queue");
            PrintJobRecord job = printQueueService.get(jobId);
            // The job is fetched first and then checked against the caller's identity, so the
            // record is written to the response only after assertCanSee returns.
            printQueueService.assertCanSee(job, identity);
            HttpUtil.json(exchange, 200, job);
            return;
        }

        if (path.equals("/api/print/preview") && method.equals("POST")) {
            AuthIdentity identity = authService.require(exchange, AuthService.Scope.PREVIEW);
            PrintRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), PrintRequest.class);
            HttpUtil.json(exchange, 200, printJobService.preview(request, identity));
            return;
        }
        if (path.equals("/api/print/preview/html") && method.equals("POST")) {
            AuthIdentity identity = authService.require(exchange, AuthService.Scope.PREVIEW);
            PrintRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), PrintRequest.class);
            // Only the rendered HTML of the preview is returned; a null result becomes an empty
            // body rather than the text "null".
            String html = printJobService.preview(request, identity).renderedContent;
            HttpUtil.text(exchange, 200, "text/html; charset=utf-8", html == null ? "" : html);
            return;
        }
        if (path.equals("/api/print/rendered") && method.equals("POST")) {
            authService.require(exchange, AuthService.Scope.PRINT);
            PrintRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), PrintRequest.class);
            RenderedDocument rendered = printJobService.renderForDownload(request);
            // Double quotes are removed because the name is placed inside a quoted filename
            // parameter, and "printdocument" is used when the renderer gives no name.
            String fileName = rendered.fileName == null ? "printdocument" : rendered.fileName.replace("\"", "");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            // Binary content takes priority: the text field is sent only when bytes is null, with
            // the content type the renderer chose in both cases.
            if (rendered.bytes != null) HttpUtil.bytes(exchange, 200, rendered.contentType, rendered.bytes);
            else HttpUtil.text(exchange, 200, rendered.contentType, rendered.text);
            return;
        }
        if (path.equals("/api/print") && method.equals("POST")) {
            AuthIdentity identity = authService.require(exchange, AuthService.Scope.PRINT);
            PrintRequest request = JsonFiles.fromJson(HttpUtil.body(exchange), PrintRequest.class);
            HttpUtil.json(exchange, 200, printJobService.print(request, identity));
            return;
        }

        // Reached for any path and method pair not matched above, including a known path called
        // with an unsupported method, such as PATCH /api/print.
        throw new IllegalArgumentException("Endpoint not found: " + method + " " + path);
    }

    /**
     * Builds the report from JVM system properties, the USERNAME environment variable and a fresh
     * printer scan on each call, so this unauthenticated route also runs scanPrinters every time.
     */
    private SystemDiagnostics systemDiagnostics() {
        SystemDiagnostics out = new SystemDiagnostics();
        out.osName = System.getProperty("os.name");
        out.osVersion = System.getProperty("os.version");
        out.osArch = System.getProperty("os.arch");
        // The check is a case-insensitive substring test on os.name; for example, "Windows 11"
        // gives true, and a null os.name gives false.
        out.windows = out.osName != null && out.osName.toLowerCase(Locale.ROOT).contains("win");
        out.javaVersion = System.getProperty("java.version");
        out.javaVendor = System.getProperty("java.vendor");
        out.javaUser = System.getProperty("user.name");
        out.userNameEnv = System.getenv("USERNAME");
        // Either the JVM user property or the USERNAME environment variable is enough to mark the
        // process as likely running as the local system account.
        out.likelyLocalSystem = isLocalSystem(out.javaUser) || isLocalSystem(out.userNameEnv);
        // applicationHome and workingDirectory are both taken from user.dir, so the two fields
        // always report the same value.
        out.applicationHome = System.getProperty("user.dir");
        out.workingDirectory = System.getProperty("user.dir");
        out.configDir = ConfigPaths.baseDir().toString();
        List<PrinterInfo> printers = printerRegistry.scanPrinters();
        out.spoolerPrinterCount = printers.size();
        // Only the systemName of each scanned printer is listed, and the count equals the number
        // of entries scanned.
        for (PrinterInfo p : printers) out.spoolerPrinters.add(p.systemName);
        PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
        // The default print service can be absent, in which case the field stays null instead of
        // holding a name.
        out.defaultPrinter = defaultPrinter == null ? null : defaultPrinter.getName();
        // These modes are a fixed list added on every call; they are not detected from the
        // machine.
        out.supportedWindowsModes.add("WINDOWS_SPOOLER_LOCAL_TCPIP");
        out.supportedWindowsModes.add("WINDOWS_SPOOLER_MACHINE_CONNECTION");
        out.supportedWindowsModes.add("RAW_TCP_DIRECT");
        out.supportedWindowsModes.add("PDF_TEMPLATE_OR_HTML_PDF_TO_SPOOLER");
        out.recommendations.add("Standalone-Modus: kein GlassFish/Payara erforderlich. Konfigurationspfad: " + out.configDir);
        out.recommendations.add("Druckjobs fuer Reprint werden gespeichert unter: " + ConfigPaths.printJobsFile());
        out.recommendations.add("Queue-/Datenschutz-Einstellungen: " + ConfigPaths.queueSettingsFile());
        // The LocalSystem advice is added only when both conditions hold, so a non-Windows host
        // never receives it.
        if (out.windows && out.likelyLocalSystem) {
            out.recommendations.add("Die JVM l\u00e4uft wahrscheinlich als LocalSystem. Nutze serverweit installierte Drucker oder RAW_TCP.");
        }
        return out;
    }

    /**
     * Integer.parseInt throws NumberFormatException on null as well as on bad text, so "14" gives
     * 14, while null, "" or "7.5" give the default.
     */
    private int parseInt(String value, int defaultValue) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return defaultValue; }
    }

    /**
     * Input is trimmed and upper-cased before comparison, so " system " and "nt authority\system"
     * both match, and null returns false before any string call.
     */
    private boolean isLocalSystem(String value) {
        if (value == null) return false;
        String v = value.trim().toUpperCase(Locale.ROOT);
        return "SYSTEM".equals(v) || "LOCALSYSTEM".equals(v) || "NT AUTHORITY\\SYSTEM".equals(v);
    }
}
