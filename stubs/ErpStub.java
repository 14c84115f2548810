/*
 * Stand-in for the ERP server, which can't be had here: not the ERP, only enough of one for
 * NativeHttp to talk to. It listens on 127.0.0.1 at the port given when it starts (0 picks a free
 * one), keeps for each path the JSON documents POSTed to it, and answers a GET of that path with
 * them as a JSON array; a GET of a path that holds none gets 404 with a JSON error body.
 *
 * Start: java stubs/ErpStub.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ErpStub {
    private ErpStub() {}

    public static HttpServer start(int port) throws IOException {
        Map<String, List<String>> documents = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            List<String> kept = documents.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
            if ("POST".equals(exchange.getRequestMethod())) {
                String document = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                kept.add(document);
                answer(exchange, 201, "{\"count\":" + kept.size() + ",\"document\":" + document + "}");
            } else if (kept.isEmpty()) answer(exchange, 404, "{\"error\":\"no documents at this path\"}");
            else answer(exchange, 200, "[" + String.join(",", kept) + "]");
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("ERP stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
