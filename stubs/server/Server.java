/*
 * Stand-in for the app's PHP backend (WS.URL), which cannot be had: a small HTTP server on
 * 127.0.0.1 that serves the app's API under /api/v2/<name>.php and the stored photos under
 * /media/resize/<w>/<h>/<crop>/<file>. Backend holds the data and the rules; this class parses
 * requests (query, form and multipart bodies) and writes the JSON answers.
 *
 * Start it alone:  java server.Server [port] [seed.json]   (defaults: 8080, stubs/server/seed.json)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Server {
    private final HttpServer http;
    private final Backend backend;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);

    private Server(HttpServer http, Backend backend) {
        this.http = http;
        this.backend = backend;
    }

    /** Starts on 127.0.0.1 at that port (0: a free one), with the data of the seed file. */
    public static Server start(int port, File seed) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Backend backend = new Backend(seed, "http://127.0.0.1:" + http.getAddress().getPort());
        Server server = new Server(http, backend);
        http.createContext("/api/v2/", server::api);
        http.createContext("/media/", server::media);
        http.setExecutor(server.workers);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address the app's WS.URL setting takes. */
    public String getApiUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/v2/";
    }

    /** The push messages queued for that user, each the data map the push host would deliver. */
    public List<Map<String, String>> getPushes(String codigo) {
        return backend.pushes(codigo);
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
        Server server = start(port, seed);
        System.out.println("Backend stand-in on " + server.getApiUrl());
    }

    /** A parsed request: its parameters (query and body, PHP bracket keys kept as they are) and files. */
    static final class Peticion {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String token;
        String idioma;

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }
    }

    /** An answer: status and JSON body. */
    static final class Respuesta {
        final int status;
        final String body;

        Respuesta(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Respuesta r;
        try {
            Peticion p = new Peticion();
            p.token = ex.getRequestHeaders().getFirst("Authorization");
            p.idioma = ex.getRequestHeaders().getFirst("Accept-Language");
            parseQuery(ex.getRequestURI().getRawQuery(), p.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), p.params);
            }
            String path = ex.getRequestURI().getPath();
            r = backend.handle(path.substring(path.lastIndexOf('/') + 1), p);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Respuesta(500, "{\"error\":\"server\"}");
        }
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void media(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Only the last path segment, the file name, is used. The width, height and crop segments
        // are ignored, so the stored file is sent at its own size, where the backend's resize
        // route serves the photo scaled to them.
        File file = backend.mediaFile(path.substring(path.lastIndexOf('/') + 1));
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: parts with a filename are files, the others text (UTF-8). */
    static void parseMultipart(byte[] body, String boundary, Peticion p) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) p.files.put(name, content);
                else p.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String attr) {
        int i = headers.indexOf("; " + attr + "=\"");
        if (i < 0) return null;
        int from = i + attr.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
