/*
 * Renders HTML to PDF with openhtmltopdf and prints PDF bytes to a Java print service with PDFBox.
 * htmlToPdf first has HtmlDocumentNormalizer turn the HTML into XHTML, and only then runs the
 * renderer. A failure in either stage becomes an IllegalStateException whose message carries a
 * short preview of the input, plus one of the XHTML once it exists.
 */
package de.galnevia.printservice.service;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.PDFPageable;

public class PdfDocumentService {
  private final HtmlDocumentNormalizer htmlNormalizer = new HtmlDocumentNormalizer();

  public byte[] htmlToPdf(String html, Path baseDirectory) {
    // The directory's file URI serves as the base for relative links such as images or
    // stylesheets; a null directory passes no base.
    String baseUri = baseDirectory == null ? null : baseDirectory.toUri().toString();
    final HtmlDocumentNormalizer.NormalizedHtml normalized;
    try {
      normalized = htmlNormalizer.normalizeForPdf(html, baseUri);
    } catch (RuntimeException e) {
      throw new IllegalStateException("HTML to PDF failed before rendering: " + e.getMessage()
          + " | htmlPreview=" + htmlNormalizer.diagnosticPreview(html), e);
    }

    // Starts the buffer at twice the XHTML length, or at 8 KB if that is larger.
    try (ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8192, normalized.xhtml.length() * 2))) {
      PdfRendererBuilder builder = new PdfRendererBuilder();
      builder.useFastMode();
      builder.withHtmlContent(normalized.xhtml, baseUri);
      builder.toStream(out);
      builder.run();
      return out.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException("HTML to PDF failed: " + e.getMessage()
          + " | htmlPreview=" + normalized.inputPreview
          + " | xhtmlPreview=" + normalized.xhtmlPreview, e);
    }
  }

  public void printPdf(byte[] pdfBytes, PrintService printService, int copies, int dpi) {
    if (pdfBytes == null || pdfBytes.length == 0) {
      throw new IllegalArgumentException("PDF content is empty");
    }
    if (printService == null) {
      throw new IllegalArgumentException("printService is required");
    }
    // Copies are clamped to 1..99 and dpi to 0..1200, so 0 copies prints one and 2400 dpi becomes
    // 1200. A dpi of 0 makes PDFBox print the pages without rasterizing them.
    int safeCopies = Math.max(1, Math.min(99, copies));
    int safeDpi = Math.max(0, Math.min(1200, dpi));
    try (PDDocument document = Loader.loadPDF(pdfBytes)) {
      PrinterJob job = PrinterJob.getPrinterJob();
      job.setPrintService(printService);
      // AUTO orientation follows each page's shape, and false turns off the page border.
      job.setPageable(new PDFPageable(document, Orientation.AUTO, false, safeDpi));
      PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
      attributes.add(new Copies(safeCopies));
      job.print(attributes);
    } catch (IOException | PrinterException e) {
      throw new IllegalStateException("PDF print failed: " + e.getMessage(), e);
    }
  }
}
