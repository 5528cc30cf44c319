/*
 * BackendServer: a stand-in for the app's backend server (the one at http://203.0.113.10/ and
 * http://203.0.113.1/, path mobile/index.php?act=..&op=..), which can't be had. It is a plain
 * com.sun.net.httpserver.HttpServer on 127.0.0.1 at a free port; clients reach it through the JVM
 * proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=port()), so whatever host a URL names,
 * the request comes here with the full URL as its request URI. Nothing is ever sent onwards.
 *
 * State is in memory only, seeded from stubs/backend/seed.json (relative to the working directory)
 * and held in the public fields below, which tests may read or change. Every reply to
 * mobile/index.php is {"code":200,"datas":...}; a refusal is datas {"error":text}; a missing or
 * unknown key answers datas {"error":"请登陆"} with a top-level "login":"0".
 * It also serves the files it hands out: banner PNGs (one solid colour per banner), the banners'
 * link pages (tiny HTML), the update APK (some bytes) and avatars (uploaded bytes, or a default PNG).
 *
 * Fare rule (member_buy/end_order): minutes = started minutes between receive_time and end_time
 * (ceil(seconds / 60), never below 0); distance = 0.5 km per minute; fee = 8 yuan + 2 yuan per km.
 * Both are sent as strings with two decimals, e.g. 61 s -> distance "1.00", fee "10.00".
 * Times are Unix seconds; a missing or unreadable time counts as now.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final String SEED = "stubs/backend/seed.json";
    public static final String AVATAR_BASE = "http://203.0.113.10/data/upload/avatar/";
    public static final String DEFAULT_AVATAR = AVATAR_BASE + "default.png";
    public static final String STATE_WAITING = "10", STATE_ENDED = "20", STATE_RUNNING = "30";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> KEYED = Set.of("member_index/index", "member_index/member_edit",
            "member_index/add_avatar", "member_buy/tax", "member_buy/tax_alot", "member_order/off_work",
            "member_buy/order_list", "member_buy/receive_order", "member_buy/end_order");

    public static class Banner { public String image, link_url, title; }

    public static class Station { public String ts_id, sitename; }

    public static class Member {
        public String member_id, member_name, member_passwd, member_type, member_phone, member_sex, true_name;
        /** ts_id of the station the driver is at, or null when off work. */
        public String station;
        /** Uploaded avatar bytes (null: the default avatar); version makes each upload's URL new. */
        public transient byte[] avatar;
        public transient int avatarVersion;
    }

    /** An order; every field is a string, as the app's OrderModel reads it. */
    public static class Order {
        public String order_id, order_state, state_desc, member_id, evaluation_state, member_phone, true_name,
                payment_name, name, sj_id, driver_id, add_time, place, member_name, member_sex, mobile,
                receive_time, end_time, distance, fee;
    }

    private static class Seed {
        Map<String, String> version = Map.of();
        List<Banner> banners = List.of();
        List<Station> stations = List.of();
        List<Member> members = List.of();
        List<Order> orders = List.of();
    }

    // ---- state (guarded by this server's lock while a request is handled) ----
    public volatile String vCode, appPath;
    public final List<Banner> banners = Collections.synchronizedList(new ArrayList<>());
    /** Registered members by member_name. */
    public final Map<String, Member> members = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Login keys: key -> member_name. */
    public final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    /** Stations by ts_id. */
    public final Map<String, Station> stations = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Orders by order_id. */
    public final Map<String, Order> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every request seen: "act/op" for the API, the path for files. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private HttpServer server;
    private ExecutorService executor;

    public static BackendServer start() throws IOException { return start(Paths.get(SEED), 0); }

    public static BackendServer start(Path seed, int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BackendServer s = new BackendServer();
        s.load(Files.readString(seed, StandardCharsets.UTF_8));
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the stand-in by itself: java backend.BackendServer [port]. */
    private void load(String json) {
        Seed seed = GSON.fromJson(json, Seed.class);
        vCode = seed.version.get("v_code");
        appPath = seed.version.get("app_path");
        banners.addAll(seed.banners);
        for (Station st : seed.stations) stations.put(st.ts_id, st);
        for (Member m : seed.members) members.put(m.member_name, m);
        for (Order o : seed.orders) orders.put(o.order_id, o);
    }

    /** Logs a member in without a request, as login/index would; returns the fresh key. */
    public synchronized String newKey(String memberName) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, memberName);
        return key;
    }

    public synchronized Member memberById(String id) {
        for (Member m : members.values()) if (Objects.equals(m.member_id, id)) return m;
        return null;
    }

    public static String avatarUrl(Member m) {
        return m.avatar == null ? DEFAULT_AVATAR : AVATAR_BASE + m.member_id + ".png?v=" + m.avatarVersion;
    }

    /** The fare rule above: {distance, fee} for a ride between the two times (Unix seconds). */
    public static String[] fare(long receiveSeconds, long endSeconds) {
        long minutes = (Math.max(0, endSeconds - receiveSeconds) + 59) / 60;
        double km = minutes * 0.5;
        return new String[] {String.format(Locale.ROOT, "%.2f", km), String.format(Locale.ROOT, "%.2f", 8 + 2 * km)};
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/mobile/index.php")) {
                Map<String, String> p = new HashMap<>();
                parseForm(new String(body, StandardCharsets.UTF_8), p);
                parseForm(uri.getRawQuery(), p); // act and op come from the query
                JsonObject reply = api(p.getOrDefault("act", ""), p.getOrDefault("op", ""), p);
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else {
                requests.add(path);
                serveFile(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        List<Banner> bs = new ArrayList<>(banners);
        for (int i = 0; i < bs.size(); i++) {
            Banner b = bs.get(i);
            if (path.equals(pathOf(b.image))) {
                send(ex, 200, "image/png", png(Color.getHSBColor((i * 0.618034f) % 1f, 0.65f, 0.9f), 640, 360));
                return;
            }
            if (path.equals(pathOf(b.link_url))) {
                String t = b.title == null ? "Banner " + (i + 1) : b.title;
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t
                        + "</title></head><body><h1>" + t + "</h1></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        String apk = appPath;
        if (apk != null && path.equals(pathOf(apk))) {
            send(ex, 200, "application/vnd.android.package-archive",
                    "PK\u0003\u0004 stand-in sixcardriver.apk".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        String avatarDir = pathOf(AVATAR_BASE);
        if (path.startsWith(avatarDir) && path.endsWith(".png")) {
            Member m = memberById(path.substring(avatarDir.length(), path.length() - 4));
            byte[] img = m == null ? null : m.avatar;
            if (img != null) {
                boolean jpeg = img.length > 1 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
                send(ex, 200, jpeg ? "image/jpeg" : "image/png", img);
                return;
            } else if (m != null || path.equals(pathOf(DEFAULT_AVATAR))) {
                send(ex, 200, "image/png", png(new Color(0xb0, 0xb0, 0xb0), 120, 120));
                return;
            }
        }
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String pathOf(String url) {
        try {
            return Objects.requireNonNullElse(URI.create(url).getPath(), url);
        } catch (RuntimeException e) { // also a null url: it matches no path
            return "\u0000";
        }
    }

    private static byte[] png(Color c, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- API ----

    private static JsonObject ok(Object datas) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.add("datas", datas instanceof JsonElement ? (JsonElement) datas : GSON.toJsonTree(datas));
        return r;
    }

    /** A JSON object from name/value pairs; a null value is left out of the reply. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof JsonElement) o.add((String) kv[i], (JsonElement) kv[i + 1]);
            else o.addProperty((String) kv[i], kv[i + 1] == null ? null : String.valueOf(kv[i + 1]));
        }
        return o;
    }

    private static JsonObject refuse(String text) { return ok(obj("error", text)); }

    private static String nz(String s) { return s == null ? "" : s.trim(); }

    private synchronized JsonObject api(String act, String op, Map<String, String> p) {
        String route = act + "/" + op;
        requests.add(route);
        switch (route) {
            case "index/index": {
                JsonArray list = new JsonArray();
                for (Banner b : new ArrayList<>(banners)) list.add(obj("image", b.image, "link_url", b.link_url));
                return ok(obj("adv_list", list));
            }
            case "index/checkversion": return ok(obj("v_code", vCode, "app_path", appPath));
            case "login/index": return login(p);
            case "login/register": return register(p);
            default:
                if (!KEYED.contains(route)) return refuse("未知操作");
        }
        String name = p.get("key") == null ? null : sessions.get(p.get("key"));
        Member m = name == null ? null : members.get(name);
        if (m == null) {
            JsonObject r = refuse("请登陆");
            r.addProperty("login", "0");
            return r;
        }
        switch (route) {
            case "member_index/index":
                return ok(obj("member_info", obj("member_name", m.member_name, "member_phone", m.member_phone,
                        "avator", avatarUrl(m), "member_sex", m.member_sex, "true_name", m.true_name)));
            case "member_index/member_edit": {
                String pw = nz(p.get("member_passwd")), pw2 = nz(p.get("member_passwd2"));
                if (!pw.equals(pw2)) return refuse("两次输入的密码不一致");
                if (!pw.isEmpty()) m.member_passwd = pw;
                if (p.containsKey("member_phone")) m.member_phone = nz(p.get("member_phone"));
                if (p.containsKey("true_name")) m.true_name = nz(p.get("true_name"));
                if (p.containsKey("member_sex")) m.member_sex = nz(p.get("member_sex"));
                return ok("1");
            }
            case "member_index/add_avatar": {
                String b64 = nz(p.get("member_avatar"));
                byte[] img;
                try {
                    // MIME decoder: Android's Base64.DEFAULT breaks lines; a '+' sent unescaped arrives as ' '.
                    img = Base64.getMimeDecoder().decode(b64.replace(' ', '+'));
                } catch (IllegalArgumentException e) {
                    img = new byte[0];
                }
                if (img.length == 0) return refuse("头像数据无效");
                m.avatar = img;
                m.avatarVersion++;
                return ok(obj("avator", avatarUrl(m)));
            }
            case "member_buy/tax": {
                JsonArray list = new JsonArray();
                for (Station st : stations.values())
                    list.add(obj("ts_id", st.ts_id, "sitename", st.sitename,
                            "now_id", Objects.equals(st.ts_id, m.station) ? st.ts_id : ""));
                return ok(list);
            }
            case "member_buy/tax_alot": {
                Station st = stations.get(nz(p.get("ts_id")));
                if (st == null) return refuse("站点不存在");
                m.station = st.ts_id;
                return ok("1");
            }
            case "member_order/off_work":
                m.station = null;
                return ok("1");
            case "member_buy/order_list": {
                String id = nz(p.get("order_id"));
                if (!id.isEmpty()) {
                    Order o = orders.get(id);
                    return o == null ? refuse("订单不存在") : ok(view(o));
                }
                JsonArray list = new JsonArray();
                for (Order o : orders.values())
                    if (STATE_WAITING.equals(o.order_state) || Objects.equals(m.member_id, o.driver_id)) list.add(view(o));
                return ok(list);
            }
            case "member_buy/receive_order": {
                Order o = orders.get(nz(p.get("order_id")));
                if (o == null) return refuse("订单不存在");
                if (STATE_RUNNING.equals(o.order_state) && Objects.equals(m.member_id, o.driver_id)) return ok("1");
                if (!STATE_WAITING.equals(o.order_state)) return refuse("订单已被接或已结束");
                o.order_state = STATE_RUNNING;
                o.driver_id = m.member_id;
                String t = nz(p.get("receive_time"));
                o.receive_time = t.isEmpty() ? String.valueOf(System.currentTimeMillis() / 1000) : t;
                return ok("1");
            }
            default: { // member_buy/end_order
                Order o = orders.get(nz(p.get("order_id")));
                if (o == null || !STATE_RUNNING.equals(o.order_state) || !Objects.equals(m.member_id, o.driver_id))
                    return ok(obj("error", o == null ? "订单不存在" : "订单未在进行中", "distance", "0", "fee", "0"));
                long now = System.currentTimeMillis() / 1000, end = seconds(p.get("end_time"), now);
                String[] df = fare(seconds(o.receive_time, now), end);
                o.order_state = STATE_ENDED;
                o.end_time = nz(p.get("end_time")).isEmpty() ? String.valueOf(end) : nz(p.get("end_time"));
                o.distance = df[0];
                o.fee = df[1];
                return ok(obj("distance", df[0], "fee", df[1]));
            }
        }
    }

    private JsonObject login(Map<String, String> p) {
        Member m = members.get(nz(p.get("member_name")));
        if (m == null || !Objects.equals(m.member_passwd, nz(p.get("member_passwd")))
                || !Objects.equals(m.member_type, nz(p.get("member_type")))) return refuse("用户名或密码错误");
        return ok(obj("key", newKey(m.member_name), "member_id", m.member_id, "member_name", m.member_name,
                "member_phone", m.member_phone));
    }

    private JsonObject register(Map<String, String> p) {
        String name = nz(p.get("member_name")), pw = nz(p.get("member_passwd"));
        if (name.isEmpty()) return refuse("用户名不能为空");
        if (members.containsKey(name)) return refuse("用户名已存在");
        if (pw.isEmpty()) return refuse("密码不能为空");
        if (!pw.equals(nz(p.get("member_passwd2")))) return refuse("两次输入的密码不一致");
        long max = 0;
        for (Member x : members.values())
            if (x.member_id != null && x.member_id.matches("\\d{1,18}")) max = Math.max(max, Long.parseLong(x.member_id));
        Member m = new Member();
        m.member_id = String.valueOf(max + 1);
        m.member_name = name;
        m.member_passwd = pw;
        m.member_type = nz(p.get("member_type")).isEmpty() ? "2" : nz(p.get("member_type"));
        m.member_phone = nz(p.get("member_phone"));
        m.member_sex = nz(p.get("member_sex"));
        m.true_name = nz(p.get("true_name"));
        members.put(name, m);
        return ok(obj("member_id", m.member_id, "member_name", m.member_name));
    }

    private static JsonObject view(Order o) {
        JsonObject v = GSON.toJsonTree(o).getAsJsonObject();
        String desc = STATE_WAITING.equals(o.order_state) ? "等待接单"
                : STATE_RUNNING.equals(o.order_state) ? "行驶中" : STATE_ENDED.equals(o.order_state) ? "已完成" : "";
        v.addProperty("state_desc", desc);
        if (o.distance == null) v.addProperty("distance", "0");
        if (o.fee == null) v.addProperty("fee", "0");
        return v;
    }

    /** Unix seconds, as the app sends them; a missing or unreadable time is def. */
    static long seconds(String s, long def) {
        try {
            return Long.parseLong(nz(s));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
