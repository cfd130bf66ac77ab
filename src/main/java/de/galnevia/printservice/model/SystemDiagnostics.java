/*
 * Collects host and JVM facts, config paths, spooler printers and advice lines for a diagnostics
 * view.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;

public class SystemDiagnostics {
    public String osName;
    public String osVersion;
    public String osArch;
    public boolean windows;
    public String javaVersion;
    public String javaVendor;
    public String javaUser;
    public String userNameEnv;
    public boolean likelyLocalSystem;
    public String applicationHome;
    public String workingDirectory;
    public String configDir;
    public int spoolerPrinterCount;
    public String defaultPrinter;
    /**
     * The three lists start empty, so none of them is null on a new instance.
     */
    public List<String> spoolerPrinters = new ArrayList<>();
    public List<String> recommendations = new ArrayList<>();
    public List<String> supportedWindowsModes = new ArrayList<>();
}
