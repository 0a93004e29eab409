/*
 * Stand-in for a network ESC/POS printer (a device we can't have here), on loopback.
 * Answers DLE EOT 4 (paper sensor status) with one byte: paper present, or paper end when
 * started with "paper-end". Saves the other bytes of each connection to DIR/job-N.bin.
 *
 *   java stubs/PrinterStub.java PORT DIR [paper-end]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PrinterStub {
    static final int PAPER_PRESENT = 0x12;
    static final int PAPER_END = 0x72;

    final ServerSocket socket;
    final Path dir;
    final boolean paperEnd;
    int printed;
    /** Each printed job, in order. */
    public final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();

    public PrinterStub(int port, Path dir, boolean paperEnd) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.dir = Files.createDirectories(dir);
        this.paperEnd = paperEnd;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Serves one connection after another on a background thread. */
    public PrinterStub start() {
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    take(client);
                } catch (IOException e) {
                    if (!socket.isClosed()) System.err.println("printer: " + e.getMessage());
                }
            }
        }, "printer-stub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        socket.close();
    }

    private void take(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        byte[] head = in.readNBytes(3);
        if (head.length == 3 && head[0] == 0x10 && head[1] == 0x04 && head[2] == 0x04) {
            client.getOutputStream().write(paperEnd ? PAPER_END : PAPER_PRESENT);
            client.getOutputStream().flush();
        } else {
            job.write(head);
        }
        in.transferTo(job);
        if (job.size() == 0) return;
        byte[] bytes = job.toByteArray();
        Path file = dir.resolve("job-" + ++printed + ".bin");
        Files.write(file, bytes);
        jobs.add(bytes);
        System.out.println("printer: " + job.size() + " bytes -> " + file);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        boolean paperEnd = args.length > 2 && args[2].equals("paper-end");
        PrinterStub printer = new PrinterStub(Integer.parseInt(args[0]), Paths.get(args[1]), paperEnd);
        System.out.println("printer on 127.0.0.1:" + printer.port() + (paperEnd ? ", paper end" : ""));
        printer.start();
        Thread.currentThread().join();
    }
}
