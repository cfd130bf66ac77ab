/*
 * Fills a DOCX template held as base64 text with data and writes the changed document back as
 * bytes. It visits each paragraph of the body, of tables nested to any depth, of headers and of
 * footers. A paragraph whose whole text is one barcode or QR placeholder becomes a PNG picture
 * built with BarcodeExpression and BarcodeService. Any other paragraph holding "{{" is rendered as
 * text by TemplateRenderer. Errors anywhere in the pass surface as IllegalStateException.
 */
package de.galnevia.printservice.service;

import de.galnevia.printservice.model.TemplateInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class DocxTemplateRenderer {
  private final TemplateRenderer textRenderer = new TemplateRenderer();
  private final BarcodeService barcodeService = new BarcodeService();

  public byte[] render(TemplateInfo template, Map<String, Object> data) {
    if (template == null || template.contentBase64 == null || template.contentBase64.trim().isEmpty()) {
      throw new IllegalArgumentException("DOCX template has no binary contentBase64");
    }
    try {
      // The content may be a data URI or bare base64 with line breaks; stripDataUri reduces both
      // to plain base64 before decoding.
      byte[] input = Base64.getDecoder().decode(stripDataUri(template.contentBase64));
      try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(input));
          ByteArrayOutputStream out = new ByteArrayOutputStream(input.length + 8192)) {
        processParagraphs(document.getParagraphs(), data);
        processTables(document.getTables(), data);
        for (XWPFHeader header : document.getHeaderList()) {
          processParagraphs(header.getParagraphs(), data);
          processTables(header.getTables(), data);
        }
        for (XWPFFooter footer : document.getFooterList()) {
          processParagraphs(footer.getParagraphs(), data);
          processTables(footer.getTables(), data);
        }
        document.write(out);
        return out.toByteArray();
      }
    } catch (Exception e) {
      throw new IllegalStateException("DOCX render failed: " + e.getMessage(), e);
    }
  }

  private void processTables(List<XWPFTable> tables, Map<String, Object> data) {
    for (XWPFTable table : tables) {
      for (XWPFTableRow row : table.getRows()) {
        for (XWPFTableCell cell : row.getTableCells()) {
          processParagraphs(cell.getParagraphs(), data);
          // Cells can hold tables, so the method recurses until no deeper table remains.
          processTables(cell.getTables(), data);
        }
      }
    }
  }

  private void processParagraphs(List<XWPFParagraph> paragraphs, Map<String, Object> data) {
    for (XWPFParagraph paragraph : paragraphs) {
      processParagraph(paragraph, data);
    }
  }

  private void processParagraph(XWPFParagraph paragraph, Map<String, Object> data) {
    String text = paragraph.getText();
    // Paragraphs without "{{" keep their runs and formatting untouched.
    if (text == null || !text.contains("{{")) {
      return;
    }

    // Only a paragraph whose trimmed text is exactly one match of the shared pattern can become an
    // image, so "Code: {{qr:id}}" is rendered as text instead.
    Matcher matcher = TemplateRenderer.PLACEHOLDER.matcher(text.trim());
    if (matcher.matches() && isImageExpression(matcher.group(1))) {
      // Runs are cleared before the image is built, so a blank data value leaves the paragraph
      // empty.
      removeRuns(paragraph);
      insertBarcodeRun(paragraph, matcher.group(1).trim(), data);
      return;
    }

    String rendered = textRenderer.render(text, data);
    // The text is read across all runs and written back as one new run, since a placeholder may be
    // split over several runs. The new run does not take the properties of the removed ones.
    replaceParagraphText(paragraph, rendered);
  }

  private boolean isImageExpression(String expression) {
    if (expression == null) {
      return false;
    }
    String e = expression.trim().toLowerCase();
    return e.startsWith("barcode:") || e.startsWith("qr:") || e.startsWith("qrcode:");
  }

  private void insertBarcodeRun(XWPFParagraph paragraph, String expression, Map<String, Object> data) {
    // Barcodes default to 360x90 pixels and QR codes to 180x180; like isImageExpression, the
    // prefix check ignores case.
    boolean barcode = expression.toLowerCase().startsWith("barcode:");
    BarcodeExpression parsed = BarcodeExpression.parse(expression, "CODE_128", barcode ? 360 : 180, barcode ? 90 : 180);
    byte[] image = barcodeService.pngBytes(parsed.format, parsed.resolveValue(data), parsed.width, parsed.height);
    if (image.length == 0) {
      return;
    }
    try {
      XWPFRun run = paragraph.createRun();
      // Width and height are pixels, and multiplying by 0.75 converts them to points at 96 pixels
      // per inch before the EMU conversion. For example, 360 by 90 pixels becomes 270 by 67.5
      // points.
      run.addPicture(
          new ByteArrayInputStream(image),
          XWPFDocument.PICTURE_TYPE_PNG,
          parsed.format.toLowerCase() + ".png",
          Units.toEMU(parsed.width * 0.75),
          Units.toEMU(parsed.height * 0.75));
    } catch (Exception e) {
      throw new IllegalStateException("Cannot insert barcode into DOCX: " + e.getMessage(), e);
    }
  }

  private void replaceParagraphText(XWPFParagraph paragraph, String text) {
    removeRuns(paragraph);
    XWPFRun run = paragraph.createRun();
    run.setText(text == null ? "" : text, 0);
  }

  private void removeRuns(XWPFParagraph paragraph) {
    // Removing from the last index down keeps the indices of the runs not yet removed valid.
    for (int i = paragraph.getRuns().size() - 1; i >= 0; i--) {
      paragraph.removeRun(i);
    }
  }

  private String stripDataUri(String value) {
    String text = value == null ? "" : value.trim();
    int comma = text.indexOf(',');
    // For "data:...;base64,UEsD..." only the part after the first comma is kept. Plain text only
    // loses its whitespace, which the basic decoder would reject.
    if (text.startsWith("data:") && comma >= 0) {
      return text.substring(comma + 1);
    }
    return text.replaceAll("\\s+", "");
  }
}
