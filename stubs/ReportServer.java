/*
 * Stand-in for the shushu report receiver (the real endpoint can't be had here).
 * A small working receiver on 127.0.0.1: it takes the form posts HttpUtils sends
 * (appid, debug, and data or data_list), prints one line per event received, and answers
 * {"code":0} when appid is given and the data parse as JSON, else a non-zero code.
 * Run: java -cp <gson jar> stubs/ReportServer.java 8090
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ReportServer::handle);
        server.start();
        System.out.println("shushu report receiver on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String appid = form.get("appid");
        String answer;
        try {
            if (appid == null || appid.isBlank()) {
                throw new IllegalArgumentException("appid is missing");
            }
            JsonArray events = new JsonArray();
            if (form.containsKey("data_list")) {
                events = JsonParser.parseString(form.get("data_list")).getAsJsonArray();
            } else if (form.containsKey("data")) {
                events.add(JsonParser.parseString(form.get("data")).getAsJsonObject());
            } else {
                throw new IllegalArgumentException("data or data_list is missing");
            }
            for (JsonElement element : events) {
                JsonObject event = element.getAsJsonObject();
                System.out.println(exchange.getRequestURI().getPath() + " appid=" + appid + " #type=" + event.get("#type")
                        + " #event_name=" + event.get("#event_name") + " #account_id=" + event.get("#account_id")
                        + " properties=" + event.get("properties"));
            }
            answer = "{\"code\":0}";
        } catch (RuntimeException e) {
            System.out.println("refused: " + e);
            answer = "{\"code\":1,\"msg\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
