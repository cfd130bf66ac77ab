/*
 * Carries one print order: the printer alias, the template name, the data for the template, and
 * rendering options with their defaults.
 */
package de.galnevia.printservice.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class PrintRequest {
    public String printerAlias;
    public String templateName;
    /**
     * LinkedHashMap keeps data entries in insertion order.
     */
    public Map<String, Object> data = new LinkedHashMap<>();
    public Integer copies = 1;
    public Boolean dryRun = false;
    public String encoding = "UTF-8";
    public String renderMode = "AUTO";
    public Integer pdfDpi = 203;
    public Boolean includeRenderedBase64 = false;

    public String docxConverter = "NONE";

    public String clientReference;

    /** Optional original job id when this request is submitted as a reprint. */
    public String reprintOfJobId;
}
