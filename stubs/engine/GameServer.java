/*
 * Stand-in for the game's server: a plain HTTP server on 127.0.0.1. GET serves the files of a folder (404 with
 * a short body when one is missing); POST and PUT answer 200, echoing the body that they received.
 * Run: java stubs/engine/GameServer.java PORT DIR
 */
package engine;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GameServer {

    /** Starts serving dir on the port (0 for any free one); callers may add their own contexts. */
    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            int status = 200;
            byte[] body;
            if (method.equals("POST") || method.equals("PUT")) {
                body = exchange.getRequestBody().readAllBytes();
            } else {
                Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = ("Not found: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + args[0]);
    }
}
