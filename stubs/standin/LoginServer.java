// Stand-in for the radio's login API server (the app's real host can't be reached from here):
// answers the app's form POST to /rest/login with {"message":"Invalid Login"}, or
// {"message":"Login Successful"} when the email and password match a line "email:password" of
// the users file it is given.
// Start: java stubs/standin/LoginServer.java <users file> <port>
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class LoginServer {

    public static HttpServer start(Path usersFile, int port) throws IOException {
        final Map<String, String> users = new HashMap<>();
        for (String line : Files.readAllLines(usersFile)) {
            int colon = line.indexOf(':');
            if (colon > 0) users.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/rest/login", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
            String password = users.get(form.get("email"));
            String message = password != null && password.equals(form.get("password")) ? "Login Successful" : "Invalid Login";
            byte[] answer = ("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Login server on http://localhost:" + server.getAddress().getPort());
    }
}
