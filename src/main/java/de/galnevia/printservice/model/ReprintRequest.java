/*
 * Carries the options for reprinting a job: copies, target printer, and data values to override.
 */
package de.galnevia.printservice.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReprintRequest {
    public Integer copies;
    public String printerAlias;
    public Map<String, Object> dataOverride = new LinkedHashMap<>();
}
