// Stands in for the app's REST server (ClientMgr.BaseUrl), which can't be had here. It answers the
// calls ClientMgr makes from stubs/server/data.json and the current time (state kept in memory), and
// serves the placeholder images and tiny streams in stubs/server/files/.
// Run from the project root: java stubs/server/stubserver/StubServer.java [port]
// (-Dstubserver.data=<path> picks another data file; its files/ folder sits beside it.)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    static final String REST = "/clientconnector/rest";
    static final ZoneId ZONE = ZoneId.of("Europe/Budapest");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    // The guide covers PAST_DAYS back and FUTURE_DAYS ahead. A showtime id packs
    // (epoch day - DAY_BASE, channel id < 100, slot < 100), so it is stable and can be looked up.
    static final int PAST_DAYS = 7, FUTURE_DAYS = 14, DAY_BASE = 19000;

    final HttpServer server;
    final ExecutorService pool;
    final Path files;
    final Map<String, Object> data;
    final Map<String, String> tokens = new HashMap<>();
    int sessionId;

    StubServer(int port, Path dataFile) throws IOException {
        data = map(new Json(Files.readString(dataFile)).value());
        files = dataFile.toAbsolutePath().getParent().resolve("files").normalize();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on the port (0 = a free one), reading data.json from -Dstubserver.data or stubs/server/data.json. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json")));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + REST;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The push token last sent by /refreshToken for the device, or null. */
    public synchronized String tokenOf(String deviceId) {
        return tokens.get(deviceId);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8181).baseUrl());
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
            if (path.startsWith(REST + "/")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, Object> reply;
                try {
                    synchronized (this) {
                        reply = api(ex.getRequestMethod(), path.substring(REST.length()), q, body, base);
                    }
                } catch (RuntimeException e) {
                    reply = status(400, "Bad request: " + e.getMessage());
                }
                send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") || path.startsWith("/stream/")) {
                Path f;
                if (path.startsWith("/stream/")) {
                    // /stream/<name>/[<quality>/][<quality>]index.m3u8: every stream is the same files;
                    // the quality prefix the player inserts ("00-") is dropped.
                    String name = decode(path.substring(path.lastIndexOf('/') + 1));
                    if (!Files.isRegularFile(files.resolve("stream").resolve(name)))
                        name = name.substring(name.indexOf('-') + 1);
                    f = files.resolve("stream").resolve(name).normalize();
                } else
                    f = files.resolve(decode(path.substring(7))).normalize();
                if (f.startsWith(files) && Files.isRegularFile(f))
                    send(ex, 200, type(f.toString()), Files.readAllBytes(f));
                else
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/news/[1-9]\\d{0,2}") && Integer.parseInt(path.substring(6)) <= list(data.get("news")).size()) {
                Map<String, Object> n = map(list(data.get("news")).get(Integer.parseInt(path.substring(6)) - 1));
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(n.get("title")) + "</title></head><body><h1>"
                        + esc(n.get("title")) + "</h1><img src=\"" + file(base, n.get("picture")) + "\"><p>" + esc(n.get("text")) + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);
    }

    static String type(String name) {
        return name.endsWith(".png") ? "image/png" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".mpd") ? "application/dash+xml" : name.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
                else if (!kv.isEmpty())
                    q.put(decode(kv), "");
            }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- REST ----

    Map<String, Object> api(String method, String path, Map<String, String> q, String body, String base) {
        String[] seg = path.substring(1).split("/");
        String ep = seg[0], arg = seg.length > 1 ? decode(seg[1]) : null;
        if (ep.equals("refreshToken")) {
            // The app sends no credentials here, only the device and its push token.
            if (blank(q.get("deviceId")) || blank(q.get("token")))
                return status(400, "deviceId and token are needed.");
            tokens.put(q.get("deviceId"), q.get("token"));
            return status(200, "Token saved.");
        }
        if (method.equals("POST") && ep.equals("deviceRegistration"))
            for (Map.Entry<String, Object> e : map(new Json(body).value()).entrySet())
                q.put(e.getKey(), String.valueOf(e.getValue()));
        Map<String, Object> user = auth(q);
        if (user == null)
            return status(401, "Wrong user name or password.");
        List<Object> devices = list(user.get("devices"));
        switch (ep) {
            case "login": {
                Map<String, Object> r = status(200, "Welcome, " + user.get("username") + "!");
                for (String k : new String[]{"mobileData", "catchupRights", "vodRights"})
                    r.put(k, Boolean.TRUE.equals(user.get(k)));
                return r;
            }
            case "deviceRegistration": {
                if (method.equals("POST"))
                    return register(user, q);
                if (blank(arg))
                    return status(400, "The device id is missing.");
                Map<String, Object> dev = find(devices, "deviceId", arg);
                if (method.equals("DELETE")) {
                    if (dev == null)
                        return status(404, "This device is not registered.");
                    devices.remove(dev);
                    return status(200, "Device deleted.");
                }
                return dev != null ? status(201, "Device registered.") : status(202, "Device not registered.");
            }
            case "profile": {
                List<Object> out = new ArrayList<>();
                Map<String, Object> types = map(data.get("deviceTypes"));
                for (Object o : devices) {
                    Map<String, Object> d = map(o);
                    Object logo = types.containsKey(d.get("deviceTypeCode")) ? types.get(d.get("deviceTypeCode")) : types.get("default");
                    out.add(obj("deviceName", d.get("deviceName"), "deviceId", d.get("deviceId"), "deviceType", obj("logo", file(base, logo)),
                            "registeredAt", d.get("registeredAt")));
                }
                return with(status(200, "OK"), "profile", obj("deviceLimit", user.get("deviceLimit"), "ottDevices", out));
            }
            case "news": {
                List<Object> out = new ArrayList<>();
                List<Object> news = list(data.get("news"));
                for (int i = 0; i < news.size(); i++)
                    out.add(obj("url", base + "/news/" + (i + 1), "link", file(base, map(news.get(i)).get("picture"))));
                return with(status(200, "OK"), "news", out);
            }
            case "popularsList": {
                boolean radio = "ra".equals(q.get("type"));
                List<Object> out = new ArrayList<>();
                for (Object id : list(map(data.get("populars")).get(radio ? "ra" : "tv"))) {
                    Map<String, Object> ch = find(list(data.get(radio ? "radios" : "channels")), "id", id);
                    if (ch != null)
                        out.add(channel(ch, radio ? 0 : 2, base));
                }
                return with(status(200, "OK"), "channels", out);
            }
            case "channelList": {
                boolean radio = "ra".equals(q.get("type"));
                int n = radio ? 0 : integer(q, "showtimes", 0);
                List<Object> out = new ArrayList<>();
                for (Object ch : list(data.get(radio ? "radios" : "channels")))
                    out.add(channel(map(ch), n, base));
                return with(status(200, "OK"), "channels", out);
            }
            case "epg": {
                int day = integer(q, "day", 0);
                String search = blank(q.get("search")) ? null : q.get("search").toLowerCase();
                List<Object> out = new ArrayList<>();
                for (String id : String.valueOf(q.get("channel_ids")).split(",")) {
                    Map<String, Object> ch = find(list(data.get("channels")), "id", id.trim());
                    if (ch == null)
                        continue;
                    List<Object> shows = new ArrayList<>();
                    if (day >= -PAST_DAYS && day <= FUTURE_DAYS)
                        for (Map<String, Object> s : day(ch, LocalDate.now(ZONE).plusDays(day), base))
                            if (search == null || ((String) s.get("title")).toLowerCase().contains(search))
                                shows.add(s);
                    out.add(obj("id", ch.get("id"), "name", ch.get("name"), "showtimes", shows));
                }
                return with(status(200, "OK"), "channels", out);
            }
            case "vod": {
                if (!Boolean.TRUE.equals(user.get("vodRights")))
                    return status(403, "Video on demand is not part of your subscription.");
                List<Object> groups = new ArrayList<>();
                for (Object go : list(data.get("vodGroups"))) {
                    Map<String, Object> g = map(go);
                    int gid = num(g.get("id"));
                    List<Object> cats = new ArrayList<>();
                    for (Object co : list(g.get("categories"))) {
                        Map<String, Object> c = map(co);
                        cats.add(obj("id", c.get("id"), "title", c.get("title"), "vodCount", vodShows(gid, num(c.get("id")), null, null).size()));
                    }
                    groups.add(obj("id", gid, "title", g.get("title"), "logo", file(base, g.get("logo")), "logoHiRes", file(base, g.get("logoHiRes")),
                            "vodCount", vodShows(gid, null, null, null).size(), "categories", cats));
                }
                return with(status(200, "OK"), "vodGroups", groups);
            }
            case "getVODShows": {
                if (!Boolean.TRUE.equals(user.get("vodRights")))
                    return status(403, "Video on demand is not part of your subscription.");
                Integer series = integer(q, "series", null), season = integer(q, "season", null);
                // group 0 (the app's search) means every group; page is 0-based.
                List<Map<String, Object>> shows = vodShows(blank(arg) ? 0 : Integer.parseInt(arg), integer(q, "categId", null), series, q.get("search"));
                int page = integer(q, "page", 0), per = integer(q, "perPage", 0);
                if (per <= 0)
                    per = Math.max(shows.size(), 1);
                List<Object> out = new ArrayList<>();
                for (int i = Math.max(page, 0) * per; i < shows.size() && i < (Math.max(page, 0) + 1) * per; i++) {
                    Map<String, Object> s = shows.get(i);
                    out.add(obj("id", s.get("id"), "title", s.get("title"), "originalTitle", s.get("originalTitle"), "shortHighlight", s.get("shortHighlight"),
                            "pictures", List.of(file(base, s.get("picture"))), "type", s.get("seasons") != null ? "SERIES" : "STANDALONE", "runTime", s.get("runTime")));
                }
                Map<String, Object> r = with(with(status(200, "OK"), "vodShows", out), "itemCount", shows.size());
                if (series != null) {
                    List<Object> seasons = new ArrayList<>();
                    for (Map<String, Object> s : shows)
                        for (Object so : list(s.get("seasons")))
                            if (season == null || num(map(so).get("id")) == season)
                                seasons.add(so);
                    r.put("seasons", seasons);
                }
                return r;
            }
            case "ottsession":
                if ("startSessionNew".equals(arg))
                    return session(user, q, base);
        }
        return status(404, "Unknown request: " + path);
    }

    Map<String, Object> auth(Map<String, String> q) {
        String name = q.get("username"), nonce = q.get("nonce"), created = q.get("created");
        if (name == null || nonce == null || created == null || q.get("password") == null)
            return null;
        Map<String, Object> user = find(list(data.get("users")), "username", name);
        if (user == null)
            return null;
        // ClientMgr.MakePassword: Base64(SHA-1(nonce + created + Base64(MD5(password))))
        String md5 = b64(digest("MD5", (String) user.get("password")));
        return b64(digest("SHA-1", nonce + created + md5)).equals(q.get("password")) ? user : null;
    }

    Map<String, Object> register(Map<String, Object> user, Map<String, String> q) {
        String id = q.get("deviceId");
        if (blank(id))
            return status(400, "The device id is missing.");
        List<Object> devices = list(user.get("devices"));
        Map<String, Object> dev = find(devices, "deviceId", id);
        if (dev == null) {
            int limit = num(user.get("deviceLimit"));
            if (devices.size() >= limit)
                return status(403, "You can register at most " + limit + " device(s). Delete one to register this device.");
            dev = obj("deviceId", id, "registeredAt", DATE.format(LocalDateTime.now(ZONE)));
            devices.add(dev);
        }
        dev.put("deviceName", blank(q.get("deviceName")) ? "android" : q.get("deviceName"));
        dev.put("deviceTypeCode", q.get("deviceTypeCode"));
        return status(200, "Device registered.");
    }

    Map<String, Object> session(Map<String, Object> user, Map<String, String> q, String base) {
        Integer chId = integer(q, "channel_id", null), stId = integer(q, "showtimeId", null), vodId = integer(q, "vodId", null);
        String name;
        Map<String, Object> ch = null;
        if (vodId != null) {
            if (!Boolean.TRUE.equals(user.get("vodRights")))
                return status(403, "Video on demand is not part of your subscription.");
            boolean found = false;
            for (Object o : list(data.get("vodShows"))) {
                found |= num(map(o).get("id")) == vodId;
                for (Object so : list(map(o).get("seasons")))
                    found |= find(list(map(so).get("episodes")), "id", vodId) != null;
            }
            if (!found)
                return status(404, "Unknown video.");
            name = "vod" + vodId;
        } else if (stId != null && stId != -1) {
            if (!Boolean.TRUE.equals(user.get("catchupRights")))
                return status(403, "Catch-up is not part of your subscription.");
            ch = find(list(data.get("channels")), "id", stId / 100 % 100);
            Map<String, Object> st = showtime(stId, base);
            if (st == null || num(st.get("catchupShowId")) == 0)
                return status(404, "This show can't be played back.");
            name = "catchup" + stId;
        } else if (chId != null) {
            ch = find(list(data.get("channels")), "id", chId);
            for (Object o : list(data.get("channels")))
                if (ch == null && find(list(map(o).get("subs")), "id", chId) != null)
                    ch = map(o);
            boolean radio = ch == null && (ch = find(list(data.get("radios")), "id", chId)) != null;
            if (ch == null)
                return status(404, "Unknown channel.");
            name = (radio ? "radio" : "ch") + chId;
            if (stId != null) {
                // showtimeId -1 with a channel: the channel's catch-up (time-shift) stream
                if (!Boolean.TRUE.equals(user.get("catchupRights")) || num(ch.get("catchUp")) == 0)
                    return status(403, "Catch-up is not available on this channel.");
                name += "-timeshift";
            }
        } else
            return status(400, "channel_id, showtimeId or vodId is needed.");
        boolean dash = ch != null && Boolean.TRUE.equals(ch.get("dash"));
        Map<String, Object> r = status(200, "OK");
        r.put("url", base + "/stream/" + name + "/" + (dash ? "manifest.mpd" : "index.m3u8"));
        r.put("session_id", String.valueOf(++sessionId));
        return r;
    }

    Map<String, Object> channel(Map<String, Object> ch, int showtimes, String base) {
        Map<String, Object> c = obj("id", ch.get("id"), "name", ch.get("name"), "description", ch.get("description"), "logo", file(base, ch.get("logo")),
                "logoHiRes", file(base, ch.get("logoHiRes")), "catchUp", ch.get("catchUp") != null ? ch.get("catchUp") : 0);
        if (ch.get("subs") != null)
            c.put("subs", ch.get("subs"));
        if (ch.get("programme") != null && showtimes > 0) {
            // the showtime on air now and the ones after it
            Instant now = Instant.now();
            List<Object> out = new ArrayList<>();
            for (int d = -1; d <= 1; d++)
                for (Map<String, Object> s : day(ch, LocalDate.now(ZONE).plusDays(d), base))
                    if (out.size() < showtimes && LocalDateTime.parse((String) s.get("date"), DATE).atZone(ZONE).toInstant()
                            .plusSeconds(num(s.get("runTime"))).isAfter(now))
                        out.add(s);
            c.put("showtimes", out);
        }
        return c;
    }

    /** A channel's showtimes on a Budapest calendar day, from its repeating daily programme. */
    List<Map<String, Object>> day(Map<String, Object> ch, LocalDate date, String base) {
        List<Object> prog = list(ch.get("programme"));
        List<Map<String, Object>> out = new ArrayList<>();
        Instant now = Instant.now();
        int cid = num(ch.get("id")), catchUp = ch.get("catchUp") != null ? num(ch.get("catchUp")) : 0, minute = 0;
        for (int i = 0; i < prog.size(); i++) {
            Map<String, Object> p = map(prog.get(i));
            ZonedDateTime start = date.atStartOfDay().plusMinutes(minute).atZone(ZONE);
            minute += num(p.get("min"));
            ZonedDateTime end = (i == prog.size() - 1 ? date.plusDays(1).atStartOfDay() : date.atStartOfDay().plusMinutes(minute)).atZone(ZONE);
            int id = ((int) (date.toEpochDay() - DAY_BASE) * 100 + cid) * 100 + i, runTime = (int) Duration.between(start, end).getSeconds();
            // catch-up: ended shows of a catch-up channel, no older than its catchUp days
            boolean catchup = catchUp > 0 && !end.toInstant().isAfter(now) && start.toInstant().isAfter(now.minus(Duration.ofDays(catchUp)));
            Map<String, Object> g = map(map(data.get("genres")).get(p.get("genre")));
            out.add(obj("id", id, "title", p.get("title"), "shortHighlight", p.get("desc"), "description", g.get("name") + ", " + runTime / 60 + " min",
                    "filmHighlight", p.get("desc"), "shortDescription", g.get("name"), "date", DATE.format(start), "runTime", runTime,
                    "catchupShowId", catchup ? id : 0, "picture", obj("link", file(base, g.get("picture")))));
        }
        return out;
    }

    Map<String, Object> showtime(int id, String base) {
        Map<String, Object> ch = find(list(data.get("channels")), "id", id / 100 % 100);
        if (ch == null || id < 0)
            return null;
        List<Map<String, Object>> d = day(ch, LocalDate.ofEpochDay(id / 10000 + DAY_BASE), base);
        return id % 100 < d.size() ? d.get(id % 100) : null;
    }

    List<Map<String, Object>> vodShows(int group, Integer categ, Integer series, String search) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(data.get("vodShows"))) {
            Map<String, Object> s = map(o);
            if ((group == 0 || num(s.get("group")) == group) && (categ == null || num(s.get("categ")) == categ)
                    && (series == null || num(s.get("id")) == series)
                    && (search == null || ((String) s.get("title")).toLowerCase().contains(search.toLowerCase())))
                out.add(s);
        }
        return out;
    }

    // ---- helpers ----

    static Map<String, Object> status(int code, String message) {
        return obj("status", obj("code", code, "message", message));
    }

    static Map<String, Object> with(Map<String, Object> m, String key, Object value) {
        m.put(key, value);
        return m;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** An image name from the data as an absolute URL on this server. */
    static String file(String base, Object name) {
        return name == null ? null : String.valueOf(name).startsWith("http") ? (String) name : base + "/files/" + name;
    }

    static Map<String, Object> find(List<Object> items, String key, Object value) {
        for (Object o : items)
            if (String.valueOf(map(o).get(key)).equals(String.valueOf(value)))
                return map(o);
        return null;
    }

    static Integer integer(Map<String, String> q, String key, Integer def) {
        return blank(q.get(key)) ? def : Integer.valueOf(q.get(key).trim());
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    static int num(Object o) {
        return ((Number) o).intValue();
    }

    static byte[] digest(String algorithm, String s) {
        try {
            return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    // ---- JSON ----

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    static void write(StringBuilder b, Object o) {
        if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof List<?> l) {
            b.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0)
                    b.append(',');
                write(b, l.get(i));
            }
            b.append(']');
        } else if (o instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray())
                if (c == '"' || c == '\\')
                    b.append('\\').append(c);
                else if (c < 0x20)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            b.append('"');
        } else
            b.append(o);
    }

    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean isObj = c == '{';
                char close = isObj ? '}' : ']';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == close) {
                    i++;
                    return isObj ? m : l;
                }
                while (true) {
                    if (isObj) {
                        ws();
                        String k = str();
                        ws();
                        if (s.charAt(i++) != ':')
                            throw new IllegalArgumentException("':' expected at " + i);
                        m.put(k, value());
                    } else
                        l.add(value());
                    ws();
                    char d = s.charAt(i++);
                    if (d == close)
                        return isObj ? m : l;
                    if (d != ',')
                        throw new IllegalArgumentException("',' expected at " + i);
                }
            }
            if (c == '"')
                return str();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
                i++;
            String n = s.substring(st, i);
            if (n.isEmpty())
                throw new IllegalArgumentException("value expected at " + i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        String str() {
            if (s.charAt(i++) != '"')
                throw new IllegalArgumentException("string expected at " + i);
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    c = switch (c) {
                        case 'n' -> '\n';
                        case 't' -> '\t';
                        case 'r' -> '\r';
                        case 'b' -> '\b';
                        case 'f' -> '\f';
                        case 'u' -> {
                            i += 4;
                            yield (char) Integer.parseInt(s.substring(i - 4, i), 16);
                        }
                        default -> c;
                    };
                }
                b.append(c);
            }
            return b.toString();
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }
    }
}
