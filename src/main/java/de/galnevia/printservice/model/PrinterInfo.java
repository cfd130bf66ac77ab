/*
 * Describes one printer seen by the system, with its default flag, its source and its supported
 * document flavors.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;

public class PrinterInfo {
    public String systemName;
    public boolean defaultPrinter;
    public String source = "JAVA_PRINT_SERVICE";
    /**
     * Read from the JVM's os.name property each time an instance is made.
     */
    public String osName = System.getProperty("os.name");
    public List<String> supportedDocFlavors = new ArrayList<>();

    public PrinterInfo() {
    }

    public PrinterInfo(String systemName, boolean defaultPrinter) {
        this.systemName = systemName;
        this.defaultPrinter = defaultPrinter;
    }
}
