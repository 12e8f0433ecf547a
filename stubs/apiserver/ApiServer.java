/*
 * Stand-in for the store's web API server: a small working HTTP server on a loopback port that
 * answers the app's API (contents, series recommendations, reading state, bookmarks, content-id
 * lookup, sign-in assertion check, logout) from the library in its data folder (see Library),
 * serves thumbnails, book files and the reader's font files, and refuses every content licence (it is a licence server).
 *
 * Start by hand: java -cp <class path> apiserver.ApiServer [data folder] [port] [base path]
 * (defaults stubs/apiserver/data, 8080, the data file's base_path); it prints its base URL.
 * From code: new ApiServer().start(dataDir, port) gives the base URL; stop() ends it.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each request runs through handle, which reads the body, sleeps for fileDelayMillis on /files/
 * paths and calls route while holding the Library's lock; a RuntimeException becomes a 500 JSON
 * error. route logs the request to requests, then serves /thumbnails/, /files/ and /fonts/ from
 * the data folder without any login check. It matches other paths against the logout pattern or
 * the base path, answers any status override next, and then requires the login=true cookie when
 * the data file asks for login. Only after those checks does it dispatch to the endpoint patterns.
 * JSON answers pass through json(), which adds latest_version and url; error() turns 503 into an
 * HTML maintenance page.
 */
public final class ApiServer {

    private static final Pattern RECOMMENDED = Pattern.compile("api/v1/me/series/(\\d+)/recommended");
    private static final Pattern READING_STATE = Pattern.compile("api/v1/me/content/(\\d+)/reading_state");
    private static final Pattern LICENSE = Pattern.compile("api/v1/me/content/(\\d+)/license/([^/]+)");
    private static final Pattern CONTENT_ID = Pattern.compile("api/v1/me/content/content_id/([^/]+)");
    private static final Pattern BOOKMARKS = Pattern.compile("api/v1/me/contents/(\\d+)/bookmarks");
    private static final Pattern BOOKMARK = Pattern.compile("api/v1/me/contents/(\\d+)/bookmarks/(\\d+)");
    /** The logout path is absolute from the host root (LogoutApiService). */
    private static final Pattern LOGOUT = Pattern.compile("/accounts/[^/]*sessions/logout");

    private HttpServer http;
    private Library library;
    private String basePath;
    private String rootUrl;
    /** Each request as "METHOD path?query", in the order they came (tests read what the app sent). */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    /** How long a book file takes to start coming (a slow network; tests set it to catch a download running). */
    public volatile long fileDelayMillis = 0;

    /** Loads the data folder, listens on 127.0.0.1 (port 0 = any free one) and gives the base URL. */
    public String start(File dataDir, int port) throws IOException {
        return start(dataDir, port, null);
    }

