package de.galnevia.printservice.service;

import java.util.regex.Pattern;

/**
 * Checks names that become folder names or keys: template names, printer aliases and user names.
 */
public final class NameValidator {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+");

    private NameValidator() {}

    /**
     * Only letters, digits, '.', '_' and '-' are allowed, and never "." or "..", so a name cannot
     * leave the folder it is resolved against.
     */
    public static String requireName(String value, String field) {
        String name = requireNotBlank(value, field);
        if (!NAME.matcher(name).matches() || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException(field + " may only contain letters, digits, '.', '_' and '-': " + name);
        }
        return name;
    }

    public static String requireNotBlank(String value, String field) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(field + " is required");
        return value.trim();
    }
}
