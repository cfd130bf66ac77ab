/*
 * Sends text to a RAW_TCP printer over a new socket for each copy. At least one copy is always
 * sent, and the host is checked before each send.
 */
package de.galnevia.printservice.service;

import de.galnevia.printservice.model.PrinterMapping;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public class RawTcpPrinterService {
    public void print(PrinterMapping mapping, String text, Charset charset, int copies) {
        if (mapping == null) {
            throw new IllegalArgumentException("RAW_TCP printer mapping is required");
        }
        if (text == null) {
            text = "";
        }
        // A copies value of 0 or less still sends one copy, e.g. copies 0 gives `safeCopies` 1.
        int safeCopies = Math.max(1, copies);
        byte[] bytes = text.getBytes(charset);
        for (int i = 0; i < safeCopies; i++) {
            // Here the port is not range-checked; an out-of-range value makes `InetSocketAddress`
            // throw inside the try, so it is rethrown as IllegalStateException.
            sendOnce(mapping.host, mapping.port == null ? 9100 : mapping.port, bytes);
        }
    }

    private void sendOnce(String host, int port, byte[] bytes) {
        // This check runs before the try, so a missing host stays an IllegalArgumentException and
        // is not wrapped.
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException("RAW_TCP host is required");
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host.trim(), port), 5000);
            socket.setSoTimeout(15000);
            // The stream is not closed on its own; closing the socket at the end of the try closes
            // it.
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            throw new IllegalStateException("RAW_TCP print failed for " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }
}
