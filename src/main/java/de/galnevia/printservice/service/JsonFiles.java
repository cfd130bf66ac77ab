package de.galnevia.printservice.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One shared Jackson mapper for the JSON files under the config directory and for request and
 * response bodies. Unknown properties are ignored; I/O errors become IllegalStateException.
 */
public final class JsonFiles {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private JsonFiles() {}

    public static <T> T read(Path file, Class<T> type, T fallback) {
        return read(file, (Type) type, fallback);
    }

    /**
     * A missing or blank file gives the fallback; a file that is not valid JSON fails, so a broken
     * auth.json never silently turns into the defaults.
     */
    public static <T> T read(Path file, Type type, T fallback) {
        try {
            if (!Files.exists(file)) return fallback;
            String json = Files.readString(file, StandardCharsets.UTF_8);
            if (json.isBlank()) return fallback;
            return MAPPER.readValue(json, MAPPER.constructType(type));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read JSON file " + file + ": " + e.getMessage(), e);
        }
    }

    public static void write(Path file, Object value) {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, MAPPER.writeValueAsString(value), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write JSON file " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * A blank body gives null, so endpoints such as reprint can be posted without one.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isBlank()) return null;
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialize JSON: " + e.getMessage(), e);
        }
    }
}
