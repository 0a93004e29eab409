/*
 * Stand-in for the back office's print API (a server we can't have here), on loopback.
 *   POST /api/print/register            -> {}
 *   POST /api/print/claim               -> {"data":[tasks]}, each task handed out once
 *   POST /api/print/tasks/{id}/result   -> {}, the report recorded
 * A request without "Authorization: Bearer TOKEN" gets 401. Every request is printed.
 *
 *   java stubs/PrintServerStub.java PORT TOKEN TASKS_FILE
 * TASKS_FILE holds one task a line, as the JSON object the app claims.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PrintServerStub {
    final HttpServer http;
    final List<String> tasks;
    /** "PATH CODE BODY" for each request, in order. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    public PrintServerStub(int port, String token, List<String> tasks) throws IOException {
        this.tasks = new ArrayList<>(tasks);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = 200;
            String reply = "{}";
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                reply = "{\"message\":\"Unauthenticated.\"}";
            } else if (path.equals("/api/print/claim")) {
                reply = "{\"data\":[" + claim() + "]}";
            } else if (!path.equals("/api/print/register") && !path.matches("/api/print/tasks/\\d+/result")) {
                code = 404;
            }
            String line = path + " " + code + " " + body;
            System.out.println("server: " + line);
            requests.add(line);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
    }

    private synchronized String claim() {
        String data = String.join(",", tasks);
        tasks.clear();
        return data;
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public PrintServerStub start() {
        http.start();
        return this;
    }

    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        List<String> tasks = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[2]))) {
            if (!line.isBlank()) tasks.add(line);
        }
        PrintServerStub server = new PrintServerStub(Integer.parseInt(args[0]), args[1], tasks).start();
        System.out.println("print server on " + server.base() + ", " + tasks.size() + " task(s)");
    }
}
