/*
 * Turns a named template plus request data into a document, then returns it as a preview or
 * download or sends it to a printer. Each entry point loads the template, resolves a render mode
 * (explicit or derived from the template type), and renderDocument produces RAW text or PDF,
 * PDF_TEMPLATE or DOCX bytes. print wraps doPrint with a job record that is saved to the queue
 * before printing and again with the SUBMITTED or FAILED outcome. reprint rebuilds a stored
 * request, applies overrides and runs it through print again. doPrint routes by printer type:
 * RAW_TCP printers take only RAW text, while system printers get PDFs, raw bytes, or DOCX
 * converted to PDF first.
 */
package de.galnevia.printservice.service;

import de.galnevia.printservice.model.AuthIdentity;
import de.galnevia.printservice.model.PrintJobRecord;
import de.galnevia.printservice.model.PrintRequest;
import de.galnevia.printservice.model.PrintResponse;
import de.galnevia.printservice.model.PrinterMapping;
import de.galnevia.printservice.model.RenderedDocument;
import de.galnevia.printservice.model.ReprintRequest;
import de.galnevia.printservice.model.TemplateInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

public class PrintJobService {
    /**
     * Every collaborator is created together with this service and kept for its lifetime, so each
     * PrintJobService instance has its own registry, renderers, converters and queue.
     */
    private final PrinterRegistry printerRegistry = new PrinterRegistry();
    private final TemplateService templateService = new TemplateService();
    private final TemplateRenderer renderer = new TemplateRenderer();
    private final PdfDocumentService pdfService = new PdfDocumentService();
    private final DocxTemplateRenderer docxRenderer = new DocxTemplateRenderer();
    private final PdfTemplateRenderer pdfTemplateRenderer = new PdfTemplateRenderer();
    private final LibreOfficeConverter libreOfficeConverter = new LibreOfficeConverter();
    private final Docx4jFoConverter docx4jFoConverter = new Docx4jFoConverter();
    private final RawTcpPrinterClient rawTcpPrinterClient = new RawTcpPrinterClient();
    private final PrintQueueService queueService = new PrintQueueService();
    private final HtmlDocumentNormalizer htmlNormalizer = new HtmlDocumentNormalizer();

    /**
     * Passes a null identity, so the response's userName becomes "anonymous".
     */
    public PrintResponse preview(PrintRequest request) {
        return preview(request, null);
    }

    /**
     * Renders with binaryPreferred=false, so an HTML->PDF render keeps the rendered HTML text next
     * to the PDF bytes. Nothing is printed or queued. Base64 output appears only when
     * includeRenderedBase64 is exactly TRUE; null counts as false.
     */
    public PrintResponse preview(PrintRequest request, AuthIdentity identity) {
        if (request == null) throw new IllegalArgumentException("request is required");
        TemplateInfo template = templateService.get(request.templateName);
        RenderedDocument rendered = renderDocument(template, request, false);
        PrintResponse response = baseResponse(request, template, rendered);
        response.printed = false;
        response.status = "PREVIEW";
        response.userName = userName(identity);
        response.message = "Preview generated";
        if (rendered.text != null) response.renderedContent = rendered.text;
        if (Boolean.TRUE.equals(request.includeRenderedBase64) && rendered.bytes != null) {
            response.renderedBase64 = Base64.getEncoder().encodeToString(rendered.bytes);
        }
        return response;
    }

    /**
     * Uses binaryPreferred=true, so PDF mode returns bytes only and no rendered HTML text.
     */
    public RenderedDocument renderForDownload(PrintRequest request) {
        if (request == null) throw new IllegalArgumentException("request is required");
        TemplateInfo template = templateService.get(request.templateName);
        return renderDocument(template, request, true);
    }

