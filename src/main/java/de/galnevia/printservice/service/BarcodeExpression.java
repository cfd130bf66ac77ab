/*
 * Parses a placeholder expression such as "barcode:EAN_13:item.ean:300x80" or "qr:order.url" into
 * a barcode format, a dotted data path and a pixel size. It then looks that path up in nested
 * template data. parse sets every field from its defaults first and lets the prefix override them.
 * resolveValue reads only path, so parse must run before it.
 */
package de.galnevia.printservice.service;

import java.util.List;
import java.util.Map;

public class BarcodeExpression {
  public String format;
  public String path;
  public int width;
  public int height;

  public static BarcodeExpression parse(String expression, String defaultFormat, int defaultWidth,
      int defaultHeight) {
    BarcodeExpression result = new BarcodeExpression();
    result.format = defaultFormat;
    result.width = defaultWidth;
    result.height = defaultHeight;
    String expr = expression == null ? "" : expression.trim();
    // The prefixes are matched in any case, as DocxTemplateRenderer accepts them.
    String lowerCase = expr.toLowerCase();
    // After "barcode:" the rest is split on colons. A single part is only a path and forces
    // CODE_128. Otherwise the parts are format, path and an optional size, so
    // "EAN_13:item.ean:300x80" gives EAN_13, item.ean and 300 by 80.
    if (lowerCase.startsWith("barcode:")) {
      String[] parts = expr.substring("barcode:".length()).trim().split(":");
      if (parts.length == 1) {
        result.path = parts[0].trim();
        result.format = "CODE_128";
      } else {
        result.format = emptyTo(parts[0].trim(), "CODE_128");
        result.path = parts.length > 1 ? parts[1].trim() : "";
        if (parts.length >= 3) {
          int[] size = parseSize(parts[2].trim(), defaultWidth, defaultHeight);
          result.width = size[0];
          result.height = size[1];
        }
      }
      return result;
    }
    if (lowerCase.startsWith("qr:")) {
      result.format = "QR_CODE";
      result.path = expr.substring("qr:".length()).trim();
      // QR codes are square, so both sides take the default height; "qr:" and "qrcode:" behave the
      // same.
      result.width = defaultHeight;
      result.height = defaultHeight;
      return result;
    }
    if (lowerCase.startsWith("qrcode:")) {
      result.format = "QR_CODE";
      result.path = expr.substring("qrcode:".length()).trim();
      result.width = defaultHeight;
      result.height = defaultHeight;
      return result;
    }
    // Without a known prefix the whole trimmed text becomes the path and the defaults stand.
    result.path = expr;
    return result;
  }

  /**
   * Walks the path one segment at a time: "items.0.sku" reads key items, then index 0 of that
   * list, then key sku. A missing key, an out-of-range index or a non-numeric segment on a list
   * yields an empty string instead of an error.
   */
  public String resolveValue(Map<String, Object> data) {
    if (data == null || path == null) {
      return "";
    }
    String[] parts = path.split("\\.");
    Object current = data;
    for (String part : parts) {
      if (current instanceof Map) {
        current = ((Map<?, ?>) current).get(part);
      } else if (current instanceof List && part.matches("\\d+")) {
        List<?> list = (List<?>) current;
        int index = Integer.parseInt(part);
        current = index >= 0 && index < list.size() ? list.get(index) : null;
      } else {
        return "";
      }
      if (current == null) {
        return "";
      }
    }
    return String.valueOf(current);
  }

  private static String emptyTo(String value, String fallback) {
    return value == null || value.trim().isEmpty() ? fallback : value;
  }

  private static int[] parseSize(String text, int defaultWidth, int defaultHeight) {
    if (text == null || text.trim().isEmpty()) {
      return new int[] {defaultWidth, defaultHeight};
    }
    // Accepts "x" in either case or "×" as the separator, and each side is clamped to 20..4000, so
    // "10x5000" gives 20 by 4000. Anything that is not two integers falls back to the defaults.
    String normalized = text.toLowerCase().replace('×', 'x');
    String[] parts = normalized.split("x");
    if (parts.length != 2) {
      return new int[] {defaultWidth, defaultHeight};
    }
    try {
      int width = Math.max(20, Math.min(4000, Integer.parseInt(parts[0].trim())));
      int height = Math.max(20, Math.min(4000, Integer.parseInt(parts[1].trim())));
      return new int[] {width, height};
    } catch (NumberFormatException ignored) {
      return new int[] {defaultWidth, defaultHeight};
    }
  }
}
