import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the stone trial's WAP gateway and the game server behind it, on 127.0.0.1 only:
 * java TrialServer HOST:PORT. It takes the POST whose body is the request URL, as GameScreen2.run
 * sends it, and answers the three requests in '|'-ended UTF-8 fields: GetAreaList.asp (result,
 * count of the fields after it, area count, the areas), GetServerList.asp?area= (result, count,
 * that area's servers) and ValiProp.asp (a marker, the result code, the prize or the reason). A
 * known area, server and role name gets its prize; anything else fails.
 */
public class TrialServer {
    /**
     * area, then per server: name, its known role names with the prize each gets. The digit name
     * 168 is one that the emulator's keypad can type.
     */
    static final String[][][] WORLD = {
        {{"东方大陆"}, {"青龙殿", "风云", "青锋剑", "落雪", "玄铁盾", "168", "紫金冠"}, {"白虎殿", "星辰", "灵玉戒"}},
        {{"西方大陆"}, {"朱雀殿", "长歌", "金丝甲"}},
    };

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/PostToGet/proxy", TrialServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0].substring(args[0].indexOf(':') + 1)));
        System.out.println("stone trial stand-in on http://" + args[0] + "/PostToGet/proxy");
    }

    static void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            body.write(b);
        }
        byte[] reply = answer(body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
        // one request a connection, so a stopped server leaves no kept-alive socket behind
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static String answer(String url) {
        String area = parameter(url, "area=");
        if (url.contains("/GetAreaList.asp")) {
            StringBuilder reply = new StringBuilder("0|" + (WORLD.length + 1) + "|" + WORLD.length + "|");
            for (String[][] a : WORLD) {
                reply.append(a[0][0]).append('|');
            }
            return reply.toString();
        }
        if (url.contains("/GetServerList.asp")) {
            StringBuilder reply = new StringBuilder();
            int count = 0;
            for (String[][] a : WORLD) {
                for (int s = 1; a[0][0].equals(area) && s < a.length; s++, count++) {
                    reply.append(a[s][0]).append('|');
                }
            }
            return "0|" + count + "|" + reply;
        }
        if (url.contains("/ValiProp.asp")) {
            String server = parameter(url, "GameGroup=");
            String role = parameter(url, "GameRole=");
            for (String[][] a : WORLD) {
                for (int s = 1; s < a.length; s++) {
                    for (int r = 1; a[0][0].equals(parameter(url, "GameArea=")) && a[s][0].equals(server) && r < a[s].length; r += 2) {
                        if (a[s][r].equals(role)) {
                            return "ValiProp|0|" + a[s][r + 1] + "|";
                        }
                    }
                }
            }
            return "ValiProp|1|no such role|";
        }
        return "1|";
    }

    static String parameter(String url, String name) {
        int start = url.indexOf(name);
        if (start < 0) {
            return "";
        }
        start += name.length();
        int end = url.indexOf('&', start);
        return url.substring(start, end < 0 ? url.length() : end);
    }
}
