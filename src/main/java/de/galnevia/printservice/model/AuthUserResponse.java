/*
 * Returns a user token's details as public fields with no logic, including its scopes and the
 * token field.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;

public class AuthUserResponse {
    public String id;
    public String userName;
    public String displayName;
    public String tokenName;
    public boolean enabled;
    public List<String> scopes = new ArrayList<>();
    public String token;
    public String createdAt;
}
