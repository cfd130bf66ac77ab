/*
 * Reports the result of a print call. It holds the printed flag, status, printer and template, and
 * the rendered output as text or Base64.
 */
package de.galnevia.printservice.model;

import java.time.Instant;
import java.util.UUID;

public class PrintResponse {
    public boolean printed;
    /**
     * Each new instance gets a random UUID job id and its own timestamp taken at construction.
     */
    public String jobId = UUID.randomUUID().toString();
    public String printerAlias;
    public String systemName;
    public String templateName;
    public String documentName;
    public String contentType;
    public String renderMode;
    public Integer copies;
    public String renderedContent;
    public String renderedBase64;
    public Long renderedBytes;
    public String message;
    public String status;
    public String userName;
    public String reprintOfJobId;
    public String timestamp = Instant.now().toString();
}
