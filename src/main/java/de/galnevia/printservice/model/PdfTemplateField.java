/*
 * Describes one field placed on a PDF template page, with its position, size, font, color and
 * alignment. It also holds the settings used when the field is a table.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;

public class PdfTemplateField {
    public String name;
    public String type = "TEXT";
    /**
     * Page numbering starts at 1 by default, and the position defaults to 0,0.
     */
    public Integer page = 1;
    public Double x = 0d;
    public Double y = 0d;
    public Double width;
    public Double height;
    /**
     * Unit and origin are null by default, unlike TemplateInfo, which sets pt and BOTTOM_LEFT for
     * the whole template.
     */
    public String unit;
    public String origin;
    public String value;
    public String barcodeType;
    public Double fontSize = 10d;
    public String fontName = "HELVETICA";
    public Boolean bold = false;
    public String align = "LEFT";
    public String color = "#000000";
    public Double lineHeight;
    public Boolean multiline = false;

    // Table-specific fields
    public String source;
    public Double rowHeight;
    public Double headerHeight;
    public Integer maxRows;
    /**
     * Overflow defaults to CUT, while maxRows has no default and stays null.
     */
    public String overflow = "CUT";
    public Boolean border = true;
    public Boolean drawHeader = true;
    public Boolean repeatHeader = true;
    public Double padding;
    public String headerBackground = "#EEEEEE";
    public String headerColor = "#000000";
    public String gridColor = "#000000";
    /**
     * Each entry is one table column. The list starts empty rather than null.
     */
    public List<PdfTableColumn> columns = new ArrayList<>();
}
