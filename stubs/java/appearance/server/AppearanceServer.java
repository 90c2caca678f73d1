// Stand-in for the outside appearance server: serves the appearance rows of a data file over HTTP.
package appearance.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The data file has one row a line: table,id,controlname,value (table is appearance with an app id
 * or eventappearance with an event id; the value runs to the end of the line). GET
 * /appearance?appid=1 and GET /eventappearance?eventid=42 answer with a JSON array of
 * {"controlname","value"} of the matching rows.
 */
public final class AppearanceServer {
    private final HttpServer server;

    private AppearanceServer(HttpServer server) {
        this.server = server;
    }

    public static AppearanceServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/appearance", exchange -> serve(exchange, dataFile, "appearance", "appid"));
        server.createContext("/eventappearance", exchange -> serve(exchange, dataFile, "eventappearance", "eventid"));
        server.start();
        return new AppearanceServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Appearance server listening on port " + args[0]);
    }

    private static void serve(HttpExchange exchange, Path dataFile, String table, String idParameter) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(idParameter + "=")) {
                id = pair.substring(idParameter.length() + 1);
            }
        }
        StringBuilder json = new StringBuilder("[");
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] row = line.split(",", 4);
            if (row.length == 4 && row[0].equals(table) && row[1].equals(id)) {
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"controlname\":").append(quote(row[2]))
                        .append(",\"value\":").append(quote(row[3])).append('}');
            }
        }
        byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
