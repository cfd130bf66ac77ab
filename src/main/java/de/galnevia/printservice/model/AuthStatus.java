/*
 * Reports the current auth settings together with token counts and a message, as plain public
 * fields with no logic.
 */
package de.galnevia.printservice.model;

public class AuthStatus {
    public boolean enabled;
    public boolean protectPrint;
    public boolean protectRenderedDownload;
    public boolean protectPreview;
    public boolean protectAdmin;
    public String headerName;
    public int tokenCount;
    public int enabledTokenCount;
    public boolean openPrintWithoutToken;
    public String message;
}
