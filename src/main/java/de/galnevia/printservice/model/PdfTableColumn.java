/*
 * Describes one column of a PDF table field. Text defaults to left-aligned, non-bold Helvetica on
 * a single line.
 */
package de.galnevia.printservice.model;

public class PdfTableColumn {
    public String title;
    public String field;
    public String type = "TEXT";
    public String value;
    /**
     * Width, height, font size and color have no default and stay null unless set.
     */
    public Double width;
    public Double height;
    public String barcodeType;
    public Double fontSize;
    public String fontName = "HELVETICA";
    public Boolean bold = false;
    public String align = "LEFT";
    public String color;
    public Boolean multiline = false;
}
