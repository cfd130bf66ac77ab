/*
 * Carries the input for creating a template. This covers its names, content as text or Base64,
 * type and encoding, coordinate settings, PDF field layout, file names, and sample and example
 * request data.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateTemplateRequest {
    public String name;
    public String documentName;
    public String sourceFileName;
    public String description;
    public String content;
    public String contentBase64;
    public String contentType;
    public String templateType;
    public String encoding;
    public String coordinateUnit;
    public String coordinateOrigin;
    /**
     * Starts as an empty list, so a request that sends no PDF fields does not leave this null.
     */
    public List<PdfTemplateField> pdfFields = new ArrayList<>();
    public String documentFile;
    public String fieldsFile;
    public String sampleDataFile;
    public String printRequestFile;
    public Map<String, Object> sampleData;
    public Map<String, Object> examplePrintRequest;
}
