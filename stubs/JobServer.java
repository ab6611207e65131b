/*
 * Stand-in for the job server, which can't be had here: a JDK-only HTTP server on 127.0.0.1 that
 * gives a token to the one client id and secret it is started with (POST /oauth/token, form
 * grant_type=client_credentials, client_id, client_secret), refuses others with 401, and serves
 * GET /jobs/{id} from the file {id}.json of a folder to a request carrying "Bearer <token>",
 * answering 404 for an unknown id.
 *
 * Start: java stubs/JobServer.java <port> <folder> <clientId> <clientSecret>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JobServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        System.out.println("job server on http://127.0.0.1:" + args[0] + " serving " + args[1]);
    }

    public static HttpServer start(int port, Path folder, String clientId, String clientSecret)
            throws IOException {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
            } else {
                send(exchange, 401, "{\"error\":\"invalid_client\"}");
            }
        });
        server.createContext("/jobs/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String jobId = exchange.getRequestURI().getPath().substring("/jobs/".length());
            Path file = folder.resolve(jobId + ".json");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, "{\"error\":\"invalid_token\"}");
            } else if (!Files.isRegularFile(file)) {
                send(exchange, 404, "{\"error\":\"no job " + jobId + "\"}");
            } else {
                send(exchange, 200, Files.readString(file));
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
