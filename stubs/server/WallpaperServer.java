/*
 * Stand-in for the app's wallpaper server, run on this machine: it serves the pictures of a folder.
 *   java stubs/server/WallpaperServer.java <folder> <port>
 * GET  /api?action=list                      [{"id":N,"url":".../pages/orsrc/<file>","tags":"<name>"}, ...]
 * GET  /api?action=info&id=N                 [{"width":"W","height":"H"}] read from the picture
 * POST /api action=increment&field=loads&id=N  adds one to that id's count and answers it
 * GET  /pages/<type>/<file>                  the file's bytes with their Content-Length
 * Ids are the pictures' places (from 1) in the folder's sorted listing.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class WallpaperServer {
    private static final Map<Integer, Integer> loads = new ConcurrentHashMap<>();
    private static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/api", WallpaperServer::api);
        server.createContext("/pages/", WallpaperServer::page);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serving " + folder + " on port " + args[1]);
    }

    private static File[] pictures() {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        return files;
    }

    private static File picture(String id) {
        File[] pictures = pictures();
        int index = id == null || !id.matches("\\d{1,9}") ? 0 : Integer.parseInt(id);
        return index >= 1 && index <= pictures.length ? pictures[index - 1] : null;
    }

    private static void api(HttpExchange exchange) throws IOException {
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String action = params.getOrDefault("action", "");
        File picture = picture(params.get("id"));
        if (action.equals("list")) {
            String pages = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pages/orsrc/";
            StringBuilder json = new StringBuilder("[");
            File[] pictures = pictures();
            for (int i = 0; i < pictures.length; i++) {
                String name = pictures[i].getName();
                String tags = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                json.append(i > 0 ? "," : "").append(String.format("{\"id\":%d,\"url\":\"%s%s\",\"tags\":\"%s\"}",
                        i + 1, pages, name, tags));
            }
            send(exchange, 200, json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        } else if (picture == null || !action.matches("info|increment")) {
            send(exchange, 404, "unknown id or action".getBytes(StandardCharsets.UTF_8));
        } else if (action.equals("info")) {
            BufferedImage image = ImageIO.read(picture);
            if (image == null) {
                send(exchange, 415, "not a picture".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, String.format("[{\"width\":\"%d\",\"height\":\"%d\"}]",
                        image.getWidth(), image.getHeight()).getBytes(StandardCharsets.UTF_8));
            }
        } else if (!"POST".equals(exchange.getRequestMethod()) || !"loads".equals(params.get("field"))) {
            send(exchange, 400, "increment takes a POST of field=loads".getBytes(StandardCharsets.UTF_8));
        } else {
            int count = loads.merge(Integer.parseInt(params.get("id")), 1, Integer::sum);
            send(exchange, 200, String.valueOf(count).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void page(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String name = path.length == 4 ? path[3] : "";
        File file = Arrays.stream(pictures()).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
        if (file == null) {
            send(exchange, 404, "no such picture".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = Files.probeContentType(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
