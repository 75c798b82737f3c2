/*
 * Stand-in for the SMS gateway server, which can't be had here.
 * It serves the path that HelloMIDlet.sendSMS requests, reached through the
 * JVM's http.proxyHost/http.proxyPort, and records each message it accepts
 * in an outbox file and on its output.
 *
 * Run: java stubs/SmsGateway.java [port [outbox file]]   (defaults 8080, outbox.txt)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String outbox = args.length > 1 ? args[1] : "outbox.txt";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sms/way2sms.php", exchange -> handle(exchange, outbox));
        server.start();
        System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + port + ", outbox " + outbox);
    }

    static void handle(HttpExchange exchange, String outbox) throws IOException {
        Map<String, String> query = decodeQuery(exchange.getRequestURI().getRawQuery());
        String uid = query.get("uid");
        String pwd = query.get("pwd");
        String phone = query.getOrDefault("phone", "");
        String msg = query.getOrDefault("msg", "");
        if (uid == null || uid.isEmpty() || pwd == null || pwd.isEmpty()) {
            reply(exchange, 401, "Login failed: uid and pwd are required");
            return;
        }
        if (!phone.matches("[0-9]{10}")) {
            reply(exchange, 200, "Invalid phone number: " + phone);
            return;
        }
        if (msg.isEmpty() || msg.length() > 140) {
            reply(exchange, 200, "Message must be 1 to 140 characters, not " + msg.length());
            return;
        }
        String record = uid + "\t" + phone + "\t" + msg;
        synchronized (SmsGateway.class) {
            try (FileWriter out = new FileWriter(outbox, StandardCharsets.UTF_8, true)) {
                out.write(record + "\n");
            }
        }
        System.out.println("SENT " + record);
        reply(exchange, 200, "Message sent to " + phone);
    }

    /** Splits name=value pairs and turns the %hh bytes that urlEncode writes back into UTF-8 text. */
    static Map<String, String> decodeQuery(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
