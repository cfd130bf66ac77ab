/*
 * Stores print templates on disk as one folder per template, holding a template.json metadata
 * file, the document itself, and optional fields, sample-data and example print-request JSON
 * files. save builds a TemplateInfo from a request and fills gaps from the source file name. It
 * writes the files and then reads the folder back, so callers get what is actually stored. get and
 * list go through readFolderTemplate, which normalizes the metadata and lets the fields file
 * override the coordinate settings and PDF field list. Every folder operation runs under one
 * static lock shared by all instances.
 */
package de.galnevia.printservice.service;

import de.galnevia.printservice.model.CreateTemplateRequest;
import de.galnevia.printservice.model.PdfTemplateField;
import de.galnevia.printservice.model.TemplateInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class TemplateService {

    /**
     * Static, so every instance in the JVM serializes on the same monitor; name validation and
     * request mapping in get, save and delete happen before the lock is taken.
     */
    private static final Object LOCK = new Object();
    /**
     * Kept fixed, unlike the other three file names, because list and get decide that a folder is
     * a template only by the presence of this file.
     */
    private static final String METADATA_FILE = "template.json";
    private static final String FIELDS_FILE = "fields.json";
    private static final String SAMPLE_DATA_FILE = "sample-data.json";
    private static final String PRINT_REQUEST_FILE = "print-request.json";

    /**
     * Creates the templates directory first, so a fresh setup returns an empty list instead of
     * failing. Subfolders without template.json are skipped, documents are not loaded, and sample
     * data is dropped from each entry.
     */
    public List<TemplateInfo> list() {
        synchronized (LOCK) {
            try {
                Files.createDirectories(ConfigPaths.templatesDir());
                List<TemplateInfo> result = new ArrayList<>();
                try (Stream<Path> stream = Files.list(ConfigPaths.templatesDir())) {
                    stream.filter(Files::isDirectory)
                            .filter(p -> Files.exists(p.resolve(METADATA_FILE)))
                            .forEach(p -> result.add(withoutHeavyContent(readFolderTemplate(p, false))));
                }
                // Sorts case-insensitively with a null name treated as empty, so "alpha", "Beta"
                // and "gamma" stay in that order. Locale.ROOT keeps the case mapping independent
                // of the machine's locale.
                result.sort(Comparator.comparing(t -> t.name == null ? "" : t.name.toLowerCase(Locale.ROOT)));
                return result;
            } catch (IOException e) {
                // An exception thrown while reading any one folder ends the whole listing rather
                // than skipping that template.
                throw new IllegalStateException("Cannot list templates: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the full template, including document content, and throws IllegalArgumentException
     * when the folder has no template.json.
     */
    public TemplateInfo get(String name) {
        String normalizedName = NameValidator.requireName(name, "templateName");
        synchronized (LOCK) {
            Path folder = ConfigPaths.templateDir(normalizedName);
            Path metadata = folder.resolve(METADATA_FILE);
            if (!Files.exists(metadata)) {
                throw new IllegalArgumentException("Template not found: " + normalizedName);
            }
            return readFolderTemplate(folder, true);
        }
    }

    /**
     * Every derived value is fixed before the lock is taken, and the response is read back from
     * disk after writing.
     */
    public TemplateInfo save(CreateTemplateRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("template request is required");
        }

        // The name falls back from name to documentName to the source file's base name, so
        // "C:\\in\\Label 1.zpl" gives "Label 1"; sanitizeName then turns it into "Label_1". Only a
        // fallback loses its extension: a given name such as "Label.v2" keeps its suffix.
        String fallbackName = firstNotBlank(request.documentName, baseName(request.sourceFileName));
        // Drop a trailing file extension
        if (fallbackName != null) fallbackName = fallbackName.replaceAll("\\.[A-Za-z0-9]{1,12}$", "");
        // An explicit name wins and keeps any suffix. Only the fallback name has its extension
        // removed.
        String requestedName = firstNotBlank(request.name, fallbackName);
        // If name, documentName and sourceFileName are all blank, null reaches requireName.
        String name = NameValidator.requireName(sanitizeName(requestedName), "name");
        TemplateInfo info = new TemplateInfo();
        info.name = name;
        info.documentName = firstNotBlank(request.documentName, name);
        info.sourceFileName = request.sourceFileName;
        info.description = request.description;
        // Values are tried in order: explicit content type, then one inferred from the extension,
        // then text/plain. firstNotBlank also trims the chosen value.
        info.contentType = firstNotBlank(request.contentType, inferContentType(request.sourceFileName), "text/plain");
        // For "label.zpl" with no content type, the content type becomes text/plain and
        // inferTemplateType still returns ZPL from the file ending. The literal "TEXT" guarantees
        // a non-null value to uppercase.
        info.templateType = firstNotBlank(request.templateType, inferTemplateType(info.contentType, request.sourceFileName), "TEXT").toUpperCase(Locale.ROOT);
        // A PDF sent with fields becomes PDF_TEMPLATE, which makes writeFieldsFileIfNeeded write
        // the fields file even when the list is later empty.
        if ("PDF".equals(info.templateType) && request.pdfFields != null && !request.pdfFields.isEmpty()) {
            info.templateType = "PDF_TEMPLATE";
        }
        info.coordinateUnit = firstNotBlank(request.coordinateUnit, "pt");
        info.coordinateOrigin = firstNotBlank(request.coordinateOrigin, "BOTTOM_LEFT").toUpperCase(Locale.ROOT);
        info.pdfFields = request.pdfFields == null ? new ArrayList<>() : request.pdfFields;
        info.encoding = firstNotBlank(request.encoding, StandardCharsets.UTF_8.name());
        info.storageMode = "FOLDER";
        info.storageVersion = 2;
        info.metadataFile = METADATA_FILE;
        info.fieldsFile = safeFileName(request.fieldsFile, FIELDS_FILE);
        info.sampleDataFile = safeFileName(request.sampleDataFile, SAMPLE_DATA_FILE);
        info.printRequestFile = safeFileName(request.printRequestFile, PRINT_REQUEST_FILE);
        // Refreshed on every save as an ISO-8601 UTC instant.
        info.updatedAt = Instant.now().toString();

        // Checked before any file is touched, so an unknown encoding leaves the disk unchanged.
        validateEncoding(info.encoding);
        // Without an explicit name, the document file is "document" plus an extension taken from
        // the source file or the type. Any path prefix is cut off, so "a/b/doc.pdf" is stored as
        // "doc.pdf".
        info.documentFile = safeDocumentFileName(firstNotBlank(request.documentFile, defaultDocumentFileName(info)));
        info.templateDirectory = "templates/" + info.name;

        // Files are written in a fixed order: document, fields, sample data, print request, and
        // metadata last. A new folder therefore only shows up in list once its other files exist.
        synchronized (LOCK) {
            try {
                Path dir = ConfigPaths.templateDir(name);
                Files.createDirectories(dir);

                // Missing or invalid content raises IllegalArgumentException here, which passes
                // through unwrapped because only IOException is caught.
                writeDocumentFile(dir.resolve(info.documentFile), info, request);
                info.hasDocumentFile = true;
                info.sizeBytes = Files.size(dir.resolve(info.documentFile));

                writeFieldsFileIfNeeded(dir.resolve(info.fieldsFile), info);
                // Checked after the call because writeFieldsFileIfNeeded may have deleted the file
                // instead of writing it.
                info.hasFieldsFile = Files.exists(dir.resolve(info.fieldsFile));

                // A null value leaves any sample file from an earlier save in place, and the flag
                // below reports it as present.
                if (request.sampleData != null) {
                    JsonFiles.write(dir.resolve(info.sampleDataFile), request.sampleData);
                }
                info.hasSampleDataFile = Files.exists(dir.resolve(info.sampleDataFile));

                if (request.examplePrintRequest != null) {
                    JsonFiles.write(dir.resolve(info.printRequestFile), request.examplePrintRequest);
                }
                info.hasPrintRequestFile = Files.exists(dir.resolve(info.printRequestFile));

                // metadataOnly clears content, sample data and pdfFields, so template.json holds
                // only descriptive data. Fields and samples live in their own files.
                JsonFiles.write(dir.resolve(METADATA_FILE), metadataOnly(info));
                // Re-reading applies normalizeInfo and any overrides from the fields file, so the
                // response matches what get would return.
                return readFolderTemplate(dir, true);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot save template " + name + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Removes the whole folder, including files not created by save.
     */
    public void delete(String name) {
        String normalizedName = NameValidator.requireName(name, "templateName");
        synchronized (LOCK) {
            Path folder = ConfigPaths.templateDir(normalizedName);
            try {
                if (!Files.exists(folder)) {
                    // This is not an IOException, so it leaves the method unwrapped.
                    throw new IllegalArgumentException("Template not found: " + normalizedName);
                }
                deleteRecursive(folder);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot delete template " + normalizedName + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Only the three paths are read at runtime; the remaining entries are constants describing the
     * folder layout.
     */
    public Map<String, Object> storageOverview() {
        synchronized (LOCK) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("configDir", ConfigPaths.baseDir().toString());
            out.put("templatesDir", ConfigPaths.templatesDir().toString());
            out.put("printersFile", ConfigPaths.printersFile().toString());
            out.put("folderLayout", "templates/<templateName>/{template.json,document.*,fields.json,sample-data.json,print-request.json}");
            out.put("storageVersion", 2);
            out.put("legacySingleJsonSupported", false);
            out.put("migrationRequired", false);
            out.put("recommendedWindowsPath", "C:\\printservice");
            return out;
        }
    }

    /**
     * Any single signal marks a template as binary: the type, the content type, or the extension.
     * The extension comes from sourceFileName, or from documentFile when that is blank. For
     * example, type TEXT with sourceFileName "x.pdf" still counts as binary. The result selects
     * Base64 or text handling in both reading and writing.
     */
    public boolean isBinaryTemplate(TemplateInfo info) {
        if (info == null) {
            return false;
        }
        String type = info.templateType == null ? "" : info.templateType.toUpperCase(Locale.ROOT);
        String contentType = info.contentType == null ? "" : info.contentType.toLowerCase(Locale.ROOT);
        String file = firstNotBlank(info.sourceFileName, info.documentFile, "").toLowerCase(Locale.ROOT);
        return "DOCX".equals(type) || contentType.contains("wordprocessingml") || file.endsWith(".docx")
                || "PDF".equals(type) || "PDF_TEMPLATE".equals(type) || contentType.contains("pdf") || file.endsWith(".pdf");
    }

    /**
     * loadDocument controls only whether the document bytes are read. Existence flags, fields and
     * sample data are always filled in.
     */
    private TemplateInfo readFolderTemplate(Path dir, boolean loadDocument) {
        TemplateInfo info = JsonFiles.read(dir.resolve(METADATA_FILE), TemplateInfo.class, null);
        if (info == null) {
            throw new IllegalStateException("Template metadata is empty: " + dir.resolve(METADATA_FILE));
        }
        normalizeInfo(info);
        info.storageMode = "FOLDER";
        // Metadata without a stored version is reported as version 2.
        info.storageVersion = info.storageVersion == null ? 2 : info.storageVersion;
        // Rebuilt from the stored name, not from the folder that was actually read.
        info.templateDirectory = "templates/" + info.name;
        info.metadataFile = METADATA_FILE;
        // Runs after normalizeInfo because the default extension depends on the already-inferred
        // template type.
        info.documentFile = firstNotBlank(info.documentFile, defaultDocumentFileName(info));
        info.fieldsFile = firstNotBlank(info.fieldsFile, FIELDS_FILE);
        info.sampleDataFile = firstNotBlank(info.sampleDataFile, SAMPLE_DATA_FILE);
        info.printRequestFile = firstNotBlank(info.printRequestFile, PRINT_REQUEST_FILE);

        Path document = dir.resolve(info.documentFile);
        Path fields = dir.resolve(info.fieldsFile);
        Path sample = dir.resolve(info.sampleDataFile);
        Path request = dir.resolve(info.printRequestFile);
        info.hasDocumentFile = Files.exists(document);
        info.hasFieldsFile = Files.exists(fields);
        info.hasSampleDataFile = Files.exists(sample);
        info.hasPrintRequestFile = Files.exists(request);

        // Field definitions in fields.json take precedence over the metadata values
        if (Files.exists(fields)) {
            // When present, the fields file replaces the field list entirely; a file whose
            // pdfFields is null yields an empty list, even if template.json had fields.
            FieldDocument fieldDocument = JsonFiles.read(fields, FieldDocument.class, null);
            if (fieldDocument != null) {
                info.coordinateUnit = firstNotBlank(fieldDocument.coordinateUnit, info.coordinateUnit, "pt");
                info.coordinateOrigin = firstNotBlank(fieldDocument.coordinateOrigin, info.coordinateOrigin, "BOTTOM_LEFT").toUpperCase(Locale.ROOT);
                info.pdfFields = fieldDocument.pdfFields == null ? new ArrayList<>() : fieldDocument.pdfFields;
            }
        }

        if (Files.exists(sample)) {
            // Read as an untyped Map with whatever structure the JSON has.
            info.sampleData = JsonFiles.read(sample, Map.class, null);
        }

        try {
            // A missing document reports size 0 and leaves content and contentBase64 as they were
            // deserialized.
            info.sizeBytes = Files.exists(document) ? Files.size(document) : 0L;
            if (loadDocument && Files.exists(document)) {
                // Binary documents are returned only as Base64 and text documents only as a
                // decoded string; the other field is set to null.
                if (isBinaryTemplate(info)) {
                    info.contentBase64 = Base64.getEncoder().encodeToString(Files.readAllBytes(document));
                    info.content = null;
                } else {
                    info.content = new String(Files.readAllBytes(document), Charset.forName(info.encoding));
                    info.contentBase64 = null;
                }
            }
            return info;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read template document " + document + ": " + e.getMessage(), e);
        }
    }

    /**
     * Fills blank fields in place. The content type must be settled first because
     * inferTemplateType reads it. For example, documentFile "document.zpl" with no types gives
     * text/plain and ZPL. inferTemplateType never returns null, so the uppercase step below always
     * has a value.
     */
    private void normalizeInfo(TemplateInfo info) {
        if (info.documentName == null || info.documentName.trim().isEmpty()) {
            info.documentName = info.name;
        }
        if (info.contentType == null || info.contentType.trim().isEmpty()) {
            info.contentType = firstNotBlank(inferContentType(firstNotBlank(info.sourceFileName, info.documentFile)), "text/plain");
        }
        if (info.templateType == null || info.templateType.trim().isEmpty()) {
            info.templateType = inferTemplateType(info.contentType, firstNotBlank(info.sourceFileName, info.documentFile));
        }
        info.templateType = info.templateType.toUpperCase(Locale.ROOT);
        if (info.encoding == null || info.encoding.trim().isEmpty()) {
            info.encoding = StandardCharsets.UTF_8.name();
        }
        if (info.coordinateUnit == null || info.coordinateUnit.trim().isEmpty()) {
            info.coordinateUnit = "pt";
        }
        if (info.coordinateOrigin == null || info.coordinateOrigin.trim().isEmpty()) {
            info.coordinateOrigin = "BOTTOM_LEFT";
        }
        info.coordinateOrigin = info.coordinateOrigin.toUpperCase(Locale.ROOT);
        if (info.pdfFields == null) {
            info.pdfFields = new ArrayList<>();
        }
        if (info.updatedAt == null || info.updatedAt.trim().isEmpty()) {
            info.updatedAt = Instant.now().toString();
        }
    }

    /**
     * Unlike metadataOnly, keeps the PDF field list so listings can show it, while document
     * content and sample data stay out.
     */
    private TemplateInfo withoutHeavyContent(TemplateInfo source) {
        TemplateInfo copy = metadataOnly(source);
        copy.pdfFields = source.pdfFields;
        copy.sampleData = null;
        return copy;
    }

    /**
     * Copies fields one by one, so a new TemplateInfo field must be added here or it will vanish
     * from template.json and from list results.
     */
    private TemplateInfo metadataOnly(TemplateInfo source) {
        TemplateInfo copy = new TemplateInfo();
        copy.name = source.name;
        copy.documentName = source.documentName;
        copy.sourceFileName = source.sourceFileName;
        copy.description = source.description;
        copy.contentType = source.contentType;
        copy.templateType = source.templateType;
        copy.encoding = source.encoding;
        copy.coordinateUnit = source.coordinateUnit;
        copy.coordinateOrigin = source.coordinateOrigin;
        copy.pdfFields = null;
        copy.sampleData = null;
        copy.sizeBytes = source.sizeBytes;
        copy.updatedAt = source.updatedAt;
        copy.storageMode = firstNotBlank(source.storageMode, "FOLDER");
        copy.storageVersion = source.storageVersion == null ? 2 : source.storageVersion;
        copy.templateDirectory = source.templateDirectory;
        copy.documentFile = source.documentFile;
        copy.metadataFile = firstNotBlank(source.metadataFile, METADATA_FILE);
        copy.fieldsFile = source.fieldsFile;
        copy.sampleDataFile = source.sampleDataFile;
        copy.printRequestFile = source.printRequestFile;
        copy.hasDocumentFile = source.hasDocumentFile;
        copy.hasFieldsFile = source.hasFieldsFile;
        copy.hasSampleDataFile = source.hasSampleDataFile;
        copy.hasPrintRequestFile = source.hasPrintRequestFile;
        copy.content = null;
        copy.contentBase64 = null;
        return copy;
    }

    /**
     * Binary content goes through normalizeBase64 before decoding, and malformed Base64 makes the
     * JDK decoder throw IllegalArgumentException. Text content may be empty but not null, and is
     * encoded with the already validated encoding.
     */
    private void writeDocumentFile(Path file, TemplateInfo info, CreateTemplateRequest request) throws IOException {
        Files.createDirectories(file.getParent());
        if (isBinaryTemplate(info)) {
            String base64 = normalizeBase64(request.contentBase64);
            if (base64 == null || base64.isEmpty()) {
                throw new IllegalArgumentException("contentBase64 is required for binary template type " + info.templateType);
            }
            Files.write(file, Base64.getDecoder().decode(base64));
        } else {
            if (request.content == null) {
                throw new IllegalArgumentException("content is required");
            }
            Files.write(file, request.content.getBytes(Charset.forName(info.encoding)));
        }
    }

    /**
     * Any other type with no fields removes a leftover file, and a failed delete is ignored. Every
     * other case writes the file, including PDF_TEMPLATE with an empty list.
     */
    private void writeFieldsFileIfNeeded(Path file, TemplateInfo info) {
        // Without PDF fields a stale fields file is removed instead of written
        if (!"PDF_TEMPLATE".equalsIgnoreCase(info.templateType)) {
            if (info.pdfFields == null || info.pdfFields.isEmpty()) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
                return;
            }
        }
        FieldDocument doc = new FieldDocument();
        doc.coordinateUnit = info.coordinateUnit;
        doc.coordinateOrigin = info.coordinateOrigin;
        doc.pdfFields = info.pdfFields == null ? new ArrayList<>() : info.pdfFields;
        JsonFiles.write(file, doc);
    }

    /**
     * Charset.forName throws unchecked exceptions for null, malformed or unsupported names; all of
     * them become one IllegalArgumentException.
     */
    private void validateEncoding(String encoding) {
        try {
            Charset.forName(encoding);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unsupported encoding: " + encoding);
        }
    }

    /**
     * Returns the first value that is not blank, trimmed, so (" ", " pdf ") gives "pdf". All blank
     * or null gives null.
     */
    private String firstNotBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return null;
    }

    /**
     * Each character other than an ASCII letter, digit, dot, underscore or hyphen becomes an
     * underscore; "Größe 1" becomes "Gr__e_1".
     */
    private String sanitizeName(String value) {
        if (value == null) return null;
        return value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Keeps only the last path segment, so "C:\\docs\\My Label.zpl" becomes "My_Label.zpl". Blank
     * results and the names "." and ".." become document.txt.
     */
    private String safeDocumentFileName(String value) {
        String file = baseName(firstNotBlank(value, "document.txt"));
        file = file.replaceAll("[^A-Za-z0-9._-]", "_");
        if (file.trim().isEmpty() || file.equals(".") || file.equals("..")) {
            file = "document.txt";
        }
        return file;
    }

    /**
     * Works like safeDocumentFileName but falls back to the caller's default, so "in/../x.json"
     * becomes "x.json".
     */
    private String safeFileName(String value, String fallback) {
        String file = baseName(firstNotBlank(value, fallback));
        file = file.replaceAll("[^A-Za-z0-9._-]", "_");
        if (file.trim().isEmpty() || file.equals(".") || file.equals("..")) {
            file = fallback;
        }
        return file;
    }

    /**
     * Treats backslash and slash alike, so "a/b\\c.pdf" gives "c.pdf". A trailing slash gives an
     * empty string, which the safe*FileName methods replace with their fallback.
     */
    private String baseName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) return null;
        String normalized = fileName.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    private String defaultDocumentFileName(TemplateInfo info) {
        return "document" + extensionForTemplate(info);
    }

    /**
     * A recognised extension on the source file wins and is lowercased, so "Invoice.PDF" gives
     * ".pdf" even for type TEXT. "x.html.tpl" gives ".tpl", and an unknown extension such as
     * ".json" falls through to the type mapping.
     */
    private String extensionForTemplate(TemplateInfo info) {
        String type = info == null || info.templateType == null ? "" : info.templateType.toUpperCase(Locale.ROOT);
        String source = info == null ? null : info.sourceFileName;
        String sourceBase = baseName(source);
        if (sourceBase != null && sourceBase.contains(".")) {
            String lower = sourceBase.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".html") || lower.endsWith(".htm") || lower.endsWith(".tpl")
                    || lower.endsWith(".zpl") || lower.endsWith(".epl") || lower.endsWith(".txt")
                    || lower.endsWith(".xml") || lower.endsWith(".docx") || lower.endsWith(".pdf")) {
                return lower.substring(lower.lastIndexOf('.'));
            }
        }
        if ("HTML".equals(type)) return ".html";
        if ("DOCX".equals(type)) return ".docx";
        if ("PDF".equals(type) || "PDF_TEMPLATE".equals(type)) return ".pdf";
        if ("ZPL".equals(type)) return ".zpl";
        if ("EPL".equals(type)) return ".epl";
        if ("XML".equals(type)) return ".xml";
        return ".txt";
    }

    /**
     * Returns null for an unknown or missing extension so callers can fall back to text/plain. The
     * ".html.tpl" check comes before the plain ".tpl" check, so such files count as HTML.
     */
    private String inferContentType(String sourceFileName) {
        if (sourceFileName == null) return null;
        String lower = sourceFileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html") || lower.endsWith(".htm") || lower.endsWith(".html.tpl")) return "text/html";
        if (lower.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".zpl") || lower.endsWith(".epl") || lower.endsWith(".txt") || lower.endsWith(".tpl")) return "text/plain";
        if (lower.endsWith(".xml")) return "application/xml";
        if (lower.endsWith(".json")) return "application/json";
        return null;
    }

    /**
     * The order of checks decides overlaps: DOCX, then PDF, then HTML, so "application/xhtml+xml"
     * yields HTML, not XML. ZPL and EPL are recognised only from the file name because their
     * content type is text/plain.
     */
    private String inferTemplateType(String contentType, String sourceFileName) {
        String file = sourceFileName == null ? "" : sourceFileName.toLowerCase(Locale.ROOT);
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.contains("wordprocessingml") || file.endsWith(".docx")) return "DOCX";
        if (type.contains("pdf") || file.endsWith(".pdf")) return "PDF";
        if (type.contains("html") || file.endsWith(".html") || file.endsWith(".htm") || file.endsWith(".html.tpl")) return "HTML";
        if (file.endsWith(".zpl")) return "ZPL";
        if (file.endsWith(".epl")) return "EPL";
        if (type.contains("xml") || file.endsWith(".xml")) return "XML";
        return "TEXT";
    }

    /**
     * Accepts both raw Base64 and data URLs, and removes all whitespace so line-wrapped input
     * decodes.
     */
    private String normalizeBase64(String value) {
        if (value == null) return null;
        String text = value.trim();
        int comma = text.indexOf(',');
        // Strip a data URL prefix such as "data:application/pdf;base64,"
        if (text.startsWith("data:") && comma >= 0) {
            text = text.substring(comma + 1);
        }
        return text.replaceAll("\\s+", "");
    }

    /**
     * Reverse sorting puts "t/a/b" before "t/a", so children are deleted before their parents.
     * try-with-resources closes the directory stream.
     */
    private void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(p);
            }
        }
    }

    /**
     * Shape of the fields file as read and written through JsonFiles; pdfFields starts as an empty
     * list when the JSON omits it.
     */
    public static class FieldDocument {
        public String coordinateUnit;
        public String coordinateOrigin;
        public List<PdfTemplateField> pdfFields = new ArrayList<>();
    }
}
