package de.galnevia.printservice.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DocxApiTest extends ApiTestSupport {
    static final Map<String, Object> DATA = Map.of("customer", Map.of("name", "Erika Muster"), "order", Map.of("id", "A-17"));
    static final Map<String, Object> REQUEST = Map.of("templateName", "Letter", "data", DATA);

    @BeforeAll
    static void docxTemplate() throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.createParagraph().createRun().setText("Kunde: {{customer.name}}, Auftrag {{order.id}}");
            document.createTable(1, 1).getRow(0).getCell(0).setText("Zelle {{customer.name}}");
            document.createParagraph().createRun().setText("{{barcode:CODE_128:order.id}}");
            document.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Kopf {{customer.name}}");
            document.write(out);
            JsonNode saved = call(200, "POST", "/api/templates", Map.of("sourceFileName", "Letter.docx",
                    "contentBase64", Base64.getEncoder().encodeToString(out.toByteArray())));
            assertEquals("DOCX", saved.get("templateType").asText());
        }
        call(200, "POST", "/api/templates", Map.of("name", "Label", "templateType", "ZPL", "content", "^XA^XZ"));
        call(200, "POST", "/api/printers", Map.of("alias", "OFFICE", "systemName", QUEUE));
    }

    @Test
    void docxRendersForDownload() throws Exception {
        HttpResponse<byte[]> rendered = send("POST", "/api/print/rendered", REQUEST);
        assertEquals("attachment; filename=\"Letter.docx\"", rendered.headers().firstValue("Content-Disposition").orElse(null));
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(rendered.body()))) {
            List<XWPFParagraph> body = document.getParagraphs();
            assertEquals("Kunde: Erika Muster, Auftrag A-17", body.get(0).getText());
            assertEquals("Zelle Erika Muster", document.getTables().get(0).getRow(0).getCell(0).getText());
            assertEquals("Kopf Erika Muster", document.getHeaderList().get(0).getParagraphs().get(0).getText());
            XWPFParagraph barcode = body.get(body.size() - 1);
            assertEquals("", barcode.getText());
            assertEquals(1, barcode.getRuns().get(0).getEmbeddedPictures().size());
        }
    }

    @Test
    void convertersAreAvailableAndValidate() throws Exception {
        assertTrue(call(200, "GET", "/api/docx/converters", null).get("docx4jFo").get("available").asBoolean());
        for (String converter : new String[] {"DOCX4J_FO", "LIBREOFFICE"}) {
            JsonNode result = call(200, "POST", "/api/docx/validate?converter=" + converter, REQUEST);
            assertTrue(result.get("success").asBoolean(), converter);
            assertTrue(result.get("pdfBytes").asInt() > 0, converter);
        }
        call(400, "POST", "/api/docx/validate?converter=NONE", REQUEST);
        call(400, "POST", "/api/docx/validate?converter=DOCX4J_FO", Map.of("templateName", "Label"));
    }

    @Test
    void docxPrintsAfterConversion() throws Exception {
        for (String converter : new String[] {"DOCX4J_FO", "LIBREOFFICE"}) {
            long before = printerJobCount();
            JsonNode response = call(200, "POST", "/api/print", Map.of("printerAlias", "OFFICE", "templateName", "Letter",
                    "docxConverter", converter, "data", DATA));
            assertEquals("PDF", response.get("renderMode").asText(), converter);
            assertEquals("application/pdf", response.get("contentType").asText(), converter);
            assertTrue(new String(awaitPrinterJob(before), StandardCharsets.ISO_8859_1).startsWith("%!PS"), converter);
        }
        JsonNode refused = call(400, "POST", "/api/print", Map.of("printerAlias", "OFFICE", "templateName", "Letter", "data", DATA));
        assertTrue(refused.get("message").asText().startsWith("DOCX templates can be rendered and downloaded"));
        assertFalse(refused.has("jobId"));
    }
}
