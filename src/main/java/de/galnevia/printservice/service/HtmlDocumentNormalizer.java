package de.galnevia.printservice.service;

import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

/**
 * Turns HTML as people write it (unclosed tags, bare br, named entities) into well-formed XHTML,
 * which openhtmltopdf's XML parser needs.
 */
public class HtmlDocumentNormalizer {
    private static final int PREVIEW_LENGTH = 300;

    public static class NormalizedHtml {
        public String xhtml;
        public String inputPreview;
        public String xhtmlPreview;
    }

    public NormalizedHtml normalizeForPdf(String html, String baseUri) {
        Document document = Jsoup.parse(html == null ? "" : html, baseUri == null ? "" : baseUri);
        document.outputSettings()
                .syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml)
                .charset(StandardCharsets.UTF_8);
        NormalizedHtml out = new NormalizedHtml();
        out.xhtml = document.html();
        out.inputPreview = diagnosticPreview(html);
        out.xhtmlPreview = diagnosticPreview(out.xhtml);
        return out;
    }

    /**
     * One line, whitespace collapsed, cut after 300 characters, for error messages.
     */
    public String diagnosticPreview(String html) {
        if (html == null) return "";
        String line = html.replaceAll("\\s+", " ").trim();
        return line.length() > PREVIEW_LENGTH ? line.substring(0, PREVIEW_LENGTH) + "..." : line;
    }
}