    /** As start(dataDir, port), with the API under basePath instead of the data file's base_path. */
    public String start(File dataDir, int port, String basePath) throws IOException {
        library = new Library(dataDir);
        String path = basePath != null ? basePath : library.basePath;
        this.basePath = ("/" + path + "/").replaceAll("/+", "/");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        rootUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return baseUrl();
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Where the API answers, e.g. http://127.0.0.1:8080/ (ends with '/'). */
    public String baseUrl() {
        return rootUrl.substring(0, rootUrl.length() - 1) + basePath;
    }

    /** The host root: thumbnails/, files/, fonts/ and the logout path hang from here. */
    public String rootUrl() {
        return rootUrl;
    }

    /** Answers every request matching "[METHOD ]path" ('*' = one segment) with this status. */
    public void setStatus(String pathPattern, int status) {
        synchronized (library) {
            library.statusOverrides.put(pathPattern, status);
        }
    }

    public void clearStatus(String pathPattern) {
        synchronized (library) {
            library.statusOverrides.remove(pathPattern);
        }
    }

    /** The latest_version and url every JSON answer carries. */
    public void setLatestVersion(Object latestVersion, String url) {
        synchronized (library) {
            library.latestVersion = latestVersion;
            library.installUrl = url;
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/apiserver/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ApiServer server = new ApiServer();
        String base = server.start(dir, port, args.length > 2 ? args[2] : null);
        System.out.println("API server (stand-in) base URL: " + base);
        System.out.println("files and thumbnails under: " + server.rootUrl());
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    // ---- requests

    private static final class Reply {
        int status;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (fileDelayMillis > 0 && ex.getRequestURI().getRawPath().startsWith("/files/")) {
                try {
                    Thread.sleep(fileDelayMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (library) {
                reply = route(ex, new String(body, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply = error(500, "server_error", String.valueOf(e));
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, String body) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath();
        requests.add(method + " " + path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
        Map<String, List<String>> query = parseForm(ex.getRequestURI().getRawQuery());
        Map<String, List<String>> form = parseForm(body);

        if (path.startsWith("/thumbnails/") || path.startsWith("/files/") || path.startsWith("/fonts/")) {
            return method.equals("GET") ? file(URLDecoder.decode(path, StandardCharsets.UTF_8)) : notAllowed();
        }
        boolean logout = LOGOUT.matcher(path).matches();
        String rel;
        if (logout) {
            rel = path.substring(1);
        } else if (path.startsWith(basePath)) {
            rel = path.substring(basePath.length());
        } else {
            return error(404, "not_found", "No such path: " + path);
        }

        Integer status = library.statusFor(method, rel);
        if (status != null) return error(status, "status_override", "Status " + status + " set for " + rel);
        if (library.requireLogin && !logout && !rel.equals("check_assertion") && !loggedIn(ex)) {
            return error(401, "unauthorized", "Not signed in.");
        }

        Matcher m;
        if (logout) {
            if (!method.equals("DELETE")) return notAllowed();
            Reply r = json(new LinkedHashMap<>());
            r.headers.put("Set-Cookie", "login=false; Path=/");
            return r;
        }
        if (rel.equals("check_assertion")) {
            return method.equals("POST") ? checkAssertion(Library.first(form, "assertionCode")) : notAllowed();
        }
        if (rel.equals("api/v1/me/contents")) {
            if (!method.equals("GET")) return notAllowed();
            String head = Library.first(query, "head_id");
            String perTime = Library.first(query, "per_time");
            return json(library.contentsPage(head == null ? 0 : Long.parseLong(head),
                    perTime == null ? 0 : Integer.parseInt(perTime), rootUrl));
        }
        if (rel.equals("api/v1/me/contents/target")) {
            if (!method.equals("GET")) return notAllowed();
            List<Long> ids = new ArrayList<>();
            for (String id : query.getOrDefault("content_id[]", List.of())) ids.add(Long.parseLong(id));
            return json(library.contentsById(ids, rootUrl));
        }
        if ((m = RECOMMENDED.matcher(rel)).matches()) {
            if (!method.equals("GET")) return notAllowed();
            Map<String, Object> answer = library.recommended(Long.parseLong(m.group(1)), rootUrl);
            return answer == null ? error(404, "not_found", "No such series.") : json(answer);
        }
        if ((m = READING_STATE.matcher(rel)).matches()) {
            if (!method.equals("PATCH")) return notAllowed();
            if (!library.patchReadingState(Long.parseLong(m.group(1)), form)) {
                return error(404, "not_found", "No such content in the library.");
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("server_time", Library.now());
            return json(answer);
        }
        if ((m = LICENSE.matcher(rel)).matches()) {
            // A licence server: its stand-in gives no licence.
            return method.equals("GET") ? error(422, "license_unavailable", "No licence is issued here.") : notAllowed();
        }
        if ((m = CONTENT_ID.matcher(rel)).matches()) {
            return method.equals("GET") ? lookUpContentId(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : notAllowed();
        }
        if ((m = BOOKMARKS.matcher(rel)).matches()) {
            long contentId = Long.parseLong(m.group(1));
            if (!library.contents.containsKey(contentId)) return error(404, "not_found", "No such content in the library.");
            if (method.equals("GET")) {
                return json(Map.of("response", Map.of("bookmarks", library.bookmarksOf(contentId))));
            }
            if (method.equals("POST")) {
                Map<String, List<String>> params = new LinkedHashMap<>(form);
                params.putAll(query);
                long id = library.addBookmark(contentId, params);
                return json(Map.of("response", Map.of("bookmark_id", id)));
            }
            return notAllowed();
        }
        if ((m = BOOKMARK.matcher(rel)).matches()) {
            long contentId = Long.parseLong(m.group(1));
            long bookmarkId = Long.parseLong(m.group(2));
            boolean done;
            if (method.equals("PUT")) {
                Map<String, List<String>> params = new LinkedHashMap<>(query);
                params.putAll(form);
                done = library.updateBookmark(contentId, bookmarkId, params);
            } else if (method.equals("DELETE")) {
                done = library.deleteBookmark(contentId, bookmarkId);
            } else {
                return notAllowed();
            }
            return done ? json(Map.of("status", "ok")) : error(404, "not_found", "No such bookmark.");
        }
        return error(404, "not_found", "No such path: " + path);
    }

    /** The library's content id for a store item code (or a content id); 422 when not bought. */
    private Reply lookUpContentId(String code) {
        Long found = null;
        for (Map<String, Object> c : library.contents.values()) {
            if (code.equals(c.get("store_id")) || code.equals(String.valueOf(c.get("id")))) found = (Long) c.get("id");
        }
        // A store item that the user has not bought still has its content id: the bookshelf says it is not purchased.
        if (found == null && library.storeItems.containsKey(code)) found = library.storeItems.get(code);
        if (found == null) return error(404, "not_found", "No such book.");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", Map.of("content", Map.of("contentId", found)));
        answer.put("serverTime", Library.now());
        return json(answer);
    }

    /** The sign-in stand-in: the answer follows the assertion code's row in the data file. */
    private Reply checkAssertion(String code) {
        Map<String, Object> row = code == null ? null : library.assertions.get(code);
        if (row == null) row = library.defaultAssertion;
        Object status = row.get("status");
        if (status != null) return error(((Long) status).intValue(), "assertion", "Status set for this code.");
        long returnCode = (Long) row.getOrDefault("return_code", 2L);
        String message = (String) row.getOrDefault("error_message", "");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><returnCode>" + returnCode
                + "</returnCode><errorMessage>" + escape(message) + "</errorMessage></response>\n";
        Reply r = new Reply(200, "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        if (returnCode == 0) r.headers.put("Set-Cookie", "login=true; Path=/");
        return r;
    }

    private static boolean loggedIn(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().equals("login=true")) return true;
            }
        }
        return false;
    }

    // ---- files

    /** A file of the data folder; a missing x.epub is zipped from the folder x/ (an EPUB package). */
    private Reply file(String path) throws IOException {
        String top = path.substring(1, path.indexOf('/', 1));
        File root = new File(library.dir, top).getCanonicalFile();
        File f = new File(library.dir, path.substring(1)).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath())) return error(404, "not_found", "No such file.");
        if (f.isFile()) return new Reply(200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
        File folder = new File(f.getPath().replaceAll("\\.epub$", ""));
        if (path.endsWith(".epub") && folder.isDirectory()) {
            return new Reply(200, "application/epub+zip", zip(folder.toPath()));
        }
        return error(404, "not_found", "No such file.");
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            List<Path> files = new ArrayList<>();
            walk.filter(Files::isRegularFile).sorted().forEach(files::add);
            // EPUB: "mimetype" first and stored uncompressed.
            files.sort((a, b) -> Boolean.compare(!a.getFileName().toString().equals("mimetype"),
                    !b.getFileName().toString().equals("mimetype")));
            for (Path p : files) {
                byte[] data = Files.readAllBytes(p);
                ZipEntry entry = new ZipEntry(folder.relativize(p).toString().replace(File.separatorChar, '/'));
                if (entry.getName().equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".xhtml")) return "application/xhtml+xml";
        if (name.endsWith(".opf")) return "application/oebps-package+xml";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".css")) return "text/css";
        return "application/octet-stream";
    }

    // ---- answers

    /** A JSON answer; each carries latest_version and url (the app's update check reads them). */
    private Reply json(Map<String, Object> answer) {
        Map<String, Object> body = new LinkedHashMap<>(answer);
        body.put("latest_version", library.latestVersion);
        body.put("url", library.installUrl);
        return new Reply(200, "application/json; charset=UTF-8", Library.JSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** 503 gives the HTML maintenance page (text in section p); other codes a JSON error. */
    private Reply error(int status, String code, String description) {
        if (status == 503) {
            String text = escape(library.maintenanceMessage).replace("\n", "<br>");
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Maintenance</title></head>\n"
                    + "<body><section><h1>Maintenance</h1><p>" + text + "</p></section></body></html>\n";
            return new Reply(503, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", code);
        body.put("error_description", description);
        body.put("messages", List.of(description));
        Reply r = json(body);
        r.status = status;
        return r;
    }

    private Reply notAllowed() {
        return error(405, "method_not_allowed", "Method not allowed.");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }
}
