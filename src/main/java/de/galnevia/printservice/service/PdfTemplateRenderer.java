/*
 * Fills a PDF template: the base64 template is decoded and loaded with PDFBox, and then each
 * configured field is drawn on top of its page. A field can be text, a barcode image from
 * BarcodeService, or a table built from a list in the data map. Field values come from
 * TemplateRenderer, either as a path lookup or as a "{{" template render. Coordinates are
 * converted from mm, cm, in or pt, and a top-left origin is turned into PDF's bottom-left one.
 * Fields are handled in list order. A table set to overflow onto new pages adds those pages at the
 * end of the document before the remaining fields run.
 */
package de.galnevia.printservice.service;

import de.galnevia.printservice.model.PdfTableColumn;
import de.galnevia.printservice.model.PdfTemplateField;
import de.galnevia.printservice.model.TemplateInfo;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfTemplateRenderer {

  /**
   * Supplies both ways of getting values used here: findValue for path lookups, and render for
   * strings that contain "{{".
   */
  private final TemplateRenderer templateRenderer = new TemplateRenderer();
  private final BarcodeService barcodeService = new BarcodeService();

  /**
   * Returns the saved PDF bytes. A missing template or content, a field that points at a missing
   * page, or an unknown field type raises IllegalArgumentException. Any PDFBox IOException is
   * wrapped in IllegalStateException.
   */
  public byte[] render(final TemplateInfo template, final Map<String, Object> data) {
    if (template == null) {
      throw new IllegalArgumentException("template is required");
    }
    if (template.contentBase64 == null || template.contentBase64.trim().isEmpty()) {
      throw new IllegalArgumentException("PDF template requires contentBase64");
    }

    // The basic decoder rejects whitespace and a "data:" prefix, so normalizeBase64 removes both
    // before decoding. Malformed base64 still makes decode throw IllegalArgumentException.
    final byte[] sourcePdf = Base64.getDecoder().decode(normalizeBase64(template.contentBase64));
    try (PDDocument document = Loader.loadPDF(sourcePdf);
        ByteArrayOutputStream out = new ByteArrayOutputStream(sourcePdf.length + 16 * 1024)) {
      final List<PdfTemplateField> fields = template.pdfFields == null ? new ArrayList<>()
          : template.pdfFields;
      for (final PdfTemplateField field : fields) {
        // A field without a name is skipped, because the name is the fallback lookup key and is
        // also part of the image resource names.
        if (field == null || field.name == null || field.name.trim().isEmpty()) {
          continue;
        }
        // Page numbers are 1-based, and null or anything below 1 means the first page. Example:
        // page 5 in a three-page template gives index 4, which fails the check below.
        final int pageIndex = normalizePage(field.page) - 1;
        if (pageIndex < 0 || pageIndex >= document.getNumberOfPages()) {
          throw new IllegalArgumentException("PDF field " + field.name + " refers to missing page " + field.page);
        }
        final PDPage page = document.getPage(pageIndex);
        // The type defaults to TEXT, dashes become underscores, and short forms are mapped.
        // Example: "qr-code" becomes "QR_CODE" and "datamatrix" becomes "DATA_MATRIX".
        final String type = normalizeType(field.type);
        if ("TEXT".equals(type)) {
          drawText(document, page, template, field, data);
        } else if ("BARCODE".equals(type) || "QR_CODE".equals(type) || "DATA_MATRIX".equals(type)) {
          drawBarcode(document, page, template, field, data, type);
        } else if ("TABLE".equals(type)) {
          drawTable(document, page, template, field, data);
        } else {
          throw new IllegalArgumentException("Unsupported PDF field type " + field.type + " for field " + field.name);
        }
      }
      document.save(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException("PDF template rendering failed: " + e.getMessage(), e);
    }
  }

  private void drawText(final PDDocument document, final PDPage page, final TemplateInfo template,
      final PdfTemplateField field, final Map<String, Object> data) throws IOException {
    final PDFont font = font(field);
    final float fontSize = toFloat(field.fontSize, 10f);
    // The default line height is the larger of 120% of the font size and the font size plus 2.
    // Example: size 10 gives max(12, 12) = 12, and size 8 gives max(9.6, 10) = 10.
    final float lineHeight = toFloat(field.lineHeight, Math.max(fontSize * 1.2f, fontSize + 2f));
    final FieldBox box = box(page, template, field, fontSize, lineHeight);
    final String text = resolveValue(field, data);
    // Width-based wrapping happens only when multiline is true and a width is set explicitly.
    // Otherwise only the text's own line breaks split it, and lines can run past the box.
    final List<String> lines = Boolean.TRUE.equals(field.multiline) && field.width != null
        ? wrap(text == null ? "" : text, font, fontSize, box.width) : splitLines(text == null ? "" : text);

    // APPEND draws over the page's existing content. The last flag wraps the original content in
    // save/restore, so graphics state it leaves behind cannot shift or recolour the new text.
    try (PDPageContentStream stream = new PDPageContentStream(document, page,
        PDPageContentStream.AppendMode.APPEND, true, true)) {
      stream.setNonStrokingColor(parseColor(field.color));
      stream.setFont(font, fontSize);
      // For text, box.y is the baseline of the first line, and later lines step downward from it.
      float y = box.y;
      for (final String line : lines) {
        final float x = alignedX(line, font, fontSize, box, field.align);
        stream.beginText();
        stream.newLineAtOffset(x, y);
        stream.showText(safePdfText(line));
        stream.endText();
        y -= lineHeight;
        // Clipping applies only when a height was given. Example: box.y 700, height 24 and line
        // height 12 draw lines at 700, 688 and 676, then stop at 664.
        if (field.height != null && y < (box.y - box.height)) {
          break;
        }
      }
    }
  }

  private void drawBarcode(final PDDocument document, final PDPage page, final TemplateInfo template,
      final PdfTemplateField field, final Map<String, Object> data, final String fieldType) throws IOException {
    // The font and line sizes passed here only matter for a missing height, which then becomes 12
    // pt. The width defaults to 200 pt.
    final FieldBox box = box(page, template, field, 10f, 12f);
    final String value = resolveValue(field, data);
    if (value == null || value.trim().isEmpty()) {
      return;
    }
    final String barcodeType = barcodeType(fieldType, field.barcodeType);
    // The barcode is rasterised at 4 pixels per point, with at least 20 pixels per side. Example:
    // 50 pt gives 200 px, and 3 pt gives 12 px, which is raised to 20.
    final int widthPx = Math.max(20, Math.round(box.width * 4f));
    final int heightPx = Math.max(20, Math.round(box.height * 4f));
    final byte[] png = barcodeService.pngBytes(barcodeType, value, widthPx, heightPx);
    // An empty PNG from BarcodeService means nothing is drawn for this field.
    if (png.length == 0) {
      return;
    }
    final PDImageXObject image = PDImageXObject.createFromByteArray(document, png, field.name + ".png");
    try (PDPageContentStream stream = new PDPageContentStream(document, page,
        PDPageContentStream.AppendMode.APPEND, true, true)) {
      // For barcodes, box.y is the bottom edge, and the image is scaled to fill the whole box.
      stream.drawImage(image, box.x, box.y, box.width, box.height);
    }
  }

  private void drawTable(final PDDocument document, final PDPage firstPage, final TemplateInfo template,
      final PdfTemplateField field, final Map<String, Object> data) throws IOException {
    // An empty or missing row list draws nothing and returns before the columns are checked.
    final List<?> rows = tableRows(field, data);
    if (rows.isEmpty()) {
      return;
    }
    final List<PdfTableColumn> columns = field.columns == null ? Collections.emptyList() : field.columns;
    if (columns.isEmpty()) {
      throw new IllegalArgumentException("PDF TABLE field " + field.name + " requires columns");
    }

    // A TABLE box defaults to 500 × 150 pt when no size is given.
    final FieldBox box = box(firstPage, template, field, 8f, 10f);
    final String unit = firstNotBlank(field.unit, template.coordinateUnit, "pt");
    // The font size is never unit-converted, so it is always in points. Row height, header height
    // and padding use the field's unit. Example: the default row height of 7.5 in mm becomes about
    // 21.26 pt.
    float fontSize = toFloat(field.fontSize, 8f);
    final float rowHeightInUnit = toFloat(field.rowHeight, 7.5f);
    float rowHeight = convert(rowHeightInUnit, unit);
    final float headerHeight = convert(toFloat(field.headerHeight, rowHeightInUnit), unit);
    final float padding = convert(toFloat(field.padding, 1.5f), unit);
    // These three flags are on unless set explicitly to false.
    final boolean drawHeader = !Boolean.FALSE.equals(field.drawHeader);
    final boolean border = !Boolean.FALSE.equals(field.border);
    final boolean repeatHeader = !Boolean.FALSE.equals(field.repeatHeader);
    // Only NEW_PAGE continues past the first page. CUT and any unknown value drop the rows that do
    // not fit. ERROR throws when rows overflow, and SHRINK squeezes all rows into the box.
    final String overflow = firstNotBlank(field.overflow, "CUT").toUpperCase(Locale.ROOT);

    final float availableForRows = Math.max(0f, box.height - (drawHeader ? headerHeight : 0f));
    // Example: box height 150, header 7.5 and rows 7.5 leave 142.5 / 7.5 = 19 rows per page. A row
    // height of zero or less falls back to one row per page.
    int rowsPerPage = rowHeight <= 0f ? 1 : Math.max(1, (int) Math.floor(availableForRows / rowHeight));
    if (field.maxRows != null && field.maxRows >= 1) {
      rowsPerPage = Math.min(field.maxRows, rowsPerPage);
    }
    rowsPerPage = Math.max(1, rowsPerPage);

    // Widths are fixed from the first box and reused on every continuation page.
    final float[] columnWidths = columnWidths(columns, box.width, unit);
    if ("ERROR".equals(overflow) && rows.size() > rowsPerPage) {
      throw new IllegalArgumentException("PDF TABLE field " + field.name + " has " + rows.size()
          + " rows but only " + rowsPerPage + " fit into the configured table area");
    }
    if ("SHRINK".equals(overflow) && rows.size() > rowsPerPage) {
      rowsPerPage = rows.size();
      // Example: 30 rows in 142.5 pt give a row height of 4.75, and with padding 1.5 the font
      // becomes min(8, max(3, 4.75 − 3)) = 3. Row height never goes below 3.5.
      rowHeight = Math.max(3.5f, availableForRows / Math.max(1, rows.size()));
      fontSize = Math.min(fontSize, Math.max(3f, rowHeight - 2f * padding));
    }

    PDPage page = firstPage;
    boolean firstPageRendered = true;
    for (int offset = 0; offset < rows.size();) {
      if (offset > 0) {
        if (!"NEW_PAGE".equals(overflow)) {
          break;
        }
        // A continuation page copies the first page's media box and shares its resources, but not
        // its content, so it holds only the table. addPage puts it at the end of the document.
        page = new PDPage(firstPage.getMediaBox());
        page.setResources(firstPage.getResources());
        document.addPage(page);
        firstPageRendered = false;
      }
      // The box is recomputed against the new page. Because its media box matches the first page,
      // a top-left conversion gives the same position.
      final FieldBox currentBox = firstPageRendered ? box : box(page, template, field, 8f, 10f);
      final int count = Math.min(rowsPerPage, rows.size() - offset);
      drawTablePage(document, page, field, data, rows, offset, count, columns, columnWidths,
          currentBox, fontSize, rowHeight, headerHeight, padding,
          drawHeader && (offset == 0 || repeatHeader), border);
      offset += count;
    }
  }

  private void drawTablePage(final PDDocument document, final PDPage page, final PdfTemplateField field,
      final Map<String, Object> rootData, final List<?> rows, final int startIndex, final int count,
      final List<PdfTableColumn> columns, final float[] columnWidths, final FieldBox box,
      final float fontSize, final float rowHeight, final float headerHeight, final float padding,
      final boolean drawHeader, final boolean border) throws IOException {
    // In tables, box.y is the bottom edge, so drawing starts at the top edge and each header or
    // row moves y down by its height.
    final float tableTop = box.y + box.height;
    float y = tableTop;
    try (PDPageContentStream stream = new PDPageContentStream(document, page,
        PDPageContentStream.AppendMode.APPEND, true, true)) {
      stream.setStrokingColor(parseColor(field.gridColor));
      if (drawHeader) {
        y -= headerHeight;
        // parseColor returns black for an unset colour, for the header background as well as for
        // text.
        stream.setNonStrokingColor(parseColor(field.headerBackground));
        stream.addRect(box.x, y, tableWidth(columnWidths), headerHeight);
        stream.fill();
        stream.setStrokingColor(parseColor(field.gridColor));
        drawRowBorder(stream, box.x, y, columnWidths, headerHeight, border);
        float x = box.x;
        for (int col = 0; col < columns.size(); col++) {
          final PdfTableColumn column = columns.get(col);
          // A header title falls back to the column's field name, then to an empty string. Header
          // text is always bold.
          final String title = firstNotBlank(column.title, column.field, "");
          drawCellText(stream, title, true, fontSize, x + padding, y + padding,
              columnWidths[col] - 2f * padding, headerHeight - 2f * padding,
              firstNotBlank(column.align, "LEFT"), parseColor(field.headerColor));
          x += columnWidths[col];
        }
      }

      for (int i = 0; i < count; i++) {
        final Object row = rows.get(startIndex + i);
        // Each row gets a fresh scope, so values from one row never carry over into the next.
        final Map<String, Object> scope = rowScope(rootData, row, startIndex + i);
        y -= rowHeight;
        drawRowBorder(stream, box.x, y, columnWidths, rowHeight, border);
        float x = box.x;
        for (int col = 0; col < columns.size(); col++) {
          final PdfTableColumn column = columns.get(col);
          final String type = normalizeType(column.type);
          if ("BARCODE".equals(type) || "QR_CODE".equals(type) || "DATA_MATRIX".equals(type)) {
            // The image name is unique per field, row and column. Example: "items_3_1" for row
            // index 3, column 1.
            drawTableBarcode(document, stream, column, scope, x + padding, y + padding,
                columnWidths[col] - 2f * padding, rowHeight - 2f * padding, type,
                field.name + "_" + (startIndex + i) + "_" + col);
          } else {
            // A column font size overrides the table size, including a size reduced by SHRINK.
            final float effectiveFontSize = toFloat(column.fontSize, fontSize);
            final String text = resolveColumnValue(column, scope);
            drawCellText(stream, text, Boolean.TRUE.equals(column.bold), effectiveFontSize, x + padding,
                y + padding, columnWidths[col] - 2f * padding, rowHeight - 2f * padding,
                firstNotBlank(column.align, "LEFT"),
                parseColor(firstNotBlank(column.color, field.color, "#000000")));
          }
          x += columnWidths[col];
        }
      }
    }
  }

  /**
   * Strokes the row outline and the inner separators between columns, which is one fewer line than
   * there are columns. Neighbouring rows share edges, so those edges are stroked twice.
   */
  private void drawRowBorder(final PDPageContentStream stream, final float x, final float y,
      final float[] columnWidths, final float height, final boolean border) throws IOException {
    if (!border) {
      return;
    }
    final float tableWidth = tableWidth(columnWidths);
    stream.addRect(x, y, tableWidth, height);
    stream.stroke();
    float currentX = x;
    for (int i = 0; i < columnWidths.length - 1; i++) {
      currentX += columnWidths[i];
      stream.moveTo(currentX, y);
      stream.lineTo(currentX, y + height);
      stream.stroke();
    }
  }

  private void drawCellText(final PDPageContentStream stream, final String value, final boolean bold,
      final float fontSize, final float x, final float y, final float width, final float height,
      final String align, final Color color) throws IOException {
    // Cell text is always Helvetica or Helvetica Bold, whatever font the field names.
    final PDFont font = new PDType1Font(bold ? Standard14Fonts.FontName.HELVETICA_BOLD
        : Standard14Fonts.FontName.HELVETICA);
    final String text = value == null ? "" : value;
    // When padding uses up the whole cell, nothing is drawn.
    if (height <= 0f || width <= 0f) {
      return;
    }
    final List<String> lines = wrap(text, font, fontSize, width);
    final float lineHeight = Math.max(fontSize * 1.15f, fontSize + 1f);
    // The first baseline sits one font size below the cell top, but never closer than one font
    // size to the bottom. Example: height 20 and size 8 give a baseline at y + 12.
    float baselineY = y + Math.max(fontSize, height - fontSize);
    stream.setNonStrokingColor(color == null ? Color.BLACK : color);
    stream.setFont(font, fontSize);
    for (final String line : lines) {
      // Lines whose baseline falls below the cell bottom are dropped. Example: height 20 and size
      // 8 give a line height of 9.2, so baselines are 12, 2.8 and −6.4, and only two lines are
      // drawn.
      if (baselineY < y) {
        break;
      }
      // The cell box exists only to reuse alignedX, which reads nothing but x and width.
      final FieldBox cellBox = new FieldBox();
      cellBox.x = x;
      cellBox.y = baselineY;
      cellBox.width = width;
      cellBox.height = height;
      final float tx = alignedX(line, font, fontSize, cellBox, align);
      stream.beginText();
      stream.newLineAtOffset(tx, baselineY);
      stream.showText(safePdfText(line));
      stream.endText();
      baselineY -= lineHeight;
    }
  }

  private void drawTableBarcode(final PDDocument document, final PDPageContentStream stream,
      final PdfTableColumn column, final Map<String, Object> scope, final float x, final float y,
      final float width, final float height, final String fieldType, final String imageName)
      throws IOException {
    final String value = resolveColumnValue(column, scope);
    if (value == null || value.trim().isEmpty() || width <= 0f || height <= 0f) {
      return;
    }
    final String barcodeType = barcodeType(fieldType, column.barcodeType);
    // A column height is taken in points without unit conversion. It is clamped to between 1 and
    // the cell height.
    final float requestedHeight = column.height == null ? height
        : Math.min(height, Math.max(1f, column.height.floatValue()));
    // A shorter barcode is centred vertically. Example: a 20 pt cell and a 10 pt barcode draw at y
    // + 5.
    final float drawY = y + Math.max(0f, (height - requestedHeight) / 2f);
    final int widthPx = Math.max(20, Math.round(width * 4f));
    final int heightPx = Math.max(20, Math.round(requestedHeight * 4f));
    final byte[] png = barcodeService.pngBytes(barcodeType, value, widthPx, heightPx);
    if (png.length == 0) {
      return;
    }
    final PDImageXObject image = PDImageXObject.createFromByteArray(document, png, imageName + ".png");
    stream.drawImage(image, x, drawY, width, requestedHeight);
  }

  private List<?> tableRows(final PdfTemplateField field, final Map<String, Object> data) {
    // The data path defaults to the field name. A list is used as is, a single map becomes a
    // one-row table, null means no rows, and any other value is rejected.
    final String source = firstNotBlank(field.source, field.name);
    final Object value = templateRenderer.findValue(data, source);
    if (value instanceof List) {
      return (List<?>) value;
    }
    if (value instanceof Map) {
      final List<Object> one = new ArrayList<>();
      one.add(value);
      return one;
    }
    if (value == null) {
      return Collections.emptyList();
    }
    throw new IllegalArgumentException("PDF TABLE field " + field.name + " source " + source
        + " must be a JSON array");
  }

  /**
   * Later entries win: root data first, then row, rowIndex and rowNumber, then the row map's own
   * keys. A row key such as "rowNumber" therefore hides the injected value. The root map is copied
   * and never changed.
   */
  private Map<String, Object> rowScope(final Map<String, Object> rootData, final Object row,
      final int zeroBasedIndex) {
    final Map<String, Object> scope = new LinkedHashMap<>();
    if (rootData != null) {
      scope.putAll(rootData);
    }
    scope.put("row", row);
    scope.put("rowIndex", zeroBasedIndex);
    scope.put("rowNumber", zeroBasedIndex + 1);
    if (row instanceof Map) {
      @SuppressWarnings("unchecked")
      final Map<String, Object> rowMap = (Map<String, Object>) row;
      scope.putAll(rowMap);
    }
    return scope;
  }

  private String resolveColumnValue(final PdfTableColumn column, final Map<String, Object> scope) {
    final String value = column.value;
    // A value containing "{{" is rendered as a template. Otherwise the value, or else the column
    // field, is used as a path. A path that is not found is printed as literal text, so "N/A"
    // shows as "N/A". With neither set, the cell is empty.
    if (value != null && value.contains("{{")) {
      return templateRenderer.render(value, scope);
    }
    final String path = firstNotBlank(value, column.field);
    if (path == null) {
      return "";
    }
    final Object fromData = templateRenderer.findValue(scope, path);
    return fromData == null ? path : String.valueOf(fromData);
  }

  /**
   * Widths are taken in the field's unit. If none is set, the width is split equally. Otherwise
   * set widths are kept and never scaled down, and whatever table width remains is shared among
   * the unset ones. Example: table 500 with 100 and two unset columns gives 100, 200, 200.
   */
  private float[] columnWidths(final List<PdfTableColumn> columns, final float tableWidth, final String unit) {
    final float[] widths = new float[columns.size()];
    int missing = 0;
    float specified = 0f;
    for (int i = 0; i < columns.size(); i++) {
      final float w = convert(toFloat(columns.get(i).width, 0f), unit);
      if (w > 0f) {
        widths[i] = w;
        specified += w;
      } else {
        missing++;
      }
    }
    if (missing == columns.size()) {
      final float each = tableWidth / Math.max(1, columns.size());
      for (int i = 0; i < widths.length; i++) {
        widths[i] = each;
      }
      return widths;
    }
    final float remaining = Math.max(0f, tableWidth - specified);
    final float eachMissing = missing == 0 ? 0f : remaining / missing;
    for (int i = 0; i < widths.length; i++) {
      if (widths[i] <= 0f) {
        widths[i] = eachMissing;
      }
    }
    return widths;
  }

  private float tableWidth(final float[] columnWidths) {
    float total = 0f;
    for (final float columnWidth : columnWidths) {
      total += columnWidth;
    }
    return total;
  }

  /**
   * A blank value looks up the field name, and a miss gives an empty string. A "{{" value is
   * rendered as a template. Any other value is tried as a path and printed literally if it is not
   * found.
   */
  private String resolveValue(final PdfTemplateField field, final Map<String, Object> data) {
    final String value = field.value;
    if (value == null || value.trim().isEmpty()) {
      final Object fromData = templateRenderer.findValue(data, field.name);
      return fromData == null ? "" : String.valueOf(fromData);
    }
    if (value.contains("{{")) {
      return templateRenderer.render(value, data);
    }
    final Object fromData = templateRenderer.findValue(data, value);
    return fromData == null ? value : String.valueOf(fromData);
  }

  private FieldBox box(final PDPage page, final TemplateInfo template, final PdfTemplateField field,
      final float fontSize, final float lineHeight) {
    // The field unit wins over the template unit, and anything unrecognised is treated as points
    // by convert.
    final String unit = firstNotBlank(field.unit, template.coordinateUnit, "pt");
    final float x = convert(toFloat(field.x, 0f), unit);
    float y = convert(toFloat(field.y, 0f), unit);
    float width = convert(toFloat(field.width, 0f), unit);
    float height = convert(toFloat(field.height, 0f), unit);
    final String type = normalizeType(field.type);
    if (width <= 0f) {
      width = "TABLE".equals(type) ? 500f : 200f;
    }
    if (height <= 0f) {
      height = "TABLE".equals(type) ? 150f : Math.max(lineHeight, fontSize + 2f);
    }

    final String origin = firstNotBlank(field.origin, template.coordinateOrigin, "BOTTOM_LEFT")
        .toUpperCase(Locale.ROOT);
    final PDRectangle media = page.getMediaBox();
    if ("TOP_LEFT".equals(origin)) {
      // A top-left y is measured down from the page top. For text it becomes the baseline one font
      // size lower. For other types it becomes the box's bottom edge. Example: page 841.89, y
      // 56.69 and height 30 give 755.2.
      y = media.getHeight() - y - ("TEXT".equals(type) ? fontSize : height);
    }
    final FieldBox box = new FieldBox();
    box.x = x;
    box.y = y;
    box.width = width;
    box.height = height;
    return box;
  }

  /**
   * Wrapping is greedy by word. A word wider than the limit stays alone on its line without being
   * broken. An empty paragraph is kept as a blank line.
   */
  private List<String> wrap(final String text, final PDFont font, final float fontSize, final float maxWidth)
      throws IOException {
    final List<String> result = new ArrayList<>();
    for (final String paragraph : splitLines(text)) {
      if (paragraph.isEmpty()) {
        result.add("");
        continue;
      }
      final StringBuilder line = new StringBuilder();
      for (final String word : paragraph.split("\\s+")) {
        final String candidate = line.length() == 0 ? word : line + " " + word;
        if (stringWidth(candidate, font, fontSize) <= maxWidth || line.length() == 0) {
          line.setLength(0);
          line.append(candidate);
        } else {
          result.add(line.toString());
          line.setLength(0);
          line.append(word);
        }
      }
      result.add(line.toString());
    }
    return result;
  }

  private List<String> splitLines(final String text) {
    final List<String> result = new ArrayList<>();
    // CRLF and lone CR are both treated as line breaks. The −1 limit keeps trailing empty lines,
    // so "a\n" gives "a" and "".
    for (final String line : (text == null ? "" : text).replace("\r\n", "\n").replace('\r', '\n')
        .split("\n", -1)) {
      result.add(line);
    }
    return result;
  }

  private float alignedX(final String text, final PDFont font, final float fontSize, final FieldBox box,
      final String align) throws IOException {
    // RIGHT, CENTER and CENTRE are recognised, and anything else aligns left. Text wider than the
    // box starts at box.x instead of to the left of it.
    final String normalized = align == null ? "LEFT" : align.trim().toUpperCase(Locale.ROOT);
    if ("RIGHT".equals(normalized)) {
      return box.x + Math.max(0f, box.width - stringWidth(text, font, fontSize));
    }
    if ("CENTER".equals(normalized) || "CENTRE".equals(normalized)) {
      return box.x + Math.max(0f, (box.width - stringWidth(text, font, fontSize)) / 2f);
    }
    return box.x;
  }

  private float stringWidth(final String text, final PDFont font, final float fontSize) throws IOException {
    // Glyph widths are in thousandths of the font size. Example: 500 units at 10 pt is 5 pt. The
    // text is cleaned the same way as when drawn, so the measured width matches what is shown.
    return font.getStringWidth(safePdfText(text)) / 1000f * fontSize;
  }

  private PDFont font(final PdfTemplateField field) {
    // Bold comes from the bold flag or from the font names "HELVETICA_BOLD" or "BOLD". Any other
    // font name gives regular Helvetica.
    final boolean bold = Boolean.TRUE.equals(field.bold)
        || "HELVETICA_BOLD".equalsIgnoreCase(field.fontName) || "BOLD".equalsIgnoreCase(field.fontName);
    return new PDType1Font(bold ? Standard14Fonts.FontName.HELVETICA_BOLD
        : Standard14Fonts.FontName.HELVETICA);
  }

  private Color parseColor(final String text) {
    if (text == null || text.trim().isEmpty()) {
      return Color.BLACK;
    }
    final String value = text.trim();
    try {
      // "#RRGGBB" is parsed as hexadecimal, and "r,g,b" is parsed with each part clamped to 0–255.
      // Example: "300,0,0" gives pure red. A parse failure or any other format gives black.
      if (value.startsWith("#")) {
        return new Color(Integer.parseInt(value.substring(1), 16));
      }
      final String[] parts = value.split(",");
      if (parts.length == 3) {
        return new Color(clampColor(parts[0]), clampColor(parts[1]), clampColor(parts[2]));
      }
    } catch (Exception ignored) {
      return Color.BLACK;
    }
    return Color.BLACK;
  }

  private int clampColor(final String value) {
    // A non-numeric part throws NumberFormatException, which parseColor catches and turns into
    // black.
    return Math.max(0, Math.min(255, Integer.parseInt(value.trim())));
  }

  private String safePdfText(final String text) {
    if (text == null) {
      return "";
    }
    // Control characters, tab included, become spaces so the standard Type 1 fonts are not handed
    // line breaks or other codes they cannot encode.
    return text.replaceAll("\\p{Cntrl}", " ");
  }

  private float convert(final float value, final String unit) {
    final String normalized = unit == null ? "pt" : unit.trim().toLowerCase(Locale.ROOT);
    if ("mm".equals(normalized)) {
      // 72 points per inch and 25.4 mm per inch, so 10 mm is about 28.35 pt.
      return value * 72f / 25.4f;
    }
    if ("cm".equals(normalized)) {
      return value * 72f / 2.54f;
    }
    if ("in".equals(normalized) || "inch".equals(normalized)) {
      return value * 72f;
    }
    return value;
  }

  private int normalizePage(final Integer page) {
    return page == null || page < 1 ? 1 : page;
  }

  private String normalizeType(final String type) {
    final String normalized = type == null || type.trim().isEmpty() ? "TEXT"
        : type.trim().replace('-', '_').toUpperCase(Locale.ROOT);
    if ("QR".equals(normalized) || "QRCODE".equals(normalized)) {
      return "QR_CODE";
    }
    if ("DATAMATRIX".equals(normalized)) {
      return "DATA_MATRIX";
    }
    return normalized;
  }

  /**
   * QR_CODE and DATA_MATRIX fields always use their own symbology and ignore the configured one.
   * BARCODE uses the configured symbology, or CODE_128 when none is set.
   */
  private String barcodeType(final String fieldType, final String configured) {
    String barcodeType = firstNotBlank(configured, "QR_CODE".equals(fieldType) ? "QR_CODE" : null);
    if ("BARCODE".equals(fieldType) && (barcodeType == null || barcodeType.trim().isEmpty())) {
      barcodeType = "CODE_128";
    }
    if ("DATA_MATRIX".equals(fieldType)) {
      barcodeType = "DATA_MATRIX";
    }
    if ("QR_CODE".equals(fieldType)) {
      barcodeType = "QR_CODE";
    }
    return barcodeType;
  }

  private float toFloat(final Double value, final float fallback) {
    // Null, NaN and infinite values all fall back, so later arithmetic never sees NaN from
    // configuration.
    return value == null || value.isNaN() || value.isInfinite() ? fallback : value.floatValue();
  }

  /**
   * Returns the first non-blank value trimmed, or null if every value is blank.
   */
  private String firstNotBlank(final String... values) {
    if (values == null) {
      return null;
    }
    for (final String value : values) {
      if (value != null && !value.trim().isEmpty()) {
        return value.trim();
      }
    }
    return null;
  }

  private String normalizeBase64(final String value) {
    String text = value == null ? "" : value.trim();
    final int comma = text.indexOf(',');
    // strip a data URI prefix such as "data:application/pdf;base64,"
    if (text.startsWith("data:") && comma >= 0) {
      text = text.substring(comma + 1);
    }
    // Line breaks and spaces inside wrapped base64 text are removed as well.
    return text.replaceAll("\\s+", "");
  }

  /**
   * The meaning of y depends on the caller: it is the first baseline for text fields, and the
   * bottom edge for barcodes and tables.
   */
  private static class FieldBox {
    float x;
    float y;
    float width;
    float height;
  }
}
