/*
 * Carries the authentication settings an update may change. Every field is boxed, so any field
 * left unset stays null.
 */
package de.galnevia.printservice.model;

public class AuthConfigUpdateRequest {
    public Boolean enabled;
    public Boolean protectPrint;
    public Boolean protectRenderedDownload;
    public Boolean protectPreview;
    public Boolean protectAdmin;
    public String headerName;
}
