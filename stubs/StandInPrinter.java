// Stand-in for a network printer: it is not a printer. It listens on a loopback TCP port, as a
// label printer does on port 9100, and writes the bytes of each connection that sends any to the next numbered
// file in a folder (job-0001.bin, job-0002.bin, ...), logging one line a job.
// Run: java stubs/StandInPrinter.java <port> <folder>

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;

public class StandInPrinter {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        Files.createDirectories(folder);
        int job;
        try (var files = Files.list(folder)) {
            job = (int) files.filter(p -> p.getFileName().toString().startsWith("job-")).count();
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("[stand-in printer] listening on 127.0.0.1:" + port + ", jobs go to " + folder.toAbsolutePath());
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    byte[] bytes = in.readAllBytes();
                    // A connection that sends nothing (a port check) is no job.
                    if (bytes.length == 0) continue;
                    Path file = folder.resolve(String.format("job-%04d.bin", ++job));
                    Files.write(file, bytes);
                    System.out.println("[stand-in printer] " + Instant.now() + " " + file.getFileName() + " " + bytes.length + " bytes");
                }
            }
        }
    }
}
