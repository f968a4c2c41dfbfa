/*
 * Stand-in for the update and report server, on this machine. Under /strm-assist/ it serves
 * lists/manifest.json, computed on each request from a folder of list files (the version from its
 * "version" file, each *.txt file's SHA-256, the app entry from its app.json), the list files
 * themselves, and takes POST report, keeping and printing each body it received.
 */
package net.zenvabex.strmassist.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.json.JSONObject;

public final class UpdateServer implements AutoCloseable {

    public final Path folder;
    /** The report bodies received, in order. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    final HttpServer http;

    public UpdateServer(Path folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/strm-assist/", this::handle);
        http.start();
    }

    /** The base address, the form of the app's server_url setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/strm-assist/";
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/strm-assist/".length());
        try {
            if (path.equals("report") && ex.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reports.add(body);
                System.out.println("[server] report received: " + body);
                reply(ex, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("lists/manifest.json")) {
                reply(ex, 200, manifest().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("lists/[\\w.-]+\\.txt") && Files.isRegularFile(folder.resolve(path.substring(6)))) {
                reply(ex, 200, Files.readAllBytes(folder.resolve(path.substring(6))));
            } else {
                reply(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    JSONObject manifest() throws Exception {
        JSONObject files = new JSONObject();
        try (Stream<Path> list = Files.list(folder)) {
            for (Path f : (Iterable<Path>) list.filter(p -> p.toString().endsWith(".txt"))::iterator) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f))) hex.append(String.format("%02x", b));
                files.put(f.getFileName().toString(), hex);
            }
        }
        return new JSONObject()
                .put("version", Integer.parseInt(Files.readString(folder.resolve("version")).trim()))
                .put("files", files)
                .put("app", new JSONObject(Files.readString(folder.resolve("app.json"))));
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
