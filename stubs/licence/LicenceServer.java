/*
 * Stand-in for the licence server, which is not rebuilt: a plain HTTP server on this machine that
 * answers every POST /api/device/{operation} with a refusal (403 and {"error": "..."}). It never
 * grants, renews or confirms a licence.
 */
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
    private static HttpServer server;

    /** Starts the server once per process on 127.0.0.1 at the given port. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenceServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
        }
        boolean device = exchange.getRequestMethod().equals("POST")
            && exchange.getRequestURI().getPath().startsWith("/api/device/");
        String error = device ? "Licenciamento indisponível: o servidor recusou a solicitação" : "Não encontrado";
        byte[] text = ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(device ? 403 : 404, text.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(text);
        }
    }
}
