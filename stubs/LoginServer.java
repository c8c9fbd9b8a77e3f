/*
 * Stand-in for the sign-in server that MainActivity posts to (https://login-api.example/abc234.php),
 * which can't be had here. Not the real service: HTTPS on port 443, it answers "Login successful"
 * only for the one account it was started with and type=3, and "Wrong username or password" otherwise.
 * The certificate comes from -Djavax.net.ssl.keyStore (the build makes target/login.p12; see README).
 * Run: java -Djavax.net.ssl.keyStore=target/login.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/LoginServer.java USER PASSWORD
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.SSLContext;

public class LoginServer {
    public static HttpsServer start(String user, String password) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/abc234.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            boolean ok = exchange.getRequestMethod().equals("POST") && user.equals(form.get("username"))
                    && password.equals(form.get("password")) && "3".equals(form.get("type"));
            byte[] body = (ok ? "Login successful" : "Wrong username or password").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (var out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("usage: LoginServer USER PASSWORD");
        start(args[0], args[1]);
        System.out.println("Stand-in sign-in server on https://login-api.example:443/abc234.php");
    }
}
