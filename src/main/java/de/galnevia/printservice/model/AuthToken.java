/*
 * Stores one access token with its owner, display name, scopes, enabled flag and creation and
 * last-use times.
 */
package de.galnevia.printservice.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class AuthToken {
    public String id;
    public String name;
    public String userName;
    public String displayName;
    /** SHA-256 hash of the token. */
    public String sha256;
    public String token;
    public List<String> scopes = new ArrayList<>();
    public boolean enabled = true;
    /**
     * Set once per instance from Instant.now(), in ISO-8601 UTC text form.
     */
    public String createdAt = Instant.now().toString();
    public String lastUsedAt;
}
