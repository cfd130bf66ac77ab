/*
 * Describes a stored template. It holds the names, content as text or Base64, and type. It also
 * covers the folder storage layout with its file names and flags for which files exist, plus PDF
 * coordinate settings and fields, sample data and size.
 */
package de.galnevia.printservice.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateInfo {
    public String name;
    public String documentName;
    public String sourceFileName;
    public String description;
    public String content;
    public String contentBase64;
    public String contentType = "text/plain";
    public String templateType = "TEXT";
    public String storageMode = "FOLDER";
    public Integer storageVersion = 2;
    public String templateDirectory;
    /**
     * These are default file names, and the has* flags below start false until set.
     */
    public String documentFile = "document.txt";
    public String metadataFile = "template.json";
    public String fieldsFile = "fields.json";
    public String sampleDataFile = "sample-data.json";
    public String printRequestFile = "print-request.json";
    public Boolean hasDocumentFile = false;
    public Boolean hasFieldsFile = false;
    public Boolean hasSampleDataFile = false;
    public Boolean hasPrintRequestFile = false;
    /**
     * Coordinates default to points measured from the bottom-left corner, which matches PDF's
     * native coordinate system.
     */
    public String coordinateUnit = "pt";
    public String coordinateOrigin = "BOTTOM_LEFT";
    public List<PdfTemplateField> pdfFields = new ArrayList<>();
    public Map<String, Object> sampleData;
    public String encoding = "UTF-8";
    public Long sizeBytes = 0L;
    public String updatedAt = Instant.now().toString();
}
