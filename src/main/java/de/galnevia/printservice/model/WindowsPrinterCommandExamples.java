/*
 * Holds sample command and JSON strings for setting up and checking printers, one per field.
 */
package de.galnevia.printservice.model;

public class WindowsPrinterCommandExamples {
    public String localTcpPrinterPowerShell;
    public String perMachineSharedPrinterCmd;
    public String listPrintersPowerShell;
    public String restartSpoolerCmd;
    public String rawTcpAliasJson;
    public String windowsSpoolerAliasJson;
}
