/*
 * Stand-in server, for tests and tries: plays, on loopback, the servers that can't be had here
 * (the content server with its file uploader, the cluster catalog, the media web services and the
 * workflow service). Files live in a content folder, uploads and workflow resources in memory.
 * Usage: StandInServer PORT CONTENT_FOLDER
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {

    private static final String UPLOAD = "/fileuploader/upload";
    private static final String RESOURCES = "/workflow/resources";

    private final Path root;
    private final Map<String, Path> uploads = new ConcurrentHashMap<>();
    private final Map<Integer, ObjectNode> resources = new ConcurrentSkipListMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ObjectMapper mapper = new ObjectMapper();

    private StandInServer(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on loopback; port 0 takes a free one. */
    public static HttpServer start(int port, Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new StandInServer(root)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] in = exchange.getRequestBody().readAllBytes();
        byte[] out = new byte[0];
        int status = 200;
        if (path.startsWith(RESOURCES)) {
            String id = path.length() > RESOURCES.length() ? path.substring(RESOURCES.length() + 1) : null;
            ObjectNode resource = null;
            if ("actions/offline".equals(id)) {
                id = query.get("id");
            }
            if (id != null) {
                resource = resources.get(Integer.valueOf(id));
            }
            if (id == null && "GET".equals(method)) {
                ObjectNode list = mapper.createObjectNode();
                resources.values().stream().limit(Long.parseLong(query.getOrDefault("count", "100")))
                    .forEach(list.putArray("resources")::add);
                out = mapper.writeValueAsBytes(list);
            } else if (id == null && "POST".equals(method)) {
                resource = (ObjectNode) mapper.readTree(in);
                resource.put("id", ids.incrementAndGet()).put("operationalState", "Online");
                resources.put(resource.get("id").asInt(), resource);
                out = mapper.writeValueAsBytes(resource);
            } else if (resource == null) {
                status = 404;
            } else if (path.endsWith("/offline")) {
                resource.put("operationalState", "Offline");
            } else if ("PUT".equals(method)) {
                ObjectNode updated = (ObjectNode) mapper.readTree(in);
                updated.set("id", resource.get("id"));
                updated.set("operationalState", resource.get("operationalState"));
                resources.put(Integer.valueOf(id), updated);
            } else if ("DELETE".equals(method)) {
                resources.remove(Integer.valueOf(id));
            } else {
                out = mapper.writeValueAsBytes(resource);
            }
        } else if (path.endsWith("Webservice") || path.endsWith("WebService")) {
            // a media web service is not rebuilt: it answers the form fields that it received
            out = in;
        } else if ("/v1/catalog/nodes".equals(path)) {
            out = mapper.writeValueAsBytes(new Map[] {Map.of("Node", InetAddress.getLocalHost().getHostName(),
                "Address", exchange.getLocalAddress().getAddress().getHostAddress())});
        } else if ("/fileuploader/base64ImageUpload".equals(path)) {
            write(file(query.get("path")), 0, Base64.getMimeDecoder().decode(in));
        } else if (UPLOAD.equals(path) && "POST".equals(method)) {
            String uploadId = String.valueOf(ids.incrementAndGet());
            uploads.put(uploadId, file(query.get("filePath")));
            exchange.getResponseHeaders().add("Location", UPLOAD + "?uploadId=" + uploadId);
            status = 201;
        } else if (UPLOAD.equals(path)) {
            Path target = uploads.get(query.get("uploadId"));
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            if (target == null) {
                status = 404;
            } else {
                write(target, Long.parseLong(range.substring(0, range.indexOf('-'))), in);
            }
        } else {
            Path file = file(path);
            if (!Files.isRegularFile(file)) {
                status = 404;
            } else {
                out = Files.readAllBytes(file);
                if ("BASE64".equals(query.get("responseType"))) {
                    out = Base64.getEncoder().encode(out);
                }
            }
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Path file(String contentPath) {
        return root.resolve(contentPath.replaceFirst("^/+", ""));
    }

    private static void write(Path file, long offset, byte[] bytes) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
            out.seek(offset);
            out.write(bytes);
        }
    }
}
