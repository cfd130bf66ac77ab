/*
 * Converts DOCX bytes to PDF through docx4j's FO export. It reaches the library only by
 * reflection, so this class loads even when docx4j is not on the classpath. isAvailable probes for
 * the two needed classes, status reports that result with fixed descriptive fields, and docxToPdf
 * performs the conversion. docxToPdf turns every failure into an IllegalStateException.
 */
package de.galnevia.printservice.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Docx4jFoConverter {

  public byte[] docxToPdf(byte[] docxBytes) {
    if (docxBytes == null || docxBytes.length == 0) {
      throw new IllegalArgumentException("DOCX bytes are required for DOCX4J_FO conversion");
    }
    try (ByteArrayInputStream input = new ByteArrayInputStream(docxBytes);
        ByteArrayOutputStream output =
            new ByteArrayOutputStream(Math.max(8192, docxBytes.length))) {

      Class<?> packageClass =
          Class.forName("org.docx4j.openpackaging.packages.WordprocessingMLPackage");
      Method load = packageClass.getMethod("load", InputStream.class);
      Object wordPackage = load.invoke(null, input);

      Class<?> docx4jClass = Class.forName("org.docx4j.Docx4J");
      Method toPdf;
      try {
        toPdf = docx4jClass.getMethod("toPDF", packageClass, OutputStream.class);
        toPdf.invoke(null, wordPackage, output);
      } catch (NoSuchMethodException noSimpleApi) {
        // Fall back to an overload declared with a generic first parameter.
        toPdf = docx4jClass.getMethod("toPDF", Object.class, OutputStream.class);
        toPdf.invoke(null, wordPackage, output);
      }
      return output.toByteArray();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(
          "docx4j-export-fo is not available on the classpath. Check pom.xml/shaded jar dependencies.",
          e);
    } catch (Exception e) {
      // Reflective calls wrap the library's own exception in InvocationTargetException, so its
      // cause is reported. An exception without a cause, such as a missing fallback overload, is
      // reported itself.
      Throwable cause = e.getCause() == null ? e : e.getCause();
      throw new IllegalStateException("DOCX4J_FO conversion failed: " + cause.getMessage(), cause);
    }
  }

  public Map<String, Object> status() {
    // A LinkedHashMap keeps the keys in the order they are put.
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("converter", "DOCX4J_FO");
    out.put("available", isAvailable());
    out.put("externalInstallationRequired", false);
    out.put(
        "description",
        "DOCX -> XSL-FO -> PDF via docx4j-export-fo / Apache FOP. Good for simple DOCX templates; validate complex layouts.");
    out.put("recommendedFor", List.of("simple DOCX", "server-only conversion", "no LibreOffice allowed"));
    out.put(
        "notRecommendedFor",
        List.of(
            "complex Word layouts",
            "exact Word fidelity",
            "heavy shapes/text boxes/smart art",
            "critical page-break fidelity"));
    return out;
  }

  public boolean isAvailable() {
    try {
      Class.forName("org.docx4j.Docx4J");
      Class.forName("org.docx4j.openpackaging.packages.WordprocessingMLPackage");
      return true;
    } catch (Throwable t) {
      return false;
    }
  }
}
