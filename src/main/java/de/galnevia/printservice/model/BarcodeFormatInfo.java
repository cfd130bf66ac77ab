package de.galnevia.printservice.model;

/**
 * One barcode format the service can render: its ZXing name, "1D" or "2D", and a description.
 */
public class BarcodeFormatInfo {
    public String format;
    public String dimension;
    public String description;

    public BarcodeFormatInfo() {
    }

    public BarcodeFormatInfo(String format, String dimension, String description) {
        this.format = format;
        this.dimension = dimension;
        this.description = description;
    }
}