    /**
     * Only checks that the rendered HTML normalizes to XHTML; no PDF is produced. It is allowed
     * only when the resolved mode is PDF, meaning an HTML template under AUTO or an explicit
     * renderMode of PDF.
     */
    public Map<String, Object> validateHtmlForPdf(PrintRequest request) {
        if (request == null) throw new IllegalArgumentException("request is required");
        TemplateInfo template = templateService.get(request.templateName);
        String mode = resolveRenderMode(template, request.renderMode);
        if (!"PDF".equals(mode)) {
            throw new IllegalArgumentException("HTML validation is only available for HTML->PDF templates. Current resolved renderMode=" + mode);
        }
        String renderedText = renderer.render(template.content, request.data);
        // The template directory URI is passed as the base location, so relative resource
        // references resolve against the template's own folder.
        HtmlDocumentNormalizer.NormalizedHtml normalized = htmlNormalizer.normalizeForPdf(renderedText, ConfigPaths.templateDir(template.name).toUri().toString());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("templateName", template.name);
        out.put("renderMode", mode);
        // A null render result is reported as length 0 instead of failing.
        out.put("inputLength", renderedText == null ? 0 : renderedText.length());
        out.put("xhtmlLength", normalized.xhtml.length());
        out.put("htmlPreview", normalized.inputPreview);
        out.put("xhtmlPreview", normalized.xhtmlPreview);
        out.put("message", "HTML was rendered and normalized to XHTML successfully. It can be passed to openhtmltopdf.");
        return out;
    }

    public PrintResponse print(PrintRequest request) {
        return print(request, null);
    }

    /**
     * A dryRun of TRUE short-circuits to preview, so no job id is created, no record is stored and
     * nothing reaches a printer.
     */
    public PrintResponse print(PrintRequest request, AuthIdentity identity) {
        if (request == null) throw new IllegalArgumentException("request is required");
        if (Boolean.TRUE.equals(request.dryRun)) {
            return preview(request, identity);
        }

        // Read once so that saving the record and shaping the response follow the same decision
        // for the whole call.
        boolean queueEnabled = queueService.isEnabled();
        String jobId = UUID.randomUUID().toString();
        // The record is built even when the queue is disabled, but it is saved only when the queue
        // is enabled. Without a stored request, a later reprint of this job throws.
        PrintJobRecord record = queueService.newAcceptedRecord(jobId, identity);
        if (queueService.storeRequestsForReprint()) {
            record.request = request;
        }
        record.printerAlias = request.printerAlias;
        record.templateName = request.templateName;
        // Copies are validated here, before the first save, so a count outside 1..99 throws
        // without leaving any record behind.
        record.copies = normalizeCopies(request.copies);
        record.reprintOfJobId = request.reprintOfJobId;
        record.message = queueEnabled ? "Print job accepted" : "Print queue disabled; job will not be stored";
        // Saved as accepted before printing, so the job is already in history while doPrint runs.
        if (queueEnabled) queueService.save(record);

        try {
            PrintResponse response = doPrint(request);
            // A job id is returned only when a record exists that can later be looked up or
            // reprinted.
            response.jobId = queueEnabled ? jobId : null;
            response.userName = record.userName;
            response.status = "SUBMITTED";
            response.reprintOfJobId = request.reprintOfJobId;
            // This early return leaves the record in its unsaved accepted state.
            if (!queueEnabled) {
                response.message = response.message + " (queue disabled; no history/reprint entry stored)";
                return response;
            }
            // The second save overwrites the accepted record with the outcome and the rendered
            // metadata from the response.
            record.status = "SUBMITTED";
            record.updatedAt = Instant.now().toString();
            record.systemName = response.systemName;
            record.documentName = response.documentName;
            record.renderMode = response.renderMode;
            record.contentType = response.contentType;
            record.renderedBytes = response.renderedBytes;
            record.message = response.message;
            queueService.save(record);
            return response;
        } catch (RuntimeException e) {
            if (queueEnabled) {
                record.status = "FAILED";
                record.updatedAt = Instant.now().toString();
                record.message = e.getMessage();
                queueService.save(record);
            }
            throw e;
        }
    }

    /**
     * Checks that the caller may see the original job and requires its stored request. It works on
     * a JSON copy, so the stored request is never changed. Copies replace the original when
     * non-null, the alias when non-blank, and override keys win over the original data. The new
     * run gets its own job id and is linked back through reprintOfJobId.
     */
    public PrintResponse reprint(String jobId, ReprintRequest reprintRequest, AuthIdentity identity) {
        PrintJobRecord original = queueService.get(jobId);
        queueService.assertCanSee(original, identity);
        if (original.request == null) {
            throw new IllegalArgumentException("Original print request was not stored and cannot be reprinted: " + jobId);
        }
        PrintRequest request = cloneRequest(original.request);
        request.reprintOfJobId = jobId;
        if (reprintRequest != null) {
            if (reprintRequest.copies != null) request.copies = reprintRequest.copies;
            if (reprintRequest.printerAlias != null && !reprintRequest.printerAlias.isBlank()) request.printerAlias = reprintRequest.printerAlias;
            if (reprintRequest.dataOverride != null && !reprintRequest.dataOverride.isEmpty()) request.data.putAll(reprintRequest.dataOverride);
        }
        return print(request, identity);
    }

