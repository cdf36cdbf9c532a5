// Stand-in for an OpenStack Swift object storage service, for trying and testing the Swift resource loader where no
// Swift service can be had.  It does only what the loader uses: v1 authentication (GET /auth/v1.0 with the
// X-Auth-User and X-Auth-Key headers answers with X-Auth-Token and X-Storage-Url) and object reads (GET
// <storage url>/<container>/<object> with X-Auth-Token), serving the files of a directory: <dir>/<container>/<object>.
//
// Start: java stubs/swift/SwiftStandIn.java <dir> [port] [user] [key]   (port 8081, user test, key secret by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class SwiftStandIn {

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        String user = args.length > 2 ? args[2] : "test";
        String key = args.length > 3 ? args[3] : "secret";
        String token = UUID.randomUUID().toString();
        String account = "/v1/AUTH_" + user;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth/v1.0", exchange -> {
            if (user.equals(exchange.getRequestHeaders().getFirst("X-Auth-User"))
                    && key.equals(exchange.getRequestHeaders().getFirst("X-Auth-Key"))) {
                exchange.getResponseHeaders().add("X-Auth-Token", token);
                exchange.getResponseHeaders().add("X-Storage-Url", "http://127.0.0.1:" + port + account);
                answer(exchange, 200, new byte[0]);
            } else {
                answer(exchange, 401, "Unauthorized".getBytes());
            }
        });
        server.createContext(account + "/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(account.length() + 1)).normalize();
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
                answer(exchange, 401, "Unauthorized".getBytes());
            } else if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                answer(exchange, 404, "Not Found".getBytes());
            } else {
                answer(exchange, 200, Files.readAllBytes(file));
            }
        });
        server.start();
        System.out.println("Swift stand-in serving " + root + " at http://127.0.0.1:" + port + "/auth/v1.0");
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
