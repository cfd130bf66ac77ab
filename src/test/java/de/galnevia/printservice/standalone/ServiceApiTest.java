/*
 * Exercises the standalone service as a whole. It covers the hash-token command line, the folders
 * created at start, the index page and the API description, the web folder's limits, the template
 * lifecycle and name checks, the barcode format list and diagnostics, placeholder rendering, and
 * CORS preflight. Each test talks to the running service over HTTP.
 */
package de.galnevia.printservice.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceApiTest extends ApiTestSupport {

    @Test
    void hashTokenPrintsSha256Hex() throws Exception {
        // main prints the hash to System.out, so the stream is swapped for a buffer, and the
        // finally restores it even if main throws.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PrintServiceApplication.main(new String[] {"--hash-token=abc"});
        } finally {
            System.setOut(original);
        }
        // trim drops the line break after the printed hex string.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", out.toString().trim());
    }

    @Test
    void startCreatesFoldersAndServesIndexAndApi() throws Exception {
        for (String dir : new String[] {"templates", "spool", "archive", "preview", "logs", "queue"}) {
            // No request has been made yet, so these folders must have been created when the
            // service started.
            assertTrue(Files.isDirectory(configDir.resolve(dir)), dir);
        }
        HttpResponse<byte[]> index = send("GET", "/", null);
        assertEquals(200, index.statusCode());
        assertTrue(text(index).contains("/api/templates"));
        JsonNode api = call(200, "GET", "/api", null);
        assertEquals("Printservice Standalone", api.get("name").asText());
        assertEquals("2.5.0", api.get("version").asText());
    }

    @Test
    void staticFilesStayInsideTheWebFolder() throws Exception {
        assertEquals(404, send("GET", "/missing.html", null).statusCode());
        // %2e%2e is an encoded .., aimed at a class file outside the web folder; it must get the
        // same 404 as a missing file.
        assertEquals(404, send("GET", "/%2e%2e/de/galnevia/printservice/standalone/ApiHandler.class", null).statusCode());
    }

    @Test
    void templateLifecycle() throws Exception {
        assertEquals(configDir.resolve("templates").toString(), call(200, "GET", "/api/templates/storage", null).get("templatesDir").asText());
        JsonNode saved = call(200, "POST", "/api/templates", Map.of("name", "Label_1", "templateType", "ZPL",
                "content", "^XA^FD{{order.id}}^XZ", "sampleData", Map.of("order", Map.of("id", "S-1"))));
        assertEquals("ZPL", saved.get("templateType").asText());
        // get(0) relies on the list holding only this template.
        assertEquals("Label_1", call(200, "GET", "/api/templates", null).get(0).get("name").asText());
        JsonNode loaded = call(200, "GET", "/api/templates/Label_1", null);
        assertEquals("^XA^FD{{order.id}}^XZ", loaded.get("content").asText());
        assertEquals("S-1", loaded.get("sampleData").get("order").get("id").asText());
        call(200, "PUT", "/api/templates/Label_1", Map.of("templateType", "ZPL", "content", "^XA^FO5,5^FD{{order.id}}^XZ"));
        assertEquals("^XA^FO5,5^FD{{order.id}}^XZ", call(200, "GET", "/api/templates/Label_1", null).get("content").asText());
        call(204, "DELETE", "/api/templates/Label_1", null);
        // Reading a deleted template answers 400, not 404.
        call(400, "GET", "/api/templates/Label_1", null);
        // A given name keeps a dotted suffix; only a file name loses its extension.
        call(200, "POST", "/api/templates", Map.of("name", "Label.v2", "templateType", "ZPL", "content", "^XA^XZ"));
        assertEquals("^XA^XZ", call(200, "GET", "/api/templates/Label.v2", null).get("content").asText());
        call(204, "DELETE", "/api/templates/Label.v2", null);
    }

    @Test
    void templateNamesAndContentAreChecked() throws Exception {
        // An encoded slash and a bare .. are both refused as template names, so names cannot climb
        // out of the templates folder.
        call(400, "GET", "/api/templates/..%2Fx", null);
        call(400, "GET", "/api/templates/..", null);
        call(400, "POST", "/api/templates", Map.of("name", "NoContent"));
        JsonNode error = call(400, "POST", "/api/templates", "{not json");
        assertTrue(error.get("message").asText().startsWith("Invalid JSON"));
        // None of the rejected requests above may leave a template behind.
        assertEquals(0, call(200, "GET", "/api/templates", null).size());
    }

    @Test
    void barcodeFormatsAndDiagnostics() throws Exception {
        JsonNode formats = call(200, "GET", "/api/barcodes/formats", null);
        // The format list is ordered: of its 13 entries, index 9 is QR_CODE, the 2D format.
        assertEquals(13, formats.size());
        assertEquals("QR_CODE", formats.get(9).get("format").asText());
        assertEquals("2D", formats.get(9).get("dimension").asText());
        assertEquals(configDir.toString(), call(200, "GET", "/api/diagnostics/system", null).get("configDir").asText());
    }

    @Test
    void previewRendersPlaceholders() throws Exception {
        call(200, "POST", "/api/templates", Map.of("name", "Preview", "templateType", "ZPL",
                "content", "^XA^FD{{order.id}}^XZ{{ missing.path }}{{order.lines.1}}"));
        JsonNode preview = call(200, "POST", "/api/print/preview", Map.of("templateName", "Preview",
                "data", Map.of("order", Map.of("id", "A-17", "lines", java.util.List.of("a", "b")))));
        // Traced: ^XA^FD, then A-17, then ^XZ, then nothing for missing.path, then b for lines.1.
        assertEquals("^XA^FDA-17^XZb", preview.get("renderedContent").asText());
        assertEquals("PREVIEW", preview.get("status").asText());
    }

    @Test
    void unknownEndpointsAndPreflight() throws Exception {
        // An unknown API path answers 400, while a missing static file answers 404.
        call(400, "GET", "/api/nothing", null);
        HttpResponse<byte[]> options = send("OPTIONS", "/api/print", null);
        // The preflight is answered with 204 and no body, and allows any origin.
        assertEquals(204, options.statusCode());
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }
}
