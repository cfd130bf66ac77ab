package de.galnevia.printservice.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Converts DOCX to PDF with an installed LibreOffice ("soffice --headless --convert-to pdf").
 * Each conversion runs in its own temporary folder with its own LibreOffice profile, so parallel
 * conversions do not share state.
 */
public class LibreOfficeConverter {
    private static final long TIMEOUT_SECONDS = 180;

    public byte[] docxToPdf(byte[] docx) {
        if (docx == null || docx.length == 0) {
            throw new IllegalArgumentException("DOCX bytes are required for LIBREOFFICE conversion");
        }
        Path dir = null;
        try {
            dir = Files.createTempDirectory("printservice-soffice-");
            Path input = dir.resolve("document.docx");
            Files.write(input, docx);
            Path log = dir.resolve("soffice.log");
            Process process = new ProcessBuilder("soffice", "-env:UserInstallation=" + dir.resolve("profile").toUri(),
                    "--headless", "--convert-to", "pdf", "--outdir", dir.toString(), input.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile())
                    .start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException("LibreOffice conversion timed out after " + TIMEOUT_SECONDS + " s");
            }
            String output = Files.readString(log, StandardCharsets.UTF_8).trim();
            if (process.exitValue() != 0) {
                throw new IllegalStateException("LibreOffice conversion failed with exit code " + process.exitValue() + ": " + output);
            }
            Path pdf = dir.resolve("document.pdf");
            if (!Files.exists(pdf)) {
                throw new IllegalStateException("LibreOffice conversion produced no PDF: " + output);
            }
            return Files.readAllBytes(pdf);
        } catch (IOException e) {
            // A missing soffice executable ends up here, raised by ProcessBuilder.start().
            throw new IllegalStateException("LibreOffice conversion failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("LibreOffice conversion interrupted", e);
        } finally {
            deleteRecursive(dir);
        }
    }

    private void deleteRecursive(Path dir) {
        if (dir == null) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
