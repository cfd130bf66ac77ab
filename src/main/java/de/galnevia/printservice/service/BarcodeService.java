/*
 * Turns a text value into a PNG barcode or QR image with ZXing, as raw bytes or as a base64 data
 * URI, and lists the formats the service describes. Format names pass through normalizeFormat
 * before the enum lookup, so loose spellings such as "qr", "code-128" or "pdf 417" still resolve.
 * A blank value yields no image rather than an error.
 */
package de.galnevia.printservice.service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import de.galnevia.printservice.model.BarcodeFormatInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public class BarcodeService {

  public String pngDataUri(String formatName, String value, int width, int height) {
    byte[] bytes = pngBytes(formatName, value, width, height);
    // An empty byte array means the value was blank, so the result is an empty string rather than
    // a data URI with no payload.
    if (bytes.length == 0) {
      return "";
    }
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
  }

  public byte[] pngBytes(String formatName, String value, int width, int height) {
    if (value == null || value.trim().isEmpty()) {
      return new byte[0];
    }
    try {
      BarcodeFormat format = BarcodeFormat.valueOf(normalizeFormat(formatName));
      // Sizes are clamped to 20..4000 pixels, so a width of 5 becomes 20 and 9000 becomes 4000.
      int safeWidth = Math.max(20, Math.min(4000, width));
      int safeHeight = Math.max(20, Math.min(4000, height));
      BitMatrix matrix = new MultiFormatWriter().encode(value, format, safeWidth, safeHeight);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      MatrixToImageWriter.writeToStream(matrix, "PNG", out);
      return out.toByteArray();
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot generate barcode/QR code: " + e.getMessage(), e);
    }
  }

  /**
   * Builds a new list on each call with thirteen entries in fixed order. Each entry holds a name,
   * a dimension ("1D" or "2D") and a German description. Every name is already in the form
   * normalizeFormat returns unchanged.
   */
  public List<BarcodeFormatInfo> supportedFormats() {
    List<BarcodeFormatInfo> list = new ArrayList<>();
    list.add(
        new BarcodeFormatInfo("CODE_128", "1D", "Sehr guter Standard für Seriennummern, IDs und interne Labels."));
    list.add(new BarcodeFormatInfo("CODE_39", "1D", "Einfacher Industriebarcode, weniger kompakt als Code 128."));
    list.add(new BarcodeFormatInfo("CODE_93", "1D", "Kompakter als Code 39, industrieller 1D-Code."));
    list.add(new BarcodeFormatInfo("EAN_13", "1D", "Handelsartikel, genau 13 Ziffern."));
    list.add(new BarcodeFormatInfo("EAN_8", "1D", "Handelsartikel, genau 8 Ziffern."));
    list.add(new BarcodeFormatInfo("UPC_A", "1D", "US-Handelsartikel, 12 Ziffern."));
    list.add(new BarcodeFormatInfo("UPC_E", "1D", "Kompakte UPC-Variante."));
    list.add(new BarcodeFormatInfo("ITF", "1D", "Interleaved 2 of 5, nur Ziffern, oft Logistik."));
    list.add(new BarcodeFormatInfo("CODABAR", "1D", "Älterer Code, z.B. Labor/Logistik."));
    list.add(new BarcodeFormatInfo("QR_CODE", "2D", "QR-Code, ideal für URL, JSON, lange IDs."));
    list.add(new BarcodeFormatInfo("DATA_MATRIX", "2D", "Sehr kompakt, gut für kleine Etiketten und Industrie."));
    list.add(new BarcodeFormatInfo("PDF_417", "2D", "Gestapelter 2D-Code für größere Datenmengen."));
    list.add(new BarcodeFormatInfo("AZTEC", "2D", "2D-Code, robust, keine Ruhezone zwingend nötig."));
    return list;
  }

  /**
   * Null or blank means QR_CODE. Otherwise hyphens and spaces become underscores and the text is
   * upper-cased with the root locale, so "ean-13" becomes "EAN_13" directly while "ean13" needs an
   * alias below. Unlisted names are returned as they are and may then fail the enum lookup.
   */
  public String normalizeFormat(String formatName) {
    String value = formatName == null || formatName.trim().isEmpty() ? "QR_CODE" : formatName.trim();
    value = value.replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
    if ("QR".equals(value) || "QRCODE".equals(value)) {
      return "QR_CODE";
    }
    if ("CODE128".equals(value)) {
      return "CODE_128";
    }
    if ("CODE39".equals(value)) {
      return "CODE_39";
    }
    if ("CODE93".equals(value)) {
      return "CODE_93";
    }
    if ("DATAMATRIX".equals(value)) {
      return "DATA_MATRIX";
    }
    if ("PDF417".equals(value)) {
      return "PDF_417";
    }
    if ("EAN13".equals(value)) {
      return "EAN_13";
    }
    if ("EAN8".equals(value)) {
      return "EAN_8";
    }
    if ("UPCA".equals(value)) {
      return "UPC_A";
    }
    if ("UPCE".equals(value)) {
      return "UPC_E";
    }
    return value;
  }
}
