/*
 * Carries the data to create a user token. A new request is enabled and has no scopes by default.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;

public class AuthUserRequest {
    public String userName;
    public String displayName;
    public String tokenName;
    public String token;
    public boolean enabled = true;
    public List<String> scopes = new ArrayList<>();
}
