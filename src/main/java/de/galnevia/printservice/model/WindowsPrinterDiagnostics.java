/*
 * Collects Windows-specific printer facts: OS and user environment values, and the discovered
 * printers. It also holds lists of warnings, advice and modes, plus sample commands.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;

public class WindowsPrinterDiagnostics {
    public String osName;
    public boolean windows;
    public String javaUser;
    public String userNameEnv;
    public String userDomainEnv;
    public String computerNameEnv;
    public boolean likelyLocalSystem;
    public int discoveredPrinterCount;
    public String defaultPrinter;
    public List<String> discoveredPrinters = new ArrayList<>();
    public List<String> warnings = new ArrayList<>();
    public List<String> recommendations = new ArrayList<>();
    public List<String> availableModes = new ArrayList<>();
    /**
     * Created with an empty examples object, so commands is not null on a new instance.
     */
    public WindowsPrinterCommandExamples commands = new WindowsPrinterCommandExamples();
}