    /**
     * The printer alias must resolve to an enabled mapping. Rendering prefers binary output. A
     * request encoding that is blank or null falls back to the template's encoding.
     */
    private PrintResponse doPrint(PrintRequest request) {
        PrinterMapping mapping = printerRegistry.getEnabledMapping(request.printerAlias);
        TemplateInfo template = templateService.get(request.templateName);
        RenderedDocument rendered = renderDocument(template, request, true);
        int copies = normalizeCopies(request.copies);
        String effectiveEncoding = request.encoding == null || request.encoding.trim().isEmpty() ? template.encoding : request.encoding;

        // Raw TCP printers receive only RAW text. PDF, DOCX and PDF_TEMPLATE output is rejected
        // before anything is sent.
        if (PrinterRegistry.TYPE_RAW_TCP.equals(PrinterRegistry.normalizeType(mapping.type))) {
            if (!"RAW".equals(rendered.renderMode)) {
                throw new IllegalArgumentException("RAW_TCP printers can only print RAW templates such as ZPL, EPL, ESC/POS or plain text. Use WINDOWS_SPOOLER for PDF/HTML/PDF_TEMPLATE.");
            }
            // The text is encoded with the effective charset and sent together with the copy
            // count.
            rawTcpPrinterClient.print(mapping, rendered.text, charset(effectiveEncoding), copies);
        } else {
            // Every non-RAW_TCP mapping is treated as a system printer and looked up by its
            // systemName.
            PrintService printService = printerRegistry.getSystemPrinterByName(mapping.systemName);
            if ("PDF".equals(rendered.renderMode) || "PDF_TEMPLATE".equals(rendered.renderMode)) {
                // With no pdfDpi given, PDFs are printed at 203 DPI.
                pdfService.printPdf(rendered.bytes, printService, copies, normalizeDpi(request.pdfDpi));
            } else if ("RAW".equals(rendered.renderMode)) {
                printRaw(printService, rendered.text, charset(effectiveEncoding), copies);
            } else if ("DOCX".equals(rendered.renderMode)) {
                String converter = normalizeDocxConverter(request.docxConverter);
                // After either converter runs, rendered is rewritten to describe the printed PDF,
                // so the response and job record report PDF mode, a PDF content type and the PDF
                // size instead of the DOCX.
                if ("LIBREOFFICE".equals(converter)) {
                    byte[] pdf = libreOfficeConverter.docxToPdf(rendered.bytes);
                    pdfService.printPdf(pdf, printService, copies, normalizeDpi(request.pdfDpi));
                    rendered.renderMode = "PDF";
                    rendered.contentType = "application/pdf";
                    rendered.bytes = pdf;
                    rendered.fileName = fileBaseName(template) + ".pdf";
                } else if ("DOCX4J_FO".equals(converter)) {
                    byte[] pdf = docx4jFoConverter.docxToPdf(rendered.bytes);
                    pdfService.printPdf(pdf, printService, copies, normalizeDpi(request.pdfDpi));
                    rendered.renderMode = "PDF";
                    rendered.contentType = "application/pdf";
                    rendered.bytes = pdf;
                    rendered.fileName = fileBaseName(template) + ".pdf";
                } else {
                    throw new IllegalArgumentException("DOCX templates can be rendered and downloaded. For direct printing configure docxConverter=DOCX4J_FO or LIBREOFFICE, or use HTML/PDF_TEMPLATE for faster production printing.");
                }
            } else {
                throw new IllegalArgumentException("Unsupported render mode: " + rendered.renderMode);
            }
        }

        // Built only after the branches so it reflects any DOCX->PDF rewrite of rendered.
        PrintResponse response = baseResponse(request, template, rendered);
        response.printed = true;
        response.printerAlias = mapping.alias;
        response.systemName = PrinterRegistry.TYPE_RAW_TCP.equals(PrinterRegistry.normalizeType(mapping.type)) ? mapping.host + ":" + (mapping.port == null ? 9100 : mapping.port) : mapping.systemName;
        response.message = "Print job submitted";
        // Text is echoed only below 200000 characters. A 250000-character label is still printed
        // but left out of the response.
        if (rendered.text != null && rendered.text.length() < 200000) response.renderedContent = rendered.text;
        if (Boolean.TRUE.equals(request.includeRenderedBase64) && rendered.bytes != null) {
            response.renderedBase64 = Base64.getEncoder().encodeToString(rendered.bytes);
        }
        return response;
    }

