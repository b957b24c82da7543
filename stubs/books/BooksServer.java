// Stand-in for the books API server, on a port of this machine. It serves one book: a folder of
// PDF files named after the book, one volume per file, the volume number taken from the digits of
// the file name. GET /IslamicApps/?ApiName=getBook&BookName=NAME lists the volumes as JSON, each
// with its size in MB and an address here from which GET /files/FILE serves it; another ApiName,
// another book or a missing file gets 404. The app reaches it through the JVM's proxy settings.
package books;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BooksServer {
    private final File folder;
    private final HttpServer server;

    public BooksServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.startsWith("/files/")) {
            File file = new File(folder, new File(path.substring(7)).getName());
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } else if (path.equals("/IslamicApps/")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if ("getBook".equals(query.get("ApiName")) && folder.getName().equals(query.get("BookName"))) {
                body = list().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String list() throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".pdf"));
        Arrays.sort(files, Comparator.comparingInt(BooksServer::volume));
        StringBuilder json = new StringBuilder("{\"book\":[");
        for (File file : files) {
            String url = "http://" + server.getAddress().getHostString() + ":" + getPort() + "/files/"
                    + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append(String.format(Locale.ROOT, "{\"volume\":%d,\"size\":\"%.2f\",\"url\":\"%s\"}",
                            volume(file), file.length() / 1048576.0, url));
        }
        return json.append("]}").toString();
    }

    private static int volume(File file) {
        String digits = file.getName().replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }
}
