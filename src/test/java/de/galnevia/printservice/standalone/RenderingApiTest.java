/*
 * Drives the print service over HTTP with three kinds of template and checks what comes back. One
 * request against an HTML template goes to preview, HTML preview, download and validation. A ZPL
 * template must come back as plain text with only its placeholders filled. A PDF template with
 * text, barcode, QR and table fields is filled, run onto new pages, laid out in millimetres and
 * rejected when a field names a missing page. The output is checked by extracting its text with
 * PDFBox and counting the images on its pages.
 */
package de.galnevia.printservice.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class RenderingApiTest extends ApiTestSupport {
    /**
     * Templates reach into this data by dotted paths, and a number selects a list element, so
     * items.0.sku resolves to SKU-1 and items.1.qty to 5.
     */
    static final Map<String, Object> DATA = Map.of(
            "customer", Map.of("name", "Erika Muster"),
            "order", Map.of("id", "A-17"),
            "items", List.of(Map.of("sku", "SKU-1", "qty", 3), Map.of("sku", "SKU-2", "qty", 5)));

    @Test
    void htmlTemplateRendersToPdf() throws Exception {
        // The markup is loose HTML, with an unclosed p, a bare br and an nbsp entity, so the
        // validation step below must turn it into XHTML; the qr: prefix turns order.id into a QR
        // image instead of text.
        call(200, "POST", "/api/templates", Map.of("name", "Invoice", "sourceFileName", "invoice.html", "content",
                "<html><body><p>Kunde: {{customer.name}}<br>Artikel {{items.0.sku}}&nbsp;x<p><img src=\"{{qr:order.id}}\"></body></html>"));
        // includeRenderedBase64 asks the preview to carry the PDF bytes, which the next block
        // decodes; the same map is reused for every endpoint below.
        Map<String, Object> request = Map.of("templateName", "Invoice", "includeRenderedBase64", true, "data", DATA);

        JsonNode preview = call(200, "POST", "/api/print/preview", request);
        assertEquals("PDF", preview.get("renderMode").asText());
        assertTrue(preview.get("renderedContent").asText().contains("Kunde: Erika Muster"));
        try (PDDocument pdf = Loader.loadPDF(Base64.getDecoder().decode(preview.get("renderedBase64").asText()))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Erika Muster") && text.contains("SKU-1"), text);
            // The QR placeholder is the only image in the template, so exactly one image is
            // expected on the first page.
            assertEquals(1, imageCount(pdf.getPage(0)));
        }

        HttpResponse<byte[]> html = send("POST", "/api/print/preview/html", request);
        assertTrue(html.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The HTML preview inlines the generated QR code as a PNG data URI rather than a link.
        assertTrue(text(html).contains("<img src=\"data:image/png;base64,"));

        HttpResponse<byte[]> download = send("POST", "/api/print/rendered", request);
        assertEquals("application/pdf", download.headers().firstValue("Content-Type").orElse(null));
        // The download name is the template name plus an extension chosen by type: .pdf here, .zpl
        // for the label test.
        assertEquals("attachment; filename=\"Invoice.pdf\"", download.headers().firstValue("Content-Disposition").orElse(null));
        try (PDDocument pdf = Loader.loadPDF(download.body())) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Erika Muster"));
        }

        JsonNode validated = call(200, "POST", "/api/html/validate", request);
        assertTrue(validated.get("ok").asBoolean());
        assertTrue(validated.get("xhtmlLength").asInt() > 0);
        assertTrue(validated.get("htmlPreview").asText().startsWith("<html><body><p>Kunde: Erika Muster<br>"));
        // The br written without a slash in the source comes back self-closed, which shows the
        // XHTML conversion ran.
        assertTrue(validated.get("xhtmlPreview").asText().contains("<br />"));
    }

    @Test
    void rawTemplatesKeepTheirText() throws Exception {
        call(200, "POST", "/api/templates", Map.of("name", "Label", "templateType", "ZPL", "content", "^XA^FD{{order.id}}^XZ"));
        Map<String, Object> request = Map.of("templateName", "Label", "data", DATA);
        HttpResponse<byte[]> download = send("POST", "/api/print/rendered", request);
        assertEquals("text/plain", download.headers().firstValue("Content-Type").orElse(null));
        assertEquals("attachment; filename=\"Label.zpl\"", download.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals("^XA^FDA-17^XZ", text(download));
        // Validation is refused with 400 for a template that is not HTML.
        assertTrue(call(400, "POST", "/api/html/validate", request).get("message").asText().startsWith("HTML validation is only available"));
    }

    @Test
    void pdfTemplateFillsFieldsAndTable() throws Exception {
        // The table overrides the helper's box to 400 by 60 at y 300, so its capacity is fixed by
        // the 60 pt height.
        Map<String, Object> table = field("items", "TABLE", 1);
        table.put("x", 50);
        table.put("y", 300);
        table.put("width", 400);
        table.put("height", 60);
        table.put("overflow", "NEW_PAGE");
        table.put("columns", List.of(Map.of("title", "SKU", "field", "sku"), Map.of("title", "Menge", "field", "qty")));
        Map<String, Object> barcode = field("code", "BARCODE", 1);
        barcode.put("barcodeType", "CODE_128");
        barcode.put("value", "order.id");
        Map<String, Object> qr = field("qr", "QR_CODE", 1);
        qr.put("value", "order.id");
        Map<String, Object> text = field("customer", "TEXT", 1);
        text.put("value", "customer.name");
        JsonNode saved = call(200, "POST", "/api/templates", Map.of("name", "Delivery", "templateType", "PDF",
                "contentBase64", blankPdf(), "pdfFields", List.of(text, barcode, qr, table)));
        // The type is sent as PDF but reported back as PDF_TEMPLATE.
        assertEquals("PDF_TEMPLATE", saved.get("templateType").asText());
        assertTrue(saved.get("hasFieldsFile").asBoolean());

        HttpResponse<byte[]> rendered = send("POST", "/api/print/rendered", Map.of("templateName", "Delivery", "data", DATA));
        assertEquals(200, rendered.statusCode(), text(rendered));
        try (PDDocument pdf = Loader.loadPDF(rendered.body())) {
            String content = new PDFTextStripper().getText(pdf);
            // SKU and Menge are the column titles, while SKU-2 and 5 come from the second data
            // row.
            for (String expected : new String[] {"Erika Muster", "SKU", "Menge", "SKU-2", "5"}) {
                assertTrue(content.contains(expected), expected + " in " + content);
            }
            assertEquals(1, pdf.getNumberOfPages());
            // Two images are expected, one each from the barcode field and the QR field.
            assertEquals(2, imageCount(pdf.getPage(0)));
        }

        // 60 pt hold a header and seven 7.5 pt rows: twenty rows continue on new pages.
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < 20; i++) rows.add(Map.of("sku", "ROW-" + i, "qty", i));
        // This data has no customer, so the text field's path resolves to nothing, yet a PDF must
        // still come back.
        HttpResponse<byte[]> continued = send("POST", "/api/print/rendered", Map.of("templateName", "Delivery", "data", Map.of("items", rows)));
        try (PDDocument pdf = Loader.loadPDF(continued.body())) {
            assertEquals(3, pdf.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            // Seven rows fit on page one, ROW-0 to ROW-6, so ROW-7 is the first row on page two,
            // and the rest need a third page.
            assertTrue(stripper.getText(pdf).contains("ROW-7"));
        }

        // In mm, a 50 mm box holds the 7.5 mm header and five 7.5 mm rows; a tab prints as a space.
        Map<String, Object> mmTable = field("items", "TABLE", 1);
        // With ERROR overflow, a sixth row would not fit; sending exactly five rows must still
        // return 200.
        mmTable.put("overflow", "ERROR");
        mmTable.put("y", 200);
        mmTable.put("columns", List.of(Map.of("title", "SKU", "field", "sku")));
        Map<String, Object> mmText = field("customer", "TEXT", 1);
        mmText.put("y", 260);
        mmText.put("value", "customer.name");
        call(200, "POST", "/api/templates", Map.of("name", "Millimeter", "templateType", "PDF", "coordinateUnit", "mm",
                "contentBase64", blankPdf(), "pdfFields", List.of(mmText, mmTable)));
        HttpResponse<byte[]> mm = send("POST", "/api/print/rendered", Map.of("templateName", "Millimeter",
                "data", Map.of("customer", Map.of("name", "Erika\tMuster"), "items", rows.subList(0, 5))));
        assertEquals(200, mm.statusCode(), text(mm));
        try (PDDocument pdf = Loader.loadPDF(mm.body())) {
            String content = new PDFTextStripper().getText(pdf);
            // ROW-4 is the fifth and last row, so finding it shows the box really held all five.
            assertTrue(content.contains("Erika Muster") && content.contains("ROW-4"), content);
        }

        // The template saves without error because the page is only checked at render time.
        call(200, "POST", "/api/templates", Map.of("name", "Broken", "templateType", "PDF",
                "contentBase64", blankPdf(), "pdfFields", List.of(field("customer", "TEXT", 5))));
        JsonNode error = call(400, "POST", "/api/print/rendered", Map.of("templateName", "Broken", "data", DATA));
        assertEquals("PDF field customer refers to missing page 5", error.get("message").asText());
    }

    private static Map<String, Object> field(String name, String type, int page) {
        // A LinkedHashMap, unlike Map.of, lets callers put and override keys after the defaults
        // are set.
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("name", name);
        field.put("type", type);
        field.put("page", page);
        field.put("x", 50);
        field.put("y", 600);
        field.put("width", 150);
        field.put("height", 50);
        return field;
    }

    private static int imageCount(PDPage page) {
        int count = 0;
        // Every XObject name in the page's resources is counted, so this counts image and form
        // resources alike.
        for (Object ignored : page.getResources().getXObjectNames()) count++;
        return count;
    }
}