    /**
     * PDF_TEMPLATE and DOCX are filled directly from the template and data, without the text
     * renderer. All other modes run the text renderer first: PDF converts the HTML using the
     * template directory for resources, and anything else stays text. The file name begins with
     * the sanitized base name, and each branch appends its extension.
     */
    private RenderedDocument renderDocument(TemplateInfo template, PrintRequest request, boolean binaryPreferred) {
        String mode = resolveRenderMode(template, request.renderMode);
        RenderedDocument out = new RenderedDocument();
        out.renderMode = mode;
        out.fileName = fileBaseName(template);
        if ("PDF_TEMPLATE".equals(mode)) {
            out.contentType = "application/pdf";
            out.bytes = pdfTemplateRenderer.render(template, request.data);
            out.fileName = out.fileName + ".pdf";
            return out;
        }
        if ("DOCX".equals(mode)) {
            out.contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            out.bytes = docxRenderer.render(template, request.data);
            out.fileName = out.fileName + ".docx";
            return out;
        }
        String renderedText = renderer.render(template.content, request.data);
        if ("PDF".equals(mode)) {
            out.contentType = "application/pdf";
            out.bytes = pdfService.htmlToPdf(renderedText, ConfigPaths.templateDir(template.name));
            out.text = binaryPreferred ? null : renderedText;
            out.fileName = out.fileName + ".pdf";
            return out;
        }
        // RAW output has text but no bytes; a template without a content type defaults to
        // text/plain.
        out.contentType = template.contentType == null ? "text/plain" : template.contentType;
        out.text = renderedText;
        out.fileName = out.fileName + extensionForTemplate(template);
        return out;
    }

    /**
     * An explicit mode is trimmed, uppercased, checked and returned whatever the template type is.
     * For example, " pdf " becomes "PDF" even for a ZPL template. Under AUTO, HTML maps to PDF,
     * DOCX to DOCX, PDF or PDF_TEMPLATE to PDF_TEMPLATE, and any other type, including a null type
     * read as TEXT, to RAW.
     */
    private String resolveRenderMode(TemplateInfo template, String requested) {
        String mode = requested == null || requested.trim().isEmpty() ? "AUTO" : requested.trim().toUpperCase(Locale.ROOT);
        String templateType = template.templateType == null ? "TEXT" : template.templateType.toUpperCase(Locale.ROOT);
        if (!"AUTO".equals(mode)) {
            if (!"RAW".equals(mode) && !"PDF".equals(mode) && !"DOCX".equals(mode) && !"PDF_TEMPLATE".equals(mode)) {
                throw new IllegalArgumentException("renderMode must be AUTO, RAW, PDF, DOCX or PDF_TEMPLATE");
            }
            return mode;
        }
        if ("HTML".equals(templateType)) return "PDF";
        if ("DOCX".equals(templateType)) return "DOCX";
        if ("PDF".equals(templateType) || "PDF_TEMPLATE".equals(templateType)) return "PDF_TEMPLATE";
        return "RAW";
    }

    /**
     * Fills in the fields shared by preview and print. Copies are validated again here, so preview
     * also rejects out-of-range counts.
     */
    private PrintResponse baseResponse(PrintRequest request, TemplateInfo template, RenderedDocument rendered) {
        PrintResponse response = new PrintResponse();
        response.printerAlias = request.printerAlias;
        response.templateName = template.name;
        response.documentName = template.documentName;
        response.contentType = rendered.contentType;
        response.renderMode = rendered.renderMode;
        response.copies = normalizeCopies(request.copies);
        response.renderedBytes = rendered.size();
        return response;
    }

