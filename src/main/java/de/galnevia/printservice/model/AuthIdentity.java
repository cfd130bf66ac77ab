/*
 * Describes who made a request and which scopes they hold. hasScope compares a required scope
 * against that list.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuthIdentity {
    public boolean authenticated;
    public boolean authEnabled;
    /**
     * These defaults describe an unauthenticated caller until the fields are set.
     */
    public String userName = "anonymous";
    public String displayName = "Anonymous";
    public String tokenId;
    public String tokenName;
    public List<String> scopes = new ArrayList<>();

    /**
     * Both sides are trimmed and upper-cased with Locale.ROOT, so " print " matches "Print". An
     * ALL entry grants any scope and null entries are skipped. A null scope or an empty list gives
     * false.
     */
    public boolean hasScope(String scope) {
        if (scope == null) return false;
        String required = scope.trim().toUpperCase(Locale.ROOT);
        for (String s : scopes) {
            if (s == null) continue;
            String v = s.trim().toUpperCase(Locale.ROOT);
            if (v.equals(required) || v.equals("ALL")) return true;
        }
        return false;
    }
}
