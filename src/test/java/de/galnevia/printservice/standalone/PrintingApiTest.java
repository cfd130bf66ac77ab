package de.galnevia.printservice.standalone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.galnevia.printservice.model.AuthIdentity;
import de.galnevia.printservice.service.PrintQueueService;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrintingApiTest extends ApiTestSupport {
    static final Map<String, Object> DATA = Map.of("order", Map.of("id", "A-17"));

    @BeforeAll
    static void templates() throws Exception {
        call(200, "POST", "/api/templates", Map.of("name", "Label", "templateType", "ZPL", "content", "^XA^FD{{order.id}}^XZ"));
        call(200, "POST", "/api/templates", Map.of("name", "Page", "templateType", "HTML", "content", "<p>Auftrag {{order.id}}</p>"));
        call(200, "POST", "/api/templates", Map.of("name", "Form", "templateType", "PDF", "contentBase64", blankPdf(),
                "pdfFields", List.of(Map.of("name", "order.id", "type", "TEXT", "x", 50, "y", 700))));
        call(200, "POST", "/api/printers", Map.of("alias", "OFFICE", "type", "WINDOWS_SPOOLER", "systemName", QUEUE));
    }

    @Test
    void spoolerQueueIsDiscovered() throws Exception {
        boolean listed = false;
        for (JsonNode printer : call(200, "GET", "/api/printers/scan", null)) listed |= QUEUE.equals(printer.get("systemName").asText());
        assertTrue(listed, "CUPS queue " + QUEUE + " (stubs/setup.sh) is not listed");
        JsonNode diagnostics = call(200, "GET", "/api/printers/diagnostics", null);
        assertTrue(diagnostics.get("discoveredPrinters").toString().contains("\"" + QUEUE + "\""));
        assertTrue(diagnostics.get("recommendations").get(0).asText().contains("kein Windows-System"));
    }

    @Test
    void printerAliases() throws Exception {
        call(200, "POST", "/api/printers", Map.of("alias", "LABEL_A", "type", "RAW_TCP", "host", "127.0.0.1", "port", 9100));
        String aliases = call(200, "GET", "/api/printers", null).findValuesAsText("alias").toString();
        assertTrue(aliases.contains("LABEL_A") && aliases.contains("OFFICE"), aliases);
        assertTrue(call(400, "POST", "/api/printers", Map.of("alias", "X", "systemName", "no-such-queue"))
                .get("message").asText().contains("System printer not found"));
        call(400, "POST", "/api/printers", Map.of("alias", "X", "type", "RAW_TCP", "host", "127.0.0.1", "port", 70000));
        call(204, "DELETE", "/api/printers/LABEL_A", null);
        assertFalse(call(200, "GET", "/api/printers", null).toString().contains("LABEL_A"));
        call(400, "DELETE", "/api/printers/LABEL_A", null);
    }

    @Test
    void rawTcpPrinting() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(5000);
            call(200, "POST", "/api/printers", Map.of("alias", "LABEL", "type", "RAW_TCP", "host", "127.0.0.1", "port", printer.getLocalPort()));
            JsonNode response = call(200, "POST", "/api/print", Map.of("printerAlias", "LABEL", "templateName", "Label", "copies", 2, "data", DATA));
            assertEquals("127.0.0.1:" + printer.getLocalPort(), response.get("systemName").asText());
            for (int copy = 0; copy < 2; copy++) {
                assertArrayEquals("^XA^FDA-17^XZ".getBytes(StandardCharsets.UTF_8), receive(printer));
            }

            JsonNode dryRun = call(200, "POST", "/api/print", Map.of("printerAlias", "LABEL", "templateName", "Label", "dryRun", true, "data", DATA));
            assertEquals("PREVIEW", dryRun.get("status").asText());
            assertEquals("^XA^FDA-17^XZ", dryRun.get("renderedContent").asText());
            assertTrue(call(400, "POST", "/api/print", Map.of("printerAlias", "LABEL", "templateName", "Page"))
                    .get("message").asText().startsWith("RAW_TCP printers can only print RAW templates"));
            printer.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, () -> receive(printer));
        }

        call(200, "POST", "/api/printers", Map.of("alias", "OFF", "type", "RAW_TCP", "host", "127.0.0.1", "enabled", false));
        assertEquals("Printer alias is disabled: OFF", call(400, "POST", "/api/print", Map.of("printerAlias", "OFF", "templateName", "Label")).get("message").asText());

        int closedPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        call(200, "POST", "/api/printers", Map.of("alias", "DEAD", "type", "RAW_TCP", "host", "127.0.0.1", "port", closedPort));
        call(500, "POST", "/api/print", Map.of("printerAlias", "DEAD", "templateName", "Label", "data", DATA));
        JsonNode failed = call(200, "GET", "/api/queue?printerAlias=DEAD", null).get("jobs").get(0);
        assertEquals("FAILED", failed.get("status").asText());
        assertTrue(failed.get("message").asText().startsWith("RAW_TCP print failed to 127.0.0.1:" + closedPort));
    }

    @Test
    void spoolerPrinting() throws Exception {
        for (String template : new String[] {"Label", "Page", "Form"}) {
            long before = printerJobCount();
            JsonNode response = call(200, "POST", "/api/print", Map.of("printerAlias", "OFFICE", "templateName", template, "data", DATA));
            assertTrue(response.get("printed").asBoolean());
            assertEquals("SUBMITTED", response.get("status").asText());
            assertEquals(QUEUE, response.get("systemName").asText());
            assertEquals(template, call(200, "GET", "/api/queue/" + response.get("jobId").asText(), null).get("templateName").asText());
            String job = new String(awaitPrinterJob(before), StandardCharsets.ISO_8859_1);
            if (template.equals("Label")) assertEquals("^XA^FDA-17^XZ", job);
            else assertTrue(job.startsWith("%!PS"), template + " reached the printer as PostScript");
        }
    }

    @Test
    void queueHistoryAndReprint() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(5000);
            call(200, "POST", "/api/printers", Map.of("alias", "QUEUED", "type", "RAW_TCP", "host", "127.0.0.1", "port", printer.getLocalPort()));
            Map<String, Object> request = Map.of("printerAlias", "QUEUED", "templateName", "Label", "data", DATA);
            String jobId = call(200, "POST", "/api/print", request).get("jobId").asText();
            receive(printer);
            JsonNode list = call(200, "GET", "/api/queue?printerAlias=QUEUED", null);
            assertEquals(jobId, list.get("jobs").get(0).get("jobId").asText());
            assertEquals("anonymous", list.get("currentUser").asText());
            assertEquals("SUBMITTED", call(200, "GET", "/api/queue/" + jobId, null).get("status").asText());

            JsonNode reprint = call(200, "POST", "/api/queue/" + jobId + "/reprint",
                    Map.of("copies", 2, "dataOverride", Map.of("order", Map.of("id", "B-2"))));
            assertEquals(jobId, reprint.get("reprintOfJobId").asText());
            assertFalse(jobId.equals(reprint.get("jobId").asText()));
            assertArrayEquals("^XA^FDB-2^XZ".getBytes(StandardCharsets.UTF_8), receive(printer));
            receive(printer);
            call(200, "POST", "/api/queue/" + jobId + "/reprint", null);
            assertArrayEquals("^XA^FDA-17^XZ".getBytes(StandardCharsets.UTF_8), receive(printer));

            call(200, "PUT", "/api/queue/settings", Map.of("storeRequestsForReprint", false));
            assertFalse(call(200, "GET", "/api/queue/settings", null).get("storeRequestsForReprint").asBoolean());
            String unstored = call(200, "POST", "/api/print", request).get("jobId").asText();
            receive(printer);
            call(400, "POST", "/api/queue/" + unstored + "/reprint", null);
            call(200, "PUT", "/api/queue/settings", Map.of("enabled", false));
            assertTrue(call(200, "POST", "/api/print", request).get("jobId").isNull());
            receive(printer);
            call(200, "PUT", "/api/queue/settings", Map.of("enabled", true, "storeRequestsForReprint", true));

            JsonNode cleanup = call(200, "POST", "/api/queue/cleanup?olderThanDays=1", null);
            assertEquals(cleanup.get("before").asInt(), cleanup.get("after").asInt());
            JsonNode cleared = call(200, "DELETE", "/api/queue", null);
            assertTrue(cleared.get("before").asInt() >= 4);
            assertEquals(0, cleared.get("after").asInt());
            assertEquals(0, call(200, "GET", "/api/queue?full=true", null).get("total").asInt());
        }
    }

    @Test
    void usersSeeOnlyTheirOwnJobs() throws Exception {
        String adminToken = call(200, "POST", "/api/auth/users", Map.of("userName", "admin", "scopes", List.of("ALL"))).get("token").asText();
        String alice = call(200, "POST", "/api/auth/users", Map.of("userName", "alice")).get("token").asText();
        String bob = call(200, "POST", "/api/auth/users", Map.of("userName", "bob")).get("token").asText();
        call(200, "PUT", "/api/auth/config", Map.of("enabled", true, "protectAdmin", true));
        try (ServerSocket printer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            call(200, "POST", "/api/printers", Map.of("alias", "MINE", "type", "RAW_TCP", "host", "127.0.0.1", "port", printer.getLocalPort()),
                    "X-Printservice-Token", adminToken);
            Map<String, Object> request = Map.of("printerAlias", "MINE", "templateName", "Label", "data", DATA);
            call(403, "POST", "/api/print", request);
            String jobId = call(200, "POST", "/api/print", request, "X-Printservice-Token", alice).get("jobId").asText();
            assertEquals("alice", call(200, "GET", "/api/queue/" + jobId, null, "X-Printservice-Token", alice).get("userName").asText());
            call(403, "GET", "/api/queue/" + jobId, null, "X-Printservice-Token", bob);
            call(403, "POST", "/api/queue/" + jobId + "/reprint", null, "X-Printservice-Token", bob);
            assertEquals(0, call(200, "GET", "/api/queue", null, "X-Printservice-Token", bob).get("total").asInt());
            AuthIdentity unnamed = new AuthIdentity();
            unnamed.userName = null;
            assertEquals(0, new PrintQueueService().list(Map.of("printerAlias", "MINE"), unnamed).total);
            assertEquals(1, call(200, "GET", "/api/queue?full=true&printerAlias=MINE", null, "X-Printservice-Token", adminToken).get("total").asInt());
        } finally {
            call(200, "PUT", "/api/auth/config", Map.of("enabled", false), "X-Printservice-Token", adminToken);
        }
    }

    private static byte[] receive(ServerSocket printer) throws Exception {
        try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
