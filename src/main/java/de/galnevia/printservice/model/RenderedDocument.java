/*
 * Holds rendered output as either bytes or text.
 */
package de.galnevia.printservice.model;

public class RenderedDocument {
    public String contentType;
    public String fileName;
    public String renderMode;
    public String text;
    public byte[] bytes;

    /**
     * Returns true whenever bytes is set, even if text is also set.
     */
    public boolean isBinary() {
        return bytes != null;
    }

    /**
     * Bytes take precedence over text. Text counts chars rather than encoded bytes, so "äb" gives
     * 2, and null text gives 0.
     */
    public long size() {
        if (bytes != null) return bytes.length;
        return text == null ? 0L : text.length();
    }
}
