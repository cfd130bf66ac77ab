/*
 * Sends already rendered text to a RAW_TCP printer: it checks host and port, encodes the text
 * once, then opens a new socket for each copy.
 */
package de.galnevia.printservice.service;

import de.galnevia.printservice.model.PrinterMapping;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public class RawTcpPrinterClient {
    public void print(PrinterMapping mapping, String rendered, Charset charset, int copies) {
        if (mapping == null) {
            throw new IllegalArgumentException("printer mapping is required");
        }
        String host = NameValidator.requireNotBlank(mapping.host, "host");
        // A missing port defaults to 9100 and the range is checked here too, since the mapping may
        // come straight from the file.
        int port = mapping.port == null ? 9100 : mapping.port;
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("RAW_TCP port must be between 1 and 65535");
        }
        byte[] bytes = (rendered == null ? "" : rendered).getBytes(charset);
        // A copies value of zero or less sends nothing and raises no error.
        for (int i = 0; i < copies; i++) {
            sendOnce(host, port, bytes);
        }
    }

    private void sendOnce(String host, int port, byte[] bytes) {
        try (Socket socket = new Socket()) {
            // Connecting waits at most 5 seconds. Any failure, including a bad host, is rethrown
            // as IllegalStateException naming host and port.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(15000);
            try (OutputStream out = socket.getOutputStream()) {
                out.write(bytes);
                out.flush();
            }
        } catch (Exception e) {
            throw new IllegalStateException("RAW_TCP print failed to " + host + ":" + port + " - " + e.getMessage(), e);
        }
    }
}