    /**
     * Picks a flavor the printer accepts and builds a payload matching it. PrintException is
     * wrapped as IllegalStateException so that print's runtime-exception handler marks the job
     * FAILED.
     */
    private void printRaw(PrintService printService, String rendered, Charset charset, int copies) {
        DocFlavor flavor = chooseFlavor(printService);
        Object payload = toPayload(rendered, charset, flavor);
        Doc doc = new SimpleDoc(payload, flavor, null);
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(new Copies(copies));
        try {
            DocPrintJob job = printService.createPrintJob();
            job.print(doc, attributes);
        } catch (PrintException e) {
            throw new IllegalStateException("Raw print job failed: " + e.getMessage(), e);
        }
    }

    /**
     * A JSON round trip gives a deep copy. dryRun and includeRenderedBase64 are forced to false,
     * so a reprint always prints and never returns Base64 even if the original asked for it.
     */
    private PrintRequest cloneRequest(PrintRequest src) {
        PrintRequest out = JsonFiles.fromJson(JsonFiles.toJson(src), PrintRequest.class);
        out.includeRenderedBase64 = false;
        out.dryRun = false;
        return out;
    }

    /**
     * The docx4j entry comes from the converter's own status. The LibreOffice entry consists of
     * the constant values written below.
     */
    public Map<String, Object> docxConverterStatus() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("defaultRecommendation", "Use DOCX4J_FO only after validating the specific template. Prefer PDF_TEMPLATE or HTML->PDF for production speed and repeatability.");
        out.put("docx4jFo", docx4jFoConverter.status());
        Map<String, Object> libre = new LinkedHashMap<>();
        libre.put("converter", "LIBREOFFICE");
        libre.put("available", true);
        libre.put("externalInstallationRequired", true);
        libre.put("description", "DOCX -> PDF using an installed LibreOffice/soffice executable. Usually higher fidelity, but requires external installation and process management.");
        out.put("libreOffice", libre);
        return out;
    }

    /**
     * Renders the template and converts it to PDF without printing. A non-blank converterName
     * argument takes precedence over the request's docxConverter. The result counts as a success
     * only when the converter returns non-empty bytes.
     */
    public Map<String, Object> validateDocxConverter(PrintRequest request, String converterName) {
        if (request == null) throw new IllegalArgumentException("request is required");
        long start = System.nanoTime();
        TemplateInfo template = templateService.get(request.templateName);
        RenderedDocument rendered = renderDocument(template, request, true);
        if (!"DOCX".equals(rendered.renderMode)) {
            throw new IllegalArgumentException("Template does not render to DOCX. Use a DOCX template for DOCX converter validation.");
        }
        String converter = normalizeDocxConverter(converterName == null || converterName.isBlank() ? request.docxConverter : converterName);
        byte[] pdf;
        if ("DOCX4J_FO".equals(converter)) pdf = docx4jFoConverter.docxToPdf(rendered.bytes);
        else if ("LIBREOFFICE".equals(converter)) pdf = libreOfficeConverter.docxToPdf(rendered.bytes);
        else throw new IllegalArgumentException("docxConverter must be DOCX4J_FO or LIBREOFFICE for validation");
        // The elapsed time covers the template lookup, DOCX rendering and conversion, measured
        // with nanoTime.
        long elapsedMs = Duration.ofNanos(System.nanoTime() - start).toMillis();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("templateName", template.name);
        out.put("converter", converter);
        out.put("success", pdf != null && pdf.length > 0);
        out.put("pdfBytes", pdf == null ? 0 : pdf.length);
        out.put("elapsedMs", elapsedMs);
        out.put("note", "Technically successful conversion only. Open/print the generated PDF preview to validate visual layout fidelity.");
        if (Boolean.TRUE.equals(request.includeRenderedBase64)) out.put("pdfBase64", Base64.getEncoder().encodeToString(pdf));
        return out;
    }

    /**
     * Null means one copy, and the range is 1..99 inclusive, so both 0 and 100 throw.
     */
    private int normalizeCopies(Integer copies) {
        int value = copies == null ? 1 : copies;
        if (value < 1 || value > 99) throw new IllegalArgumentException("copies must be between 1 and 99");
        return value;
    }

    /**
     * Null means 203, and the range is 0..1200 inclusive, so 0 is accepted and 1201 throws.
     */
    private int normalizeDpi(Integer dpi) {
        if (dpi == null) return 203;
        if (dpi < 0 || dpi > 1200) {
            throw new IllegalArgumentException("pdfDpi must be between 0 and 1200");
        }
        return dpi;
    }

    /**
     * Null means UTF-8, and surrounding spaces are trimmed. Any lookup failure, including a blank
     * name or an unknown charset, is turned into IllegalArgumentException.
     */
    private Charset charset(String encoding) {
        try {
            return Charset.forName(encoding == null ? StandardCharsets.UTF_8.name() : encoding.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("Unsupported encoding: " + encoding);
        }
    }

    /**
     * Tried in order of preference: raw byte arrays, then input streams, then plain strings. A
     * printer supporting none of these is rejected.
     */
    private DocFlavor chooseFlavor(PrintService printService) {
        if (printService.isDocFlavorSupported(DocFlavor.BYTE_ARRAY.AUTOSENSE)) return DocFlavor.BYTE_ARRAY.AUTOSENSE;
        if (printService.isDocFlavorSupported(DocFlavor.INPUT_STREAM.AUTOSENSE)) return DocFlavor.INPUT_STREAM.AUTOSENSE;
        if (printService.isDocFlavorSupported(DocFlavor.STRING.TEXT_PLAIN)) return DocFlavor.STRING.TEXT_PLAIN;
        throw new IllegalArgumentException("Printer does not support raw bytes or text/plain: " + printService.getName());
    }

    /**
     * A plain-text flavor takes the string as it is, and the charset is ignored. Other flavors get
     * the text encoded with the charset, and null text becomes an empty byte array.
     */
    private Object toPayload(String rendered, Charset charset, DocFlavor flavor) {
        if (DocFlavor.STRING.TEXT_PLAIN.equals(flavor)) return rendered;
        byte[] bytes = rendered == null ? new byte[0] : rendered.getBytes(charset);
        if (DocFlavor.INPUT_STREAM.AUTOSENSE.equals(flavor)) return new ByteArrayInputStream(bytes);
        return bytes;
    }

    /**
     * Decided by template type only. For example, an HTML template forced into RAW mode gets
     * ".html", and a null or unknown type gets ".txt".
     */
    private String extensionForTemplate(TemplateInfo template) {
        String t = template.templateType == null ? "" : template.templateType.toUpperCase(Locale.ROOT);
        if ("ZPL".equals(t)) return ".zpl";
        if ("EPL".equals(t)) return ".epl";
        if ("XML".equals(t)) return ".xml";
        if ("HTML".equals(t)) return ".html";
        return ".txt";
    }

    /**
     * Uses documentName, then name, then "printdocument". Characters outside letters, digits, dot,
     * underscore and hyphen become underscores, then a trailing extension of 1 to 12 alphanumerics
     * is removed. "Label 10x15.zpl" becomes "Label_10x15", and "v1.2" becomes "v1".
     */
    private String fileBaseName(TemplateInfo template) {
        String base = template.documentName == null || template.documentName.trim().isEmpty() ? template.name : template.documentName;
        if (base == null || base.trim().isEmpty()) base = "printdocument";
        return base.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("\\.[A-Za-z0-9]{1,12}$", "");
    }

    /**
     * Blank becomes NONE, and the aliases DOCX4J and DOCX4J-FO map to DOCX4J_FO. Any other name is
     * only uppercased, and callers reject names they do not recognize.
     */
    private String normalizeDocxConverter(String value) {
        String converter = value == null || value.trim().isEmpty() ? "NONE" : value.trim().toUpperCase(Locale.ROOT);
        if ("DOCX4J".equals(converter) || "DOCX4J-FO".equals(converter)) return "DOCX4J_FO";
        return converter;
    }


    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Falls back to "anonymous" when there is no identity or the identity has no user name.
     */
    private String userName(AuthIdentity identity) {
        return identity == null || identity.userName == null ? "anonymous" : identity.userName;
    }

}
