/*
 * Maps a printer alias to a target, with fields for a system printer name or a network host and
 * port. It also records the printer language, enabled flag and timestamps.
 */
package de.galnevia.printservice.model;

import java.time.Instant;

public class PrinterMapping {
    public String alias;
    public String type = "WINDOWS_SPOOLER";
    public String systemName;
    public String host;
    /**
     * 9100 is the usual port for raw TCP printing.
     */
    public Integer port = 9100;
    public String language;
    public boolean enabled = true;
    public String description;
    public String createdAt = Instant.now().toString();
    public String updatedAt = Instant.now().toString();

    public PrinterMapping() {
    }

    /**
     * Sets type to WINDOWS_SPOOLER and leaves host and language null, with the port at 9100.
     */
    public PrinterMapping(String alias, String systemName, String description) {
        this.alias = alias;
        this.systemName = systemName;
        this.description = description;
        this.type = "WINDOWS_SPOOLER";
    }
}
