// A small replacement of the app's backend for local runs and tests: an in-memory HTTP server
// (JDK com.sun.net.httpserver + Gson) serving <root>app/api/<name>, <root>app/pages/<id> and the
// images it stores under <root>app/images/<name>. See /work/tools/notes/server.md.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store = new Store();

    private BackendServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts serving on host:port (port 0 = a free port). */
    public static BackendServer start(String host, int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            });
            BackendServer backend = new BackendServer(http, executor);
            http.createContext("/", backend::handle);
            http.setExecutor(executor);
            http.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Serves on localhost at the port given (default 8080) until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start("localhost", port);
        System.out.println("Backend listening on http://localhost:" + backend.getPort() + "/"
                + " (api.root=http://localhost:" + backend.getPort() + "/)");
        Thread.currentThread().join();
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = ex.getLocalAddress().getHostString() + ":" + getPort();
            }
            String base = "http://" + host + "/";
            if (path.startsWith("/app/api/")) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    throw new HttpError(405, "method_not_allowed", "Use POST");
                }
                String name = path.substring("/app/api/".length());
                Req req = parse(ex, base);
                if (name.equals("export_contact")) {
                    byte[] file = store.exportContact(req);
                    send(ex, 200, "text/vcard; charset=UTF-8", file);
                } else {
                    JsonObject reply = store.handle(name, req);
                    send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/app/pages/")) {
                String page = store.page(path.substring("/app/pages/".length()));
                if (page == null) {
                    send(ex, 404, "text/html; charset=UTF-8",
                            "<html><body><h1>Page not found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/app/images/")) {
                Store.Upload image = store.image(path.substring("/app/images/".length()));
                if (image == null) {
                    throw new HttpError(404, "not_found", "No such image");
                }
                send(ex, 200, image.contentType, image.data);
            } else {
                throw new HttpError(404, "not_found", "No such path: " + path);
            }
        } catch (HttpError e) {
            sendError(ex, e.code, e.error, e.getMessage());
        } catch (JsonSyntaxException | IllegalStateException | ClassCastException e) {
            sendError(ex, 400, "invalid_request", "Malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, 500, "server_error", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void sendError(HttpExchange ex, int code, String error, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", "0");
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        body.addProperty("message", description);
        send(ex, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** An HTTP error reply: JSON {"error", "error_description", "message"} with the given code. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int code;
        final String error;

        HttpError(int code, String error, String description) {
            super(description);
            this.code = code;
            this.error = error;
        }
    }

    // ---- requests: JSON, form-urlencoded or multipart/form-data ----

    /** One request's values, whatever its encoding, and its Authorization header. */
    static final class Req {
        JsonObject json;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, Store.Upload> files = new HashMap<>();
        String authorization;
        String base;

        /** The value named key as text, or null when absent. */
        String str(String key) {
            if (json != null) {
                JsonElement e = json.get(key);
                if (e == null || e.isJsonNull()) {
                    return null;
                }
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return fields.get(key);
        }

        /** The value named key, "" when absent, trimmed. */
        String opt(String key) {
            String v = str(key);
            return v == null ? "" : v.trim();
        }
    }

    private static Req parse(HttpExchange ex, String base) throws IOException {
        Req req = new Req();
        req.base = base;
        req.authorization = ex.getRequestHeaders().getFirst("Authorization");
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String ct = contentType == null ? "" : contentType.toLowerCase();
        if (ct.startsWith("application/json")) {
            JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            req.json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } else if (ct.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                req.fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        } else if (ct.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!m.find()) {
                throw new HttpError(400, "invalid_request", "Multipart request without boundary");
            }
            parseMultipart(body, m.group(1), req);
        } else if (body.length > 0) {
            throw new HttpError(415, "unsupported_media_type", "Unsupported content type: " + contentType);
        }
        return req;
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** Splits a multipart/form-data body: parts with a filename are files, the others UTF-8 text. */
    static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) {
                break;
            }
            int dataStart = headersEnd + headerEnd.length;
            int next = indexOf(body, nextDelimiter, dataStart);
            if (next < 0) {
                break;
            }
            String name = null;
            String filename = null;
            String partType = "application/octet-stream";
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = NAME.matcher(line);
                    if (n.find()) {
                        name = n.group(1);
                    }
                    Matcher f = FILENAME.matcher(line);
                    if (f.find()) {
                        filename = f.group(1);
                    }
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring("content-type:".length()).trim();
                }
            }
            byte[] data = Arrays.copyOfRange(body, dataStart, next);
            if (name != null) {
                if (filename != null) {
                    req.files.put(name, new Store.Upload(filename, partType, data));
                } else {
                    req.fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
