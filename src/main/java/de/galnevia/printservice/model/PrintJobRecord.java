/*
 * Records one print job: its status, who sent it, the printer and template, the output details,
 * the stored request and free-form metadata.
 */
package de.galnevia.printservice.model;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public class PrintJobRecord {
    public String jobId;
    public String status;
    /**
     * createdAt and updatedAt each call Instant.now() on construction, so the two can differ
     * slightly.
     */
    public String createdAt = Instant.now().toString();
    public String updatedAt = Instant.now().toString();
    public String userName = "anonymous";
    public String displayName = "Anonymous";
    public String tokenName;
    public String printerAlias;
    public String systemName;
    public String templateName;
    public String documentName;
    public String renderMode;
    public String contentType;
    public Integer copies;
    public Long renderedBytes;
    public String message;
    public String reprintOfJobId;
    public PrintRequest request;
    /**
     * LinkedHashMap keeps metadata entries in insertion order.
     */
    public Map<String, Object> metadata = new LinkedHashMap<>();
}
