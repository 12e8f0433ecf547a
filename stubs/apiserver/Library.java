/*
 * Stand-in for the store's web API server: the user's library held in memory. It is loaded from
 * library.json in the data folder (series, contents, store items, bookmarks, assertion codes,
 * version and error switches) and every answer is worked out from it: pages of contents by head
 * id, reading states and bookmarks stored as they arrive.
 */
package apiserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

final class Library {

    static final String DATA_FILE = "library.json";

    static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class).serializeNulls();

    final File dir;
    final String basePath;
    final boolean requireLogin;
    final String maintenanceMessage;
    Object latestVersion;
    String installUrl;

    /** Contents by id, in id order: the order pages are cut in. */
    final TreeMap<Long, Map<String, Object>> contents = new TreeMap<>();
    final Map<Long, Map<String, Object>> series = new LinkedHashMap<>();
    /** Store item codes of books in the store but not in the library. */
    final Map<String, Long> storeItems = new LinkedHashMap<>();
    final Map<Long, List<Map<String, Object>>> bookmarks = new TreeMap<>();
    /** "[METHOD ]path" with '*' for one segment → HTTP status to answer instead. */
    final Map<String, Integer> statusOverrides = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> assertions = new LinkedHashMap<>();
    final Map<String, Object> defaultAssertion;
    long nextBookmarkId = 1;

    @SuppressWarnings("unchecked")
    Library(File dir) throws IOException {
        this.dir = dir;
        String text = new String(Files.readAllBytes(new File(dir, DATA_FILE).toPath()), StandardCharsets.UTF_8);
        Map<String, Object> data = (Map<String, Object>) normalize(JSON.fromJson(text));
        basePath = (String) data.getOrDefault("base_path", "/");
        requireLogin = Boolean.TRUE.equals(data.get("require_login"));
        maintenanceMessage = (String) data.getOrDefault("maintenance_message", "");
        latestVersion = data.get("latest_version");
        installUrl = (String) data.get("url");
        for (Object s : list(data.get("series"))) {
            Map<String, Object> m = (Map<String, Object>) s;
            series.put((Long) m.get("id"), m);
        }
        for (Object c : list(data.get("contents"))) {
            Map<String, Object> m = (Map<String, Object>) c;
            contents.put((Long) m.get("id"), m);
        }
        for (Object i : list(data.get("store_items"))) {
            Map<String, Object> m = (Map<String, Object>) i;
            storeItems.put((String) m.get("store_id"), (Long) m.get("content_id"));
        }
        Map<String, Object> marks = (Map<String, Object>) data.getOrDefault("bookmarks", Map.of());
        for (Map.Entry<String, Object> e : marks.entrySet()) {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Object b : list(e.getValue())) {
                Map<String, Object> m = (Map<String, Object>) b;
                l.add(m);
                nextBookmarkId = Math.max(nextBookmarkId, (Long) m.get("bookmark_id") + 1);
            }
            bookmarks.put(Long.parseLong(e.getKey()), l);
        }
        Map<String, Object> overrides = (Map<String, Object>) data.getOrDefault("status_override", Map.of());
        for (Map.Entry<String, Object> e : overrides.entrySet()) {
            statusOverrides.put(e.getKey(), ((Long) e.getValue()).intValue());
        }
        Map<String, Object> codes = (Map<String, Object>) data.getOrDefault("assertions", Map.of());
        for (Map.Entry<String, Object> e : codes.entrySet()) {
            assertions.put(e.getKey(), (Map<String, Object>) e.getValue());
        }
        defaultAssertion = (Map<String, Object>) data.getOrDefault("default_assertion", Map.of("return_code", 2L));
    }

    private static List<?> list(Object o) {
        return o == null ? List.of() : (List<?>) o;
    }

    /** Moshi reads every number as a double: whole ones become longs. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object o) {
        if (o instanceof Double) {
            double d = (Double) o;
            return d == Math.rint(d) ? (Object) (long) d : o;
        }
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) o).forEach((k, v) -> m.put(k, normalize(v)));
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<Object>) o) l.add(normalize(e));
            return l;
        }
        return o;
    }

    // ---- error switches

    /** The status the data file (or a test) sets for this request, or null. */
    Integer statusFor(String method, String path) {
        Integer found = null;
        for (Map.Entry<String, Integer> e : statusOverrides.entrySet()) {
            String key = e.getKey();
            int space = key.indexOf(' ');
            if (space > 0) {
                if (!key.substring(0, space).equalsIgnoreCase(method)) continue;
                key = key.substring(space + 1);
            }
            if (matches(key, path)) found = e.getValue();
        }
        return found;
    }

    private static boolean matches(String pattern, String path) {
        String[] p = trimSlashes(pattern).split("/");
        String[] s = trimSlashes(path).split("/");
        if (p.length != s.length) return false;
        for (int i = 0; i < p.length; i++) {
            if (!p[i].equals("*") && !p[i].equals(s[i])) return false;
        }
        return true;
    }

    private static String trimSlashes(String s) {
        return s.replaceAll("^/+|/+$", "");
    }

    // ---- contents

    /** One page: from the first content whose id is at least headId, perTime of them (all if 0). */
    Map<String, Object> contentsPage(long headId, int perTime, String rootUrl) {
        List<Long> ids = new ArrayList<>(contents.tailMap(headId, true).keySet());
        int n = perTime > 0 ? Math.min(perTime, ids.size()) : ids.size();
        List<Object> pairs = new ArrayList<>();
        for (Long id : ids.subList(0, n)) pairs.add(pair(contents.get(id), rootUrl));
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("next_head_id", n < ids.size() ? ids.get(n) : null);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", Map.of("contents", pairs));
        answer.put("count", (long) contents.size());
        answer.put("pagination", pagination);
        answer.put("server_time", now());
        return answer;
    }

    /** The library's contents among the given ids, in library order. */
    Map<String, Object> contentsById(List<Long> ids, String rootUrl) {
        List<Object> pairs = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> e : contents.entrySet()) {
            if (ids.contains(e.getKey())) pairs.add(pair(e.getValue(), rootUrl));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", Map.of("contents", pairs));
        answer.put("count", (long) pairs.size());
        answer.put("server_time", now());
        return answer;
    }

    /** The store's recommendations for a series, or null for an unknown series. */
    @SuppressWarnings("unchecked")
    Map<String, Object> recommended(long seriesId, String rootUrl) {
        Map<String, Object> s = series.get(seriesId);
        if (s == null) return null;
        List<Object> items = new ArrayList<>();
        for (Object r : list(s.get("recommended"))) items.add(withThumbnail((Map<String, Object>) r, rootUrl));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", Map.of("contents", items));
        answer.put("count", (long) items.size());
        answer.put("server_time", now());
        return answer;
    }

    private Map<String, Object> pair(Map<String, Object> content, String rootUrl) {
        Map<String, Object> p = new LinkedHashMap<>();
        Object seriesId = content.get("series_id");
        p.put("series", seriesId == null ? null : withThumbnail(series.get(seriesId), rootUrl));
        p.put("content", contentJson(content, rootUrl));
        return p;
    }

    private Map<String, Object> contentJson(Map<String, Object> c, String rootUrl) {
        Map<String, Object> j = withThumbnail(c, rootUrl);
        j.remove("series_id");
        j.remove("store_id");
        j.putIfAbsent("title_kana", "");
        j.putIfAbsent("creator_kana", "");
        j.putIfAbsent("version", 1L);
        j.putIfAbsent("order_in_series", 0L);
        j.putIfAbsent("format", 0L);
        j.putIfAbsent("reading_progress_status", 0L);
        j.putIfAbsent("cheer_times", 0L);
        // Neighbours in the series, by order_in_series, among the library's contents.
        Long prev = null, next = null;
        long order = (Long) j.get("order_in_series");
        for (Map<String, Object> o : contents.values()) {
            if (o == c || o.get("series_id") == null || !o.get("series_id").equals(c.get("series_id"))) continue;
            long k = (Long) o.getOrDefault("order_in_series", 0L);
            if (k < order && (prev == null || k > (Long) contents.get(prev).getOrDefault("order_in_series", 0L))) prev = (Long) o.get("id");
            if (k > order && (next == null || k < (Long) contents.get(next).getOrDefault("order_in_series", 0L))) next = (Long) o.get("id");
        }
        j.put("prev_content_id", prev);
        j.put("next_content_id", next);
        Date expiration = parseDate((String) c.get("expiration_date"));
        j.put("has_expired", expiration != null && expiration.before(new Date()));
        return j;
    }

    /** A copy with the data folder's thumbnail file turned into its URL on this server. */
    private static Map<String, Object> withThumbnail(Map<String, Object> m, String rootUrl) {
        Map<String, Object> j = new LinkedHashMap<>(m);
        j.remove("recommended");
        Object file = j.remove("thumbnail");
        if (file != null) j.put("thumbnail_url", rootUrl + "thumbnails/" + file);
        return j;
    }

    // ---- reading state

    /** Stores the reading state sent by the app; false for a content not in the library. */
    boolean patchReadingState(long id, Map<String, List<String>> form) {
        Map<String, Object> c = contents.get(id);
        if (c == null) return false;
        String status = first(form, "reading_progress_status");
        if (status != null) c.put("reading_progress_status", Long.parseLong(status));
        String position = first(form, "last_opened_position");
        if (position != null) c.put("last_opened_position", position);
        Date readAt = parseDate(first(form, "last_read_at"));
        if (readAt != null) c.put("last_read_at", format(readAt));
        String cheers = first(form, "cheer_times");
        if (cheers != null) c.put("cheer_times", Long.parseLong(cheers));
        return true;
    }

    // ---- bookmarks

    List<Map<String, Object>> bookmarksOf(long contentId) {
        return bookmarks.computeIfAbsent(contentId, k -> new ArrayList<>());
    }

    /** Adds a bookmark and gives its id. */
    long addBookmark(long contentId, Map<String, List<String>> params) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("bookmark_id", nextBookmarkId++);
        fillBookmark(b, params);
        bookmarksOf(contentId).add(b);
        return (Long) b.get("bookmark_id");
    }

    boolean updateBookmark(long contentId, long bookmarkId, Map<String, List<String>> params) {
        for (Map<String, Object> b : bookmarksOf(contentId)) {
            if ((Long) b.get("bookmark_id") == bookmarkId) {
                fillBookmark(b, params);
                return true;
            }
        }
        return false;
    }

    boolean deleteBookmark(long contentId, long bookmarkId) {
        for (Iterator<Map<String, Object>> i = bookmarksOf(contentId).iterator(); i.hasNext(); ) {
            if ((Long) i.next().get("bookmark_id") == bookmarkId) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    private static void fillBookmark(Map<String, Object> b, Map<String, List<String>> params) {
        b.put("position", String.valueOf(first(params, "position")));
        b.put("label", Long.parseLong(first(params, "label")));
        Date date = parseDate(first(params, "date"));
        b.put("date", format(date != null ? date : new Date()));
        b.put("name", String.valueOf(first(params, "name")));
    }

    // ---- helpers

    static String first(Map<String, List<String>> params, String key) {
        List<String> l = params.get(key);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** RFC 3339, or the form Date.toString() gives (Retrofit sends Date query values so). */
    static Date parseDate(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return Date.from(OffsetDateTime.parse(s).toInstant());
        } catch (DateTimeParseException e) {
            // try the next form
        }
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
