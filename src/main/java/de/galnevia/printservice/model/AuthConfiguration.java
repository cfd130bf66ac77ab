/*
 * Holds the authentication settings together with the list of tokens. Authentication is off by
 * default, while print and rendered-download protection are on.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;

public class AuthConfiguration {
    public boolean enabled = false;
    public boolean protectPrint = true;
    public boolean protectRenderedDownload = true;
    public boolean protectPreview = false;
    public boolean protectAdmin = false;
    public String headerName = "X-Printservice-Token";
    /**
     * Starts as an empty mutable list, so a new configuration holds no tokens.
     */
    public List<AuthToken> tokens = new ArrayList<>();
}
