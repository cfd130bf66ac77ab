/*
 * Carries the fields to register a printer alias. Unset values stay null.
 */
package de.galnevia.printservice.model;

public class RegisterPrinterRequest {
    public String alias;
    public String type;
    public String systemName;
    public String host;
    public Integer port;
    public String language;
    public String description;
    public Boolean enabled;
}
