package de.galnevia.printservice.standalone;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import de.galnevia.printservice.service.JsonFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpUtil {
    private HttpUtil() {}

    public static void json(HttpExchange exchange, int status, Object value) throws IOException {
        bytes(exchange, status, "application/json; charset=utf-8", JsonFiles.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    public static void text(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        bytes(exchange, status, contentType, (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    public static void bytes(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        addCorsHeaders(headers);
        headers.set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void noContent(HttpExchange exchange) throws IOException {
        addCorsHeaders(exchange.getResponseHeaders());
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int idx = pair.indexOf('=');
            if (idx < 0) out.put(decode(pair), "");
            else out.put(decode(pair.substring(0, idx)), decode(pair.substring(idx + 1)));
        }
        return out;
    }

    /**
     * "/api/templates/Label_1" after "/api/templates" gives "Label_1". Everything after the
     * slash is returned, so a name holding further slashes reaches the name checks and fails there.
     */
    public static String pathAfter(String path, String prefix) {
        if (path == null || !path.startsWith(prefix + "/")) return "";
        return decode(path.substring(prefix.length() + 1));
    }

    public static String decode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * IllegalArgumentException gives 400, SecurityException 403, anything else 500.
     */
    public static void error(HttpExchange exchange, Throwable t) throws IOException {
        int status = t instanceof IllegalArgumentException ? 400 : t instanceof SecurityException ? 403 : 500;
        if (status == 500) t.printStackTrace();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("error", t.getClass().getSimpleName());
        body.put("message", t.getMessage() == null ? t.toString() : t.getMessage());
        try {
            json(exchange, status, body);
        } catch (IOException | RuntimeException e) {
            // The response was already started; the connection is closed without an error body.
            exchange.close();
        }
    }

    private static void addCorsHeaders(Headers headers) {
        headers.set("Access-Control-Allow-Origin", "*");
        headers.set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        headers.set("Access-Control-Allow-Headers", "Content-Type, Authorization, X-Printservice-Token");
    }
}
