/*
 * Manages the alias-to-printer mappings kept in a JSON file and lists the printers the local Java
 * print system reports. Every read-modify-write of the file runs under one shared lock: a mapping
 * is loaded fresh, changed, then written back, so callers never hold a cached list. When loaded,
 * entries are deduplicated by alias, their type is normalized and they are sorted by alias.
 * `upsert` checks its input per type before taking the lock, and for spooler printers it confirms
 * the named system printer exists.
 */
package de.galnevia.printservice.service;

import de.galnevia.printservice.model.PrinterInfo;
import de.galnevia.printservice.model.PrinterMapping;
import de.galnevia.printservice.model.RegisterPrinterRequest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrinterRegistry {
    public static final String TYPE_WINDOWS_SPOOLER = "WINDOWS_SPOOLER";
    public static final String TYPE_RAW_TCP = "RAW_TCP";

    /**
     * Static, so all registry instances in one JVM serialize their load-change-save sequences and
     * one update cannot overwrite another's changes in between.
     */
    private static final Object LOCK = new Object();

    public List<PrinterInfo> scanPrinters() {
        // Null flavor and null attributes ask for every service, not a filtered subset.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        String defaultName = defaultService == null ? null : defaultService.getName();

        List<PrinterInfo> result = new ArrayList<>();
        for (PrintService service : services) {
            // Printers are compared to the default by exact name; with no default printer
            // `defaultName` is null and every printer gets false.
            PrinterInfo info = new PrinterInfo(service.getName(), service.getName().equals(defaultName));
            DocFlavor[] flavors = service.getSupportedDocFlavors();
            // Only the first 20 flavors of each printer are recorded.
            for (int i = 0; i < Math.min(flavors.length, 20); i++) {
                info.supportedDocFlavors.add(flavors[i].toString());
            }
            result.add(info);
        }

        // Sorting lowercases with the root locale, so order does not depend on the host locale;
        // null names sort as the empty string.
        result.sort(Comparator.comparing(p -> p.systemName == null ? "" : p.systemName.toLowerCase(Locale.ROOT)));
        return result;
    }

    public List<PrinterMapping> listMappings() {
        synchronized (LOCK) {
            return loadMappings();
        }
    }

    public PrinterMapping upsert(RegisterPrinterRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request is required");
        }
        String alias = NameValidator.requireName(request.alias, "alias");
        // A null or blank type becomes WINDOWS_SPOOLER, so a request that omits the type is
        // treated as a spooler printer.
        String type = normalizeType(request.type);

        if (TYPE_WINDOWS_SPOOLER.equals(type)) {
            request.systemName = NameValidator.requireNotBlank(request.systemName, "systemName");
            ensureSystemPrinterExists(request.systemName);
        } else if (TYPE_RAW_TCP.equals(type)) {
            request.host = NameValidator.requireNotBlank(request.host, "host");
            // A null port becomes 9100; 0 or 70000 is rejected.
            request.port = normalizePort(request.port);
        } else {
            // Any other type ends here, e.g. " usb " is normalized to "USB" and rejected.
            throw new IllegalArgumentException("Unsupported printer type: " + type);
        }

        synchronized (LOCK) {
            List<PrinterMapping> mappings = loadMappings();
            PrinterMapping found = null;
            for (PrinterMapping mapping : mappings) {
                if (alias.equals(mapping.alias)) {
                    found = mapping;
                    break;
                }
            }

            // A new alias is appended at the end; its position does not matter because
            // `saveMappings` sorts again.
            if (found == null) {
                found = new PrinterMapping();
                found.alias = alias;
                mappings.add(found);
            }

            found.type = type;
            // The other type's fields are cleared, so switching a mapping from RAW_TCP to the
            // spooler does not keep the old host and port.
            found.systemName = TYPE_WINDOWS_SPOOLER.equals(type) ? request.systemName : null;
            found.host = TYPE_RAW_TCP.equals(type) ? request.host : null;
            found.port = TYPE_RAW_TCP.equals(type) ? request.port : null;
            // A blank language is stored as null, but the description is stored as given.
            found.language = normalizeText(request.language);
            found.description = request.description;
            // Enabled changes only when the request sets it; otherwise an existing mapping keeps
            // its flag and a new one keeps whatever PrinterMapping starts with.
            if (request.enabled != null) {
                found.enabled = request.enabled;
            }
            // Stored as the ISO-8601 UTC text of `Instant`.
            found.updatedAt = Instant.now().toString();

            saveMappings(mappings);
            return found;
        }
    }

    public void delete(String alias) {
        String normalizedAlias = NameValidator.requireName(alias, "alias");
        synchronized (LOCK) {
            List<PrinterMapping> mappings = loadMappings();
            boolean removed = mappings.removeIf(m -> normalizedAlias.equals(m.alias));
            // Deleting an unknown alias is an error, and the file is not rewritten.
            if (!removed) {
                throw new IllegalArgumentException("Printer alias not found: " + normalizedAlias);
            }
            saveMappings(mappings);
        }
    }

    public PrinterMapping getEnabledMapping(String alias) {
        String normalizedAlias = NameValidator.requireName(alias, "printerAlias");
        synchronized (LOCK) {
            for (PrinterMapping mapping : loadMappings()) {
                if (normalizedAlias.equals(mapping.alias)) {
                    // A disabled alias gets its own message, so callers can tell it apart from a
                    // missing one.
                    if (!mapping.enabled) {
                        throw new IllegalArgumentException("Printer alias is disabled: " + normalizedAlias);
                    }
                    mapping.type = normalizeType(mapping.type);
                    return mapping;
                }
            }
        }
        // Reached only when no alias matched; the exception is thrown after the lock is released.
        throw new IllegalArgumentException("Printer alias not found: " + normalizedAlias);
    }

    public PrintService getSystemPrinterByName(String systemName) {
        // The name must match exactly, case included; the first match wins.
        Optional<PrintService> service = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .filter(p -> p.getName().equals(systemName))
                .findFirst();
        return service.orElseThrow(() -> new IllegalArgumentException("System printer not found: " + systemName));
    }

    public static String normalizeType(String type) {
        // Surrounding spaces are removed and the text is uppercased, so " raw_tcp " becomes
        // "RAW_TCP".
        String normalized = type == null || type.trim().isEmpty() ? TYPE_WINDOWS_SPOOLER : type.trim().toUpperCase(Locale.ROOT);
        // "SPOOLER" and "SYSTEM" are accepted as aliases for the Windows spooler type
        if ("SPOOLER".equals(normalized) || "SYSTEM".equals(normalized)) {
            return TYPE_WINDOWS_SPOOLER;
        }
        return normalized;
    }

    private void ensureSystemPrinterExists(String systemName) {
        // The result is ignored; the call is made only for its exception when the printer is
        // missing.
        getSystemPrinterByName(systemName);
    }

    private Integer normalizePort(Integer port) {
        int value = port == null ? 9100 : port;
        if (value < 1 || value > 65535) {
            throw new IllegalArgumentException("port must be between 1 and 65535");
        }
        return value;
    }

    private String normalizeText(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private List<PrinterMapping> loadMappings() {
        // An empty array is passed as the default result. Null entries and entries without an
        // alias are skipped below.
        PrinterMapping[] array = JsonFiles.read(ConfigPaths.printersFile(), PrinterMapping[].class, new PrinterMapping[0]);
        // later entries with the same alias replace earlier ones
        Map<String, PrinterMapping> unique = new LinkedHashMap<>();
        for (PrinterMapping mapping : array) {
            if (mapping != null && mapping.alias != null) {
                mapping.type = normalizeType(mapping.type);
                unique.put(mapping.alias, mapping);
            }
        }
        // A mutable ArrayList is returned because `upsert` and `delete` add to and remove from it
        // before saving.
        return unique.values().stream()
                .sorted(Comparator.comparing(m -> m.alias == null ? "" : m.alias.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private void saveMappings(List<PrinterMapping> mappings) {
        // Sorted in place before writing, so the file order matches the order `loadMappings`
        // returns.
        mappings.sort(Comparator.comparing(m -> m.alias == null ? "" : m.alias.toLowerCase(Locale.ROOT)));
        JsonFiles.write(ConfigPaths.printersFile(), mappings);
    }
}
