package de.galnevia.printservice.service;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {{ expression }} placeholders in text templates. An expression is a dotted data path
 * or a barcode:, qr: or qrcode: expression that becomes a PNG data URI.
 */
public class TemplateRenderer {
    /** No braces inside, so two placeholders in one text never match as one. */
    public static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*}}");

    private final BarcodeService barcodeService = new BarcodeService();

    public String render(String template, Map<String, Object> data) {
        if (template == null) return "";
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder(template.length());
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(resolve(matcher.group(1).trim(), data)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private String resolve(String expression, Map<String, Object> data) {
        boolean barcode = expression.startsWith("barcode:");
        if (barcode || expression.startsWith("qr:") || expression.startsWith("qrcode:")) {
            // Same defaults as DocxTemplateRenderer: 360x90 for barcodes, 180x180 for QR codes.
            BarcodeExpression parsed = BarcodeExpression.parse(expression, "CODE_128", barcode ? 360 : 180, barcode ? 90 : 180);
            return barcodeService.pngDataUri(parsed.format, parsed.resolveValue(data), parsed.width, parsed.height);
        }
        Object value = findValue(data, expression);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Follows a dotted path through maps; all-digit segments index lists, e.g. "items.0.sku".
     * Returns null when any step is missing.
     */
    public Object findValue(Map<String, Object> data, String path) {
        if (data == null || path == null || path.isBlank()) return null;
        Object current = data;
        for (String part : path.trim().split("\\.")) {
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else if (current instanceof List && part.matches("\\d{1,9}")) {
                List<?> list = (List<?>) current;
                int index = Integer.parseInt(part);
                current = index < list.size() ? list.get(index) : null;
            } else {
                return null;
            }
            if (current == null) return null;
        }
        return current;
    }
}
