/*
 * Gathers a snapshot of the JVM's operating system, account and environment, plus the printers
 * Java Print Service can see. From these it derives warnings and recommendations, and attaches
 * fixed command and alias-JSON examples. There is one public entry point, windowsDiagnostics, and
 * no shared state, so each call builds a fresh result.
 */
package de.galnevia.printservice.service;

import de.galnevia.printservice.model.WindowsPrinterCommandExamples;
import de.galnevia.printservice.model.WindowsPrinterDiagnostics;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrinterDiagnosticsService {
    public WindowsPrinterDiagnostics windowsDiagnostics() {
        WindowsPrinterDiagnostics out = new WindowsPrinterDiagnostics();
        out.osName = System.getProperty("os.name", "");
        // Any OS name that contains "win", ignoring case, counts as Windows.
        out.windows = out.osName.toLowerCase(Locale.ROOT).contains("win");
        out.javaUser = System.getProperty("user.name", "");
        out.userNameEnv = getenv("USERNAME");
        out.userDomainEnv = getenv("USERDOMAIN");
        out.computerNameEnv = getenv("COMPUTERNAME");
        out.likelyLocalSystem = isLikelyLocalSystem(out.javaUser, out.userNameEnv);

        // Null flavor and null attributes request every print service visible to this process,
        // which depends on the account the JVM runs under.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        out.defaultPrinter = defaultService == null ? null : defaultService.getName();
        out.discoveredPrinterCount = services.length;
        // Printer names are added sorted, ignoring case.
        Arrays.stream(services).map(PrintService::getName).sorted(Comparator.comparing(String::toLowerCase)).forEach(out.discoveredPrinters::add);

        // The mode list is fixed and does not depend on the OS or on the printers found.
        out.availableModes.add("WINDOWS_SPOOLER");
        out.availableModes.add("RAW_TCP");
        out.availableModes.add("PDF_TEMPLATE");
        out.availableModes.add("HTML_TO_PDF");
        out.availableModes.add("ZPL_EPL_RAW");

        // Non-Windows systems get one recommendation and no warnings. On Windows the zero and
        // non-zero printer checks exclude each other, so exactly one of them adds its message.
        if (!out.windows) {
            out.recommendations.add("Dieses System ist kein Windows-System. Nutze CUPS/Systemdrucker oder RAW_TCP fuer Etikettendrucker.");
        } else {
            if (out.likelyLocalSystem) {
                out.warnings.add("Die Printservice-JVM laeuft wahrscheinlich als LocalSystem. Benutzergebundene Drucker werden meistens nicht gefunden.");
                out.recommendations.add("Installiere Produktionsdrucker lokal/serverweit per TCP/IP-Port oder verbinde Printserver-Drucker maschinenweit mit printui /ga.");
                out.recommendations.add("Fuer ZPL/EPL-Etikettendrucker ist RAW_TCP meist am schnellsten und umgeht den Windows-Spooler komplett.");
            }
            if (out.discoveredPrinterCount == 0) {
                out.warnings.add("Java PrintService findet aktuell keine Drucker im Dienstkontext.");
                out.recommendations.add("Pruefe Print Spooler, lokal installierte Drucker und Zugriffsrechte des Dienstkontos bzw. Computerkontos.");
            }
            if (out.discoveredPrinterCount > 0) {
                out.recommendations.add("Gefundene Spooler-Drucker koennen direkt als WINDOWS_SPOOLER-Alias registriert werden.");
            }
        }
        out.commands = commandExamples();
        return out;
    }

    /**
     * Builds static example texts with placeholder values. Nothing from the host is inserted into
     * them.
     */
    private WindowsPrinterCommandExamples commandExamples() {
        WindowsPrinterCommandExamples c = new WindowsPrinterCommandExamples();
        c.localTcpPrinterPowerShell = "Add-PrinterPort -Name \"IP_192.168.10.50\" -PrinterHostAddress \"192.168.10.50\"\nAdd-Printer -Name \"Zebra_Line_01\" -DriverName \"Generic / Text Only\" -PortName \"IP_192.168.10.50\"\nGet-Printer";
        c.perMachineSharedPrinterCmd = "rundll32 printui.dll,PrintUIEntry /ga /n \"\\\\PRINTSERVER01\\Zebra_Line_01\"\nnet stop spooler\nnet start spooler";
        c.listPrintersPowerShell = "Get-Printer | Select-Object Name,DriverName,PortName,Shared,PrinterStatus";
        c.restartSpoolerCmd = "net stop spooler\nnet start spooler";
        c.rawTcpAliasJson = "{\n  \"alias\": \"LABEL_LINE_01\",\n  \"type\": \"RAW_TCP\",\n  \"host\": \"192.168.10.50\",\n  \"port\": 9100,\n  \"language\": \"ZPL\",\n  \"description\": \"Zebra Etikettendrucker direkt per TCP\"\n}";
        c.windowsSpoolerAliasJson = "{\n  \"alias\": \"OFFICE_A4\",\n  \"type\": \"WINDOWS_SPOOLER\",\n  \"systemName\": \"HP_LaserJet_A4\",\n  \"description\": \"A4 Drucker ueber Windows Spooler\"\n}";
        return c;
    }

    private boolean isLikelyLocalSystem(String javaUser, String userNameEnv) {
        String a = javaUser == null ? "" : javaUser.trim().toLowerCase(Locale.ROOT);
        String b = userNameEnv == null ? "" : userNameEnv.trim().toLowerCase(Locale.ROOT);
        // The Java user name may be "system" or "localsystem", but the USERNAME variable must be
        // exactly "system". Both are trimmed and lowercased before the comparison.
        return "system".equals(a) || "localsystem".equals(a) || "system".equals(b);
    }

    /**
     * Turns a missing environment variable into an empty string, so the diagnostic fields are
     * never null.
     */
    private String getenv(String key) { String value = System.getenv(key); return value == null ? "" : value; }
}
