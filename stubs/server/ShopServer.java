// Stand-in for the app's back end (not the real one): a small HTTP server on the JDK's
// com.sun.net.httpserver that answers every call the app makes, holding its state in memory, seeded
// from stubs/server/shop-data.json (see ShopData). Routing is by the URL's path, whatever host the app
// names. WeChat's web sign-in and payment are plain stand-ins: payment answers unpaid until a test
// calls markPaid.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopServer {
    static final int STAFF_UID = 1;

    static class User {
        int id, regionId, buyed, yuanbo, referrals, referredBy;
        String unionid = "", openid = "", name = "", phone = "", headimg = "";
        boolean newCoupon;
        final LinkedHashMap<Integer, Integer> visited = new LinkedHashMap<>();
        final LinkedHashSet<Integer> favourites = new LinkedHashSet<>();
    }

    private final HttpServer http;
    private final ShopData data;

    private int nextId = 1;
    private int nextUid = 10001;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<JSONObject> cart = new ArrayList<>();
    private final Map<String, Double> stock = new HashMap<>();
    private final Map<Integer, Integer> sold = new HashMap<>();
    private final Map<String, JSONObject> locks = new LinkedHashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> addresses = new ArrayList<>();
    private final List<JSONObject> coupons = new ArrayList<>();
    private final List<JSONObject> transactions = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Integer> chatClock = new HashMap<>();
    private final Map<String, JSONObject> draws = new LinkedHashMap<>();
    private final List<JSONObject> notices = new ArrayList<>();
    private final Map<String, JSONObject> landowners = new LinkedHashMap<>();
    private final List<JSONObject> suggests = new ArrayList<>();
    private final List<JSONObject> log = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private ShopServer(int port, ShopData data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = a free port), seeded from the data file. */
    public static ShopServer start(int port) {
        try {
            return new ShopServer(port, ShopData.load());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(s.base());
    }

    // ---- test hooks (not reachable over HTTP) ----

    /** The payment provider's confirmation: the order becomes paid (flag 1). False if there is no such order. */
    public synchronized boolean markPaid(String orderNum) {
        for (JSONObject o : orders) {
            if (o.optString("order_num").equals(orderNum)) {
                if (o.optInt("flag") == 0) {
                    try {
                        setPaid(o);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** The shop approves a landlord application (flag 1), tying it to a delivery area. */
    public synchronized boolean approveLandowner(int uid, int regionId, int areaId, int rateNum) {
        JSONObject l = landowners.get(uid + ":" + regionId);
        try {
            return l != null && l.put("flag", 1).put("area_id", areaId).put("rate_num", rateNum).put("datetime_confirm", now()) != null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shop answers the member's latest suggestion (flag 1). */
    public synchronized void answerSuggest(int uid, String result) {
        for (int k = suggests.size() - 1; k >= 0; k--) {
            if (suggests.get(k).optInt("uid") == uid) {
                try {
                    suggests.get(k).put("flag", 1).put("flag_result", 1).put("result", result);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }

    /** A message from the shop's staff (uid 1) to a user. */
    public synchronized void addStaffMessage(int uid, int regionId, String text) {
        try {
            addMessage(uid, regionId, STAFF_UID, uid, 0, text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The calls kept in the log (visits, stock requests, notices), each with its parameters under "call". */
    public synchronized List<JSONObject> calls() {
        return new ArrayList<>(log);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            // Any path ending in .apk gets the same 2048 bytes: the four-byte zip local-header
            // signature followed by zeros. Apart from that signature it is not a valid archive, so
            // an installer or zip reader would reject it. Only the download itself can be
            // exercised with it.
            if (path.endsWith(".apk")) {
                byte[] b = new byte[2048];
                System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, b, 0, 4);
                send(ex, 200, "application/vnd.android.package-archive", b);
                return;
            }
            if (path.startsWith("/images/") || path.matches(".*\\.(png|jpe?g|gif|webp)$")) {
                byte[] f;
                synchronized (this) {
                    f = files.get(path.replace("/thumbnail/", "/"));
                }
                send(ex, 200, f != null ? "image/jpeg" : "image/png", f != null ? f : PLACEHOLDER_PNG);
                return;
            }
            String page = PAGES.get(path);
            if (page != null) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page + "</title></head><body><h3>"
                        + page + "</h3><p>本页为测试环境的说明页面。</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, byte[]> uploads = new HashMap<>();
            JSONObject p = params(body, ct, uploads);
            String q = ex.getRequestURI().getRawQuery();
            for (String kv : q == null ? new String[0] : q.split("&")) {
                String[] t = kv.split("=", 2);
                String k = URLDecoder.decode(t[0], "UTF-8");
                if (!k.isEmpty() && !p.has(k)) {
                    p.put(k, t.length > 1 ? URLDecoder.decode(t[1], "UTF-8") : "");
                }
            }
            String route = path.startsWith("/miniapp/") ? path.substring(8) : path;
            if (route.endsWith("/goods_request_add")) {
                route = "/goods_request_add";
            }
            Object r;
            synchronized (this) {
                r = api(route, p, uploads);
            }
            if (r == null) {
                send(ex, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, r instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                        r.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** Request parameters: a JSON body, a form body or multipart text fields (files go to uploads). */
    static JSONObject params(byte[] body, String ct, Map<String, byte[]> uploads) throws Exception {
        JSONObject p = new JSONObject();
        if (ct.startsWith("multipart/")) {
            String boundary = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int sep = part.indexOf("\r\n\r\n");
                if (sep < 0) {
                    continue;
                }
                String head = part.substring(0, sep), content = part.substring(sep + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=\"")) {
                    uploads.put(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), bytes);
                } else {
                    p.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
            return p;
        }
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.startsWith("{")) {
            return new JSONObject(s);
        }
        for (String kv : s.isEmpty() ? new String[0] : s.split("&")) {
            String[] t = kv.split("=", 2);
            String v = t.length > 1 ? URLDecoder.decode(t[1], "UTF-8") : "";
            p.put(URLDecoder.decode(t[0], "UTF-8"), v.startsWith("[") ? new JSONArray(v) : v.startsWith("{") ? new JSONObject(v) : v);
        }
        return p;
    }

    static final Map<String, String> PAGES = new HashMap<>();
    static {
        PAGES.put("/", "关于我们");
        PAGES.put("/service_protocol", "用户服务协议");
        PAGES.put("/service_privacy", "隐私政策");
        PAGES.put("/distribution_ruler", "分销规则");
        PAGES.put("/landowner_ruler", "房东规则");
        PAGES.put("/wechat/landowner_orders", "房东订单");
    }

    /** One placeholder image for every image path: a 64x64 solid light grey PNG. */
    static final byte[] PLACEHOLDER_PNG = png(64, 64, 0xD8D8D8);

    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            Deflater def = new Deflater();
            def.setInput(raw.toByteArray());
            def.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!def.finished()) {
                z.write(buf, 0, def.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws Exception {
        out.write(new byte[] {(byte) (d.length >> 24), (byte) (d.length >> 16), (byte) (d.length >> 8), (byte) d.length});
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(d);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(d);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ---- parameter helpers ----

    static int i(JSONObject p, String k, int def) {
        Object o = p.opt(k);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o instanceof String ? (int) Double.parseDouble(((String) o).trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int i(JSONObject p, String k) {
        return i(p, k, 0);
    }

    static double d(JSONObject p, String k) {
        Object o = p.opt(k);
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return o instanceof String ? Double.parseDouble(((String) o).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String s(JSONObject p, String k) {
        Object o = p.opt(k);
        return o == null || o == JSONObject.NULL ? "" : o.toString();
    }

    /** An int list from a JSON array, a comma-separated string or a single number. */
    static List<Integer> ints(JSONObject p, String k) {
        List<Integer> out = new ArrayList<>();
        Object o = p.opt(k);
        if (o instanceof JSONArray) {
            for (int j = 0; j < ((JSONArray) o).length(); j++) {
                out.add(((JSONArray) o).optInt(j));
            }
        } else if (o instanceof Number) {
            out.add(((Number) o).intValue());
        } else if (o instanceof String) {
            for (String t : ((String) o).split("[^0-9-]+")) {
                if (!t.isEmpty()) {
                    out.add(Integer.parseInt(t));
                }
            }
        }
        return out;
    }

    static JSONArray arr(JSONObject p, String k) throws Exception {
        Object o = p.opt(k);
        return o instanceof JSONArray ? (JSONArray) o : o instanceof String && ((String) o).startsWith("[") ? new JSONArray((String) o) : new JSONArray();
    }

    static JSONObject obj(JSONObject p, String k) throws Exception {
        Object o = p.opt(k);
        return o instanceof JSONObject ? (JSONObject) o : o instanceof String && ((String) o).startsWith("{") ? new JSONObject((String) o) : new JSONObject();
    }

    static <T> List<T> page(List<T> all, JSONObject p) {
        int count = i(p, "page_count", 0), from = (Math.max(1, i(p, "page", 1)) - 1) * Math.max(count, 0);
        if (count <= 0) {
            return all;
        }
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + count));
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("result", 0);
    }

    static JSONObject fail(int code) throws Exception {
        return new JSONObject().put("result", code);
    }

    /** The same objects without the server's own bookkeeping keys. */
    static JSONArray out(List<JSONObject> list, String... drop) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) {
            a.put(ShopData.copy(o, drop));
        }
        return a;
    }

    // ---- state helpers ----

    private User user(int uid) {
        if (uid < 1) {
            return null;
        }
        User u = users.get(uid);
        if (u == null) {
            u = new User();
            u.id = uid;
            u.name = data.root.optJSONObject("user").optString("name");
            u.yuanbo = data.root.optJSONObject("user").optInt("yuanbo");
            users.put(uid, u);
            if (u.yuanbo > 0) {
                try {
                    transactions.add(new JSONObject().put("id", nextId++).put("uid", uid).put("region_id", 0).put("datetime", now())
                            .put("dist_id", 0).put("value", u.yuanbo).put("type", 0));
                } catch (Exception ignored) {
                }
            }
        }
        return u;
    }

    private JSONObject member(User u) throws Exception {
        JSONObject m = new JSONObject().put("id", u.id).put("uid", u.id).put("name", u.name).put("buyed_count", u.buyed)
                .put("phone", u.phone).put("headimg", u.headimg).put("openid_app", u.openid).put("unionid", u.unionid)
                .put("openid_miniapp", "");
        return m.put("region", data.store(u.regionId));
    }

    private double stockOf(int region, int rcggid) {
        return stock.computeIfAbsent(region + ":" + rcggid, k -> data.grades.get(rcggid).optDouble("stock", 0));
    }

    private double left(int region, int rcggid, String exceptTemp) {
        double l = stockOf(region, rcggid);
        for (JSONObject lock : locks.values()) {
            if (lock.optInt("region_id") == region && !lock.optBoolean("settled") && !lock.optString("temp_id").equals(exceptTemp)) {
                for (JSONObject line : ShopData.list(lock.optJSONArray("datas"))) {
                    if (line.optInt("rcggid") == rcggid) {
                        l -= line.optDouble("count");
                    }
                }
            }
        }
        return l;
    }

    private JSONObject row(int region, JSONObject grade) throws Exception {
        int gid = data.gradeGoods.get(grade.optInt("id")).optInt("id");
        return data.row(grade, left(region, grade.optInt("id"), null), data.goods.get(gid).optInt("buyed") + sold.getOrDefault(gid, 0));
    }

    /** Region goods rows: filters ids, category_id, category_branch, label, type (freshness), flag 0 (on sale);
     *  group 1 gives one row per goods (grade_min 1: its cheapest grade) with count_grade. */
    private List<JSONObject> goodsRows(int region, JSONObject p, String extraKey) throws Exception {
        List<Integer> ids = ints(p, "ids");
        List<JSONObject> source = new ArrayList<>();
        if (!ids.isEmpty()) {
            for (int id : ids) {
                if (data.goods.containsKey(id)) {
                    source.add(data.goods.get(id));
                }
            }
        } else {
            source.addAll(data.goods.values());
        }
        int cat = i(p, "category_id"), branch = i(p, "category_branch"), label = i(p, "label"), type = i(p, "type"), flag = i(p, "flag");
        String key = s(p, "key").trim();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : source) {
            if (cat > 0 && g.optInt("category_id") != cat || branch > 0 && g.optInt("branch_id") != branch
                    || label > 0 && g.optInt("label") != label) {
                continue;
            }
            List<JSONObject> gs = new ArrayList<>();
            boolean named = key.isEmpty() || ShopData.contains(g.optString("name"), key) || ShopData.contains(g.optString("subname"), key);
            for (JSONObject gr : ShopData.list(g.optJSONArray("grades"))) {
                if ((flag < 0 || gr.optInt("flag") == 0) && (type <= 0 || gr.optInt("type") == type)
                        && (extraKey == null || gr.optInt(extraKey) > 0) && (named || ShopData.contains(gr.optString("name"), key))) {
                    gs.add(gr);
                }
            }
            if (gs.isEmpty()) {
                continue;
            }
            if (i(p, "group", 1) == 1) {
                JSONObject pick = gs.get(0);
                for (JSONObject gr : gs) {
                    if (i(p, "grade_min", 1) == 1 && gr.optInt("price") < pick.optInt("price")) {
                        pick = gr;
                    }
                }
                rows.add(row(region, pick).put("count_grade", gs.size()));
            } else {
                for (JSONObject gr : gs) {
                    rows.add(row(region, gr));
                }
            }
        }
        return rows;
    }

    private JSONObject order(int id) {
        for (JSONObject o : orders) {
            if (o.optInt("id") == id && !o.optBoolean("deleted")) {
                return o;
            }
        }
        return null;
    }

    private void setPaid(JSONObject o) throws Exception {
        o.put("flag", 1);
        List<JSONObject> ex = ShopData.list(data.regions.get(o.optInt("region_id")).optJSONArray("expressers"));
        if (!ex.isEmpty() && o.optInt("expresser_id") < 1) {
            o.put("expresser_id", ex.get(o.optInt("id") % ex.size()).optInt("id"));
        }
    }

    private JSONObject coupon(JSONObject c) throws Exception {
        int flag = c.optInt("used") > 0 ? 1 : c.optInt("timeout") < now() ? 2 : 0;
        return ShopData.copy(c, "uid", "region_id").put("flag", flag);
    }

    private void addCoupon(int uid, int region, int denom, int limited, int type, int days) throws Exception {
        coupons.add(new JSONObject().put("id", nextId++).put("uid", uid).put("region_id", region).put("datetime", now())
                .put("timeout", now() + days * 86400).put("limited", limited).put("used", 0).put("denom", denom).put("type", type));
    }

    private JSONObject addMessage(int owner, int region, int from, int to, int type, String content) throws Exception {
        String key = owner + ":" + region;
        int t = Math.max(now(), chatClock.getOrDefault(key, 0) + 1);
        chatClock.put(key, t);
        JSONObject m = new JSONObject().put("id", nextId++).put("type", type).put("content", content).put("region_id", region)
                .put("datetime", t).put("uid_from", from).put("uid_to", to).put("owner", owner);
        messages.add(m);
        return m;
    }

    private JSONObject addTransaction(int uid, int region, int value, int type) throws Exception {
        JSONObject t = new JSONObject().put("id", nextId++).put("uid", uid).put("region_id", region).put("datetime", now())
                .put("dist_id", 0).put("value", value).put("type", type);
        transactions.add(t);
        return t;
    }

    private JSONObject cookery(JSONObject c) throws Exception {
        return ShopData.copy(c, "steps", "comprise");
    }

    // ---- the calls ----

    private Object api(String route, JSONObject p, Map<String, byte[]> uploads) throws Exception {
        int uid = i(p, "uid"), region = i(p, "region_id");
        User u = user(uid);
        JSONObject r = ok();
        switch (route) {
            // WeChat web sign-in (stand-in): any code gives a user derived from it
            case "/sns/oauth2/access_token": {
                // Any non-empty code is accepted here, and appid, secret and grant_type are
                // ignored; the same code always gives the same tokens, openid and unionid, because
                // all of them come from the code's hashCode. WeChat's real endpoint checks the
                // app's credentials, accepts a code only once, and answers an errcode for a code
                // it does not accept. Only the empty code takes the 40029 error branch.
                String code = s(p, "code");
                if (code.isEmpty()) {
                    return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
                }
                String h = String.format("%08x", code.hashCode());
                return new JSONObject().put("access_token", "at_" + h).put("expires_in", 7200).put("refresh_token", "rt_" + h)
                        .put("openid", "oWx" + h).put("scope", "snsapi_userinfo").put("unionid", "uWx" + h);
            }
            case "/sns/userinfo": {
                // The access_token is never read and this call never fails. Any openid gets a
                // profile, with a nickname built from the openid's last four characters and a
                // fixed location and head-image link. WeChat's real userinfo endpoint checks the
                // token and returns an errcode when the token is invalid or expired. An openid
                // made by the sign-in case above ("oWx" followed by the hash) maps back to that
                // case's unionid, so both calls agree on the user.
                String openid = s(p, "openid");
                String unionid = openid.startsWith("oWx") ? "uWx" + openid.substring(3) : "u" + openid;
                return new JSONObject().put("openid", openid).put("unionid", unionid)
                        .put("nickname", "微信用户" + openid.substring(Math.max(0, openid.length() - 4))).put("sex", 0)
                        .put("province", "广东").put("city", "深圳").put("country", "中国")
                        .put("headimgurl", "http://shop.example/images/head/" + openid + ".png").put("privilege", new JSONArray());
            }
            case "/login_app": {
                String unionid = s(p, "unionid"), openid = s(p, "openid_app");
                if (unionid.isEmpty() && openid.isEmpty()) {
                    return fail(1);
                }
                u = null;
                for (User x : users.values()) {
                    if (!unionid.isEmpty() ? unionid.equals(x.unionid) : openid.equals(x.openid)) {
                        u = x;
                    }
                }
                if (u == null) {
                    while (users.containsKey(nextUid)) {
                        nextUid++;
                    }
                    u = user(nextUid++);
                    u.unionid = unionid;
                    u.openid = openid;
                }
                if (u.regionId < 1) {
                    u.regionId = data.nearestRegion(d(p, "latitude"), d(p, "longitude"));
                }
                return r.put("data", member(u));
            }
            case "/apk_info":
                return ShopData.copy(data.root.optJSONObject("apk")).put("result", 0);
            case "/wxacode":
                return "https://shop.example/images/wxacode/r" + region + "_u" + uid + ".png";
            case "/token_coder":
                return r.put("token", String.format("lt%08x%d", (uid + ":" + region + ":" + s(p, "ts")).hashCode(), uid));

            // regions
            case "/region_nearby": {
                double lat = d(p, "latitude"), lng = d(p, "longitude");
                String key = s(p, "key").trim();
                List<JSONObject> list = new ArrayList<>();
                for (int id : data.regions.keySet()) {
                    JSONObject st = data.store(id);
                    if (key.isEmpty() || ShopData.contains(st.optString("name"), key) || ShopData.contains(st.optString("address"), key)) {
                        list.add(st.put("distance", (int) ShopData.distance(lat, lng, st.optDouble("latitude"), st.optDouble("longitude"))));
                    }
                }
                list.sort((a, b) -> Integer.compare(a.optInt("distance"), b.optInt("distance")));
                int count = i(p, "count");
                return r.put("datas", new JSONArray(count > 0 && count < list.size() ? list.subList(0, count) : list));
            }
            case "/region_data":
                return data.store(region) == null ? fail(1) : r.put("data", data.store(region));
            case "/region_used_add":
                if (u == null || data.store(region) == null) {
                    return fail(1);
                }
                u.visited.remove(region);
                u.visited.put(region, now());
                u.regionId = region;
                return r;
            case "/region_used_datas": {
                JSONArray a = new JSONArray();
                List<Integer> ids = new ArrayList<>(u == null ? Collections.emptySet() : u.visited.keySet());
                Collections.reverse(ids);
                for (int id : ids) {
                    a.put(data.store(id).put("visit_time", u.visited.get(id)));
                }
                return r.put("datas", a);
            }
            case "/visit": {
                if (u == null) {
                    return fail(1);
                }
                int from = i(p, "from_uid");
                if (from > 0 && from != uid && u.referredBy == 0 && user(from) != null) {
                    u.referredBy = from;
                    user(from).referrals++;
                }
                log.add(new JSONObject(p.toString()).put("call", route).put("datetime", now()));
                JSONObject st = data.regions.get(region);
                return r.put("flag_coupon", st != null && st.optInt("flag_coupon") > 0 && !u.newCoupon ? 1 : 0);
            }

            // catalogue (cdn)
            case "/goods/category_datas": {
                JSONArray a = new JSONArray();
                for (JSONObject c : ShopData.list(data.root.optJSONArray("categories"))) {
                    a.put(ShopData.copy(c, "branches"));
                }
                return r.put("datas", a);
            }
            case "/goods/goods_datas": {
                List<JSONObject> list = new ArrayList<>();
                List<Integer> ids = ints(p, "ids");
                for (int id : ids.isEmpty() ? new ArrayList<>(data.goods.keySet()) : ids) {
                    if (data.goods.containsKey(id)) {
                        list.add(ShopData.summary(data.goods.get(id)));
                    }
                }
                return r.put("datas", new JSONArray(page(list, p)));
            }
            case "/goods/goods_data": {
                JSONObject g = data.goods.get(i(p, "goods_id"));
                return g == null ? fail(1) : r.put("data", ShopData.summary(g).put("content", g.optString("content")).put("effect", g.optString("effect")));
            }
            case "/goods/processe_datas":
                return r.put("datas", data.root.optJSONArray("processes"));

            // region goods
            case "/category_datas": {
                JSONArray a = new JSONArray();
                for (JSONObject c : ShopData.list(data.root.optJSONArray("categories"))) {
                    JSONArray branches = new JSONArray();
                    int order = 0;
                    for (JSONObject b : ShopData.list(c.optJSONArray("branches"))) {
                        branches.put(new JSONObject().put("id", b.optInt("id")).put("name", b.optString("name")).put("order", ++order)
                                .put("category_id", c.optInt("id")));
                    }
                    a.put(new JSONObject().put("id", region * 100 + c.optInt("id")).put("category_id", c.optInt("id"))
                            .put("name", c.optString("name")).put("flag", 0).put("branch", branches));
                }
                r.put("datas", data.regions.containsKey(region) ? a : new JSONArray());
                if (i(p, "goods") == 1) {
                    int n = i(p, "goods_count", 9);
                    JSONArray goods = new JSONArray(), categoryGoods = new JSONArray();
                    for (int label = 1; label <= 5; label++) {
                        List<JSONObject> rows = goodsRows(region, new JSONObject().put("label", label), null);
                        for (JSONObject row : rows.subList(0, Math.min(n, rows.size()))) {
                            goods.put(row);
                        }
                    }
                    for (JSONObject c : ShopData.list(data.root.optJSONArray("categories"))) {
                        List<JSONObject> rows = goodsRows(region, new JSONObject().put("category_id", c.optInt("id")), null);
                        for (JSONObject row : rows.subList(0, Math.min(n, rows.size()))) {
                            categoryGoods.put(row);
                        }
                    }
                    r.put("goods", goods).put("category_goods", categoryGoods);
                }
                if (i(p, "prepbuy") > 0) {
                    r.put("prepbuy_datas", prepbuy(region, new JSONObject()));
                }
                if (i(p, "repurchase") > 0) {
                    r.put("repurchase_datas", repurchase(region, p));
                }
                if (i(p, "fellowbuy") > 0) {
                    r.put("fellow_buy_datas", new JSONArray(goodsRows(region, new JSONObject().put("group", 0), "fellow")));
                }
                return r;
            }
            case "/goods_datas":
                return r.put("datas", new JSONArray(page(goodsRows(region, p, null), p)));
            case "/goods_search": {
                String key = s(p, "key").trim();
                return key.isEmpty() ? fail(1).put("datas", new JSONArray())
                        : r.put("datas", new JSONArray(goodsRows(region, new JSONObject().put("key", key), null)));
            }
            case "/goods_request_add":
                log.add(new JSONObject(p.toString()).put("call", route).put("datetime", now()));
                return r;
            case "/goods_grade_datas": {
                List<Integer> ids = ints(p, "ids"), ics = ints(p, "ics");
                int flag = i(p, "flag");
                JSONArray rows = new JSONArray(), gifts = new JSONArray(), proc = new JSONArray();
                for (JSONObject gr : data.grades.values()) {
                    int gid = data.gradeGoods.get(gr.optInt("id")).optInt("id");
                    if ((ids.contains(gid) || ics.contains(gr.optInt("id"))) && (flag < 0 || gr.optInt("flag") == 0)) {
                        rows.put(row(region, gr));
                        JSONObject g = data.goods.get(gid);
                        for (JSONObject gift : ShopData.list(g.optJSONArray("gifts"))) {
                            if (gift.optInt("rcggid") == gr.optInt("id")) {
                                gifts.put(ShopData.copy(gift).put("flag", 0));
                            }
                        }
                        for (JSONObject pr : ShopData.list(g.optJSONArray("processes"))) {
                            if (pr.optInt("rcggid") == gr.optInt("id")) {
                                proc.put(ShopData.copy(pr).put("goods_id", gid).put("flag", 0));
                            }
                        }
                    }
                }
                r.put("datas", rows);
                if (i(p, "flag_gift") == 1) {
                    r.put("gift_datas", gifts);
                }
                if (i(p, "flag_processe") == 1) {
                    r.put("processe_datas", proc);
                }
                return r;
            }
            case "/goods_grade_data": {
                JSONObject gr = data.grades.get(i(p, "rcggid"));
                return gr == null ? fail(1) : r.put("data", row(region, gr));
            }
            case "/prepbuy_datas":
                return r.put("datas", prepbuy(region, p));
            case "/repurchase_datas":
                return r.put("datas", repurchase(region, p));

            // cart
            case "/shopcart_do": {
                JSONObject gr = data.grades.get(i(p, "rcggid"));
                if (u == null || gr == null) {
                    return fail(1);
                }
                JSONObject line = null;
                for (JSONObject l : cart) {
                    if (l.optInt("uid") == uid && l.optInt("region_id") == region && l.optInt("rcggid") == gr.optInt("id")) {
                        line = l;
                    }
                }
                if (line == null) {
                    line = new JSONObject().put("id", nextId++).put("uid", uid).put("region_id", region)
                            .put("goods_id", data.gradeGoods.get(gr.optInt("id")).optInt("id")).put("rcggid", gr.optInt("id")).put("count", 0.0);
                    cart.add(line);
                }
                double q = Math.round((line.optDouble("count") + d(p, "count")) * 1000) / 1000.0, max = d(p, "salemax");
                if (max > 0 && q > max) {
                    q = max;
                }
                if (q <= 0) {
                    cart.remove(line);
                    q = 0;
                }
                line.put("count", q);
                return r.put("count", q);
            }
            case "/shopcart_count":
            case "/shopcart_datas": {
                List<JSONObject> lines = new ArrayList<>();
                for (JSONObject l : cart) {
                    if (l.optInt("uid") == uid && l.optInt("region_id") == region) {
                        lines.add(l);
                    }
                }
                return route.equals("/shopcart_count") ? r.put("count", lines.size()) : r.put("datas", out(lines, "uid"));
            }

            // orders
            case "/order_goods_lock": {
                JSONArray lines = arr(p, "datas");
                String temp = s(p, "temp_id");
                if (u == null || temp.isEmpty() || lines.length() == 0) {
                    return fail(1);
                }
                for (JSONObject line : ShopData.list(lines)) {
                    if (!data.grades.containsKey(line.optInt("rcggid"))) {
                        return fail(1);
                    }
                    if (left(region, line.optInt("rcggid"), temp) < line.optDouble("count")) {
                        return fail(2);
                    }
                }
                locks.put(temp, new JSONObject().put("temp_id", temp).put("uid", uid).put("region_id", region).put("datas", lines)
                        .put("daytype", i(p, "daytype")).put("settled", false));
                return r;
            }
            case "/order_goods_unlock": {
                JSONObject lock = locks.get(s(p, "temp_id"));
                if (lock == null) {
                    return fail(1);
                }
                boolean settle = i(p, "optype") == 0;
                if (settle != lock.optBoolean("settled")) {
                    for (JSONObject line : ShopData.list(lock.optJSONArray("datas"))) {
                        String key = lock.optInt("region_id") + ":" + line.optInt("rcggid");
                        stock.put(key, stockOf(lock.optInt("region_id"), line.optInt("rcggid")) + (settle ? -1 : 1) * line.optDouble("count"));
                    }
                }
                if (settle) {
                    lock.put("settled", true);
                } else {
                    locks.remove(lock.optString("temp_id"));
                }
                return r;
            }
            case "/order_add": {
                JSONObject datas = obj(p, "datas"), time = obj(p, "express_time"), addr = obj(p, "address");
                JSONArray goods = datas.optJSONArray("goods");
                if (u == null || goods == null || goods.length() == 0 || data.store(region) == null) {
                    return fail(1);
                }
                int id = nextId++;
                LocalDateTime t = LocalDateTime.now();
                String num = String.format("%04d%02d%02d%02d%02d%02d%06d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
                        t.getMinute(), t.getSecond(), id);
                JSONObject o = new JSONObject().put("id", id).put("order_num", num).put("uid", uid).put("region_id", region)
                        .put("consignee", addr.optString("consignee")).put("address", addr.optString("address"))
                        .put("phone", addr.optString("phone")).put("latitude", addr.optDouble("latitude", 0))
                        .put("longitude", addr.optDouble("longitude", 0)).put("address_type", addr.optInt("type"))
                        .put("message", s(p, "message")).put("temp_id", s(p, "temp_id")).put("flag", 0).put("state", 0)
                        .put("pay_type", i(p, "pay_type")).put("coupon_id", i(p, "coupon_id")).put("area_id", i(p, "area_id"))
                        .put("fellow_id", datas.optInt("buy_type") == 1 ? id : 0).put("fellow_flag", 0)
                        .put("total_fee", datas.optInt("total_fee")).put("pay_fee", datas.optInt("pay_fee"))
                        .put("processe_fee", datas.optInt("processe_fee")).put("express_fee", datas.optInt("express_fee"))
                        .put("year", time.optInt("year")).put("month", time.optInt("month")).put("day", time.optInt("day"))
                        .put("hour", time.optInt("hour")).put("minute", time.optInt("minute")).put("datetime", now())
                        .put("bargained", 0).put("refunded", 0).put("expresser_id", i(p, "expresser_id"))
                        .put("items", goods).put("processe", datas.optJSONArray("processe")).put("gifts", datas.optJSONArray("gifts"));
                orders.add(o);
                if (i(p, "pay_type") != 0) {
                    setPaid(o);
                }
                u.buyed++;
                for (JSONObject line : ShopData.list(goods)) {
                    int gid = line.optInt("goods_id");
                    sold.put(gid, sold.getOrDefault(gid, 0) + (int) Math.ceil(line.optDouble("count")));
                    cart.removeIf(l -> l.optInt("uid") == uid && l.optInt("region_id") == region && l.optInt("rcggid") == line.optInt("rcggid"));
                }
                return r.put("order_num", num).put("order_id", id);
            }
            case "/order_payment": {
                for (JSONObject o : orders) {
                    if (o.optString("order_num").equals(s(p, "order_num")) && !s(p, "order_num").isEmpty()) {
                        // paySign is the hashCode of the order number plus the nonce, printed as
                        // hex, and prepayId is just "wx" in front of the order number. WeChat
                        // Pay's real payment parameters carry a prepay id issued by WeChat Pay and
                        // a signature computed with the merchant's key, which this payinfo lacks.
                        // An order becomes paid here only through pay_type at order_add or through
                        // markPaid.
                        String nonce = Long.toHexString(new Random().nextLong());
                        return r.put("payinfo", new JSONObject().put("appId", s(p, "appid")).put("partnerId", "1900000109")
                                .put("prepayId", "wx" + o.optString("order_num")).put("nonceStr", nonce).put("timeStamp", now())
                                .put("paySign", String.format("%08X", (o.optString("order_num") + nonce).hashCode())));
                    }
                }
                return fail(1);
            }
            case "/order_pay_check": {
                JSONObject o = order(i(p, "order_id"));
                if (o == null) {
                    return fail(4);
                }
                int flag = o.optInt("flag");
                boolean paid = flag >= 1 && flag <= 3;
                for (JSONObject c : coupons) { // a paid order's settlement uses its coupon
                    if (paid && c.optInt("id") == o.optInt("coupon_id") && c.optInt("used") == 0) {
                        c.put("used", now());
                    }
                }
                return fail(paid ? 0 : flag == 0 ? 2 : 1);
            }
            case "/region_expresser_notify":
            case "/order_cancel_notify":
                log.add(new JSONObject(p.toString()).put("call", route).put("datetime", now()));
                return r;
            case "/order_datas": {
                int flag = i(p, "flag", -1);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject o : orders) {
                    if (o.optInt("uid") == uid && !o.optBoolean("deleted") && (region < 1 || o.optInt("region_id") == region)
                            && (flag < 0 || o.optInt("flag") == flag)) {
                        list.add(0, o);
                    }
                }
                return r.put("datas", out(page(list, p), ORDER_INTERNAL)).put("timestamp", now())
                        .put("timeout", data.root.optInt("order_timeout", 1800));
            }
            case "/order_datas_region": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject o : orders) {
                    boolean slot = true;
                    for (String k : new String[] {"year", "month", "day", "hour", "minute"}) {
                        slot &= o.optInt(k) == i(p, k);
                    }
                    int f = o.optInt("flag");
                    if (slot && o.optInt("uid") == uid && o.optInt("region_id") == region && !o.optBoolean("deleted")
                            && (i(p, "flag") < 1 || f >= 1 && f <= 3)) {
                        list.add(o);
                    }
                }
                return r.put("datas", out(page(list, p), ORDER_INTERNAL));
            }
            case "/order_goods_datas": {
                JSONArray a = new JSONArray();
                for (int id : ints(p, "order_id")) {
                    JSONObject o = order(id);
                    for (JSONObject line : o == null ? new ArrayList<JSONObject>() : ShopData.list(o.optJSONArray("items"))) {
                        JSONObject gr = data.grades.get(line.optInt("rcggid"));
                        JSONObject item = gr == null ? new JSONObject().put("rcggid", line.optInt("rcggid")) : row(o.optInt("region_id"), gr);
                        a.put(item.put("order_id", id).put("goods_id", line.optInt("goods_id")).put("count", line.optDouble("count"))
                                .put("price", line.optInt("price")));
                    }
                }
                return r.put("datas", a);
            }
            case "/order_update": {
                JSONObject o = order(i(p, "order_id"));
                if (o == null || uid > 0 && o.optInt("uid") != uid) {
                    return fail(1);
                }
                o.put("flag", i(p, "flag", o.optInt("flag")));
                if (i(p, "comment") == 1) {
                    o.put("comment", 1);
                }
                return r;
            }
            case "/order_delete": {
                JSONObject o = order(i(p, "order_id"));
                if (o == null || uid > 0 && o.optInt("uid") != uid) {
                    return fail(1);
                }
                o.put("deleted", true);
                return r;
            }
            case "/order_comment_add": {
                JSONObject o = order(i(p, "order_id"));
                if (o == null || o.optInt("uid") != uid) {
                    return fail(1);
                }
                o.put("comments", new JSONObject().put("quality", i(p, "quality")).put("express", i(p, "express"))
                        .put("service", i(p, "service")).put("content", s(p, "content")).put("datetime", now()));
                return r;
            }
            case "/region_expresser_data": {
                JSONObject e = data.expressers.get(i(p, "expresser_id"));
                return e == null ? fail(1) : r.put("data", e);
            }

            // addresses, delivery areas, slots, pickup points
            case "/address_datas": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject a : addresses) {
                    if (a.optInt("uid") == uid) {
                        list.add(a);
                    }
                }
                list.sort((a, b) -> Integer.compare(b.optInt("used"), a.optInt("used")));
                return r.put("datas", out(list, "used"));
            }
            case "/address_add": {
                if (u == null || s(p, "consignee").isEmpty() || s(p, "phone").isEmpty() || s(p, "address").isEmpty()) {
                    return fail(1);
                }
                JSONObject a = new JSONObject().put("id", nextId++).put("uid", uid).put("region_id", region).put("flag", 0).put("used", nextId++);
                addresses.add(address(a, p));
                return r.put("id", a.optInt("id"));
            }
            case "/address_update": {
                for (JSONObject a : addresses) {
                    if (a.optInt("id") == i(p, "address_id")) {
                        if (p.has("consignee") || p.has("address") || p.has("phone")) {
                            address(a, p);
                        } else {
                            a.put("used", nextId++);
                        }
                        return r;
                    }
                }
                return fail(1);
            }
            case "/address_delete":
                return addresses.removeIf(a -> a.optInt("id") == i(p, "address_id")) ? r : fail(1);
            case "/areas_in_check": {
                double lat = d(p, "latitude"), lng = d(p, "longitude"), best = Double.MAX_VALUE;
                JSONObject zone = null;
                for (JSONObject a : data.areas.values()) {
                    double dist = ShopData.distance(lat, lng, a.optDouble("latitude"), a.optDouble("longitude"));
                    double rank = dist + (a.optInt("region_id") == region ? 0 : 1e7);
                    if (dist <= a.optDouble("radius") && rank < best && (i(p, "flag") < 0 || a.optInt("flag") == 0)) {
                        best = rank;
                        zone = a;
                    }
                }
                return zone == null ? fail(1) : r.put("data", ShopData.copy(zone, "latitude", "longitude", "radius"));
            }
            case "/express_datas": {
                JSONObject st = data.regions.get(region), slots = st == null ? null : st.optJSONObject("slots");
                if (slots == null) {
                    return fail(1).put("datas", new JSONArray());
                }
                String[] from = slots.optString("from").split(":"), to = slots.optString("to").split(":");
                JSONArray a = new JSONArray();
                int area = i(p, "area_id"), n = 0;
                for (int m = Integer.parseInt(from[0]) * 60 + Integer.parseInt(from[1]);
                        m <= Integer.parseInt(to[0]) * 60 + Integer.parseInt(to[1]); m += slots.optInt("step", 30)) {
                    a.put(new JSONObject().put("id", area * 100 + ++n).put("region_id", region).put("area_id", area)
                            .put("hour", m / 60).put("minute", m % 60));
                }
                return r.put("datas", a);
            }
            case "/region_store_datas":
                return r.put("datas", pickupStores(region, i(p, "flag")));
            case "/areas_data": {
                JSONObject a = data.areas.get(i(p, "raid"));
                return a == null ? fail(1) : r.put("data", new JSONObject().put("id", a.optInt("id")).put("name", a.optString("name")));
            }

            // coupons and balance
            case "/coupon_datas": {
                int flag = i(p, "flag"), limited = i(p, "limited", -1), usedToday = 0;
                boolean checkout = p.has("limited") || i(p, "today") == 1;
                int today = (int) LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject c : coupons) {
                    if (c.optInt("uid") != uid) {
                        continue;
                    }
                    if (c.optInt("used") >= today) {
                        usedToday++;
                    }
                    JSONObject view = coupon(c);
                    if (view.optInt("flag") == flag && (!checkout || limited < 0 || c.optInt("limited") * 100 <= limited)) {
                        list.add(view);
                    }
                }
                if (checkout) {
                    list.sort((a, b) -> Integer.compare(b.optInt("denom"), a.optInt("denom")));
                }
                return r.put("datas", new JSONArray(list)).put("types", data.root.optJSONArray("coupon_types"))
                        .put("today_limit", data.root.optInt("coupon_today_limit")).put("today_used", usedToday);
            }
            case "/coupon_update": {
                for (JSONObject c : coupons) {
                    if (c.optInt("id") == i(p, "coupon_id") && c.optInt("uid") == uid) {
                        c.put("used", i(p, "flag") == 1 ? now() : 0);
                        return r;
                    }
                }
                return fail(1);
            }
            case "/coupon_get_new": {
                JSONObject st = data.regions.get(region);
                if (u == null || st == null || st.optInt("flag_coupon") < 1) {
                    return fail(1);
                }
                if (u.newCoupon) {
                    return fail(2);
                }
                u.newCoupon = true;
                for (JSONObject c : ShopData.list(data.root.optJSONArray("new_user_coupons"))) {
                    addCoupon(uid, region, c.optInt("denom"), c.optInt("limited"), c.optInt("type"), c.optInt("days"));
                }
                return r;
            }
            case "/user_yuanbo_region_data":
                return r.put("data", new JSONObject().put("value", u == null ? 0 : u.yuanbo).put("distribution", u == null ? 0 : u.referrals))
                        .put("store_datas", i(p, "store") > 0 ? pickupStores(region, 0) : new JSONArray());
            case "/user_yuanbo_datas": {
                List<JSONObject> list = new ArrayList<>();
                int types = i(p, "types");
                for (JSONObject t : transactions) {
                    if (t.optInt("uid") == uid && (types <= 0 || t.optInt("type") == types)) {
                        list.add(0, t);
                    }
                }
                return r.put("datas", out(page(list, p), "uid"));
            }
            case "/user_yuanbo_subtract": {
                int value = i(p, "value");
                if (u == null || value <= 0) {
                    return fail(1);
                }
                if (value > u.yuanbo) {
                    return fail(3);
                }
                u.yuanbo -= value;
                addTransaction(uid, region, value, 3);
                return r.put("data", new JSONObject().put("value", u.yuanbo));
            }
            case "/user_exchange_coupon": {
                int type = i(p, "type"), count = i(p, "count"), cost = type * count * 100;
                if (u == null || type < 1 || count < 1) {
                    return fail(1);
                }
                if (cost > u.yuanbo) {
                    return fail(3);
                }
                u.yuanbo -= cost;
                addTransaction(uid, region, cost, 1);
                JSONObject ex = data.root.optJSONObject("exchange_coupon");
                for (int k = 0; k < count; k++) {
                    addCoupon(uid, region, type, 0, ex.optInt("type"), ex.optInt("days", 30));
                }
                return r.put("data", new JSONObject().put("value", u.yuanbo));
            }

            // recipes (cdn) and favourites
            case "/cookery/cookery_datas": {
                List<JSONObject> list = new ArrayList<>();
                List<Integer> ids = ints(p, "ids");
                String key = s(p, "key").trim();
                for (JSONObject c : data.cookerys.values()) {
                    boolean match;
                    if (p.has("ids")) {
                        match = ids.contains(c.optInt("id"));
                    } else if (p.has("goods_id")) {
                        match = false;
                        for (JSONObject part : ShopData.list(c.optJSONArray("comprise"))) {
                            match |= part.optInt("goods_id") == i(p, "goods_id");
                        }
                    } else if (!key.isEmpty()) {
                        match = ShopData.contains(c.optString("name"), key) || ShopData.contains(c.optString("subname"), key);
                    } else {
                        match = i(p, "type", -1) < 0 || c.optInt("type") == i(p, "type");
                        for (String group : new String[] {"type_health", "type_tast", "type_cuisine", "type_people", "type_health_cn",
                                "type_illness", "type_make", "type_season"}) {
                            if (p.has(group) && i(p, group, -1) >= 0) {
                                match &= ints(c, group).contains(i(p, group));
                            }
                        }
                    }
                    if (match) {
                        list.add(cookery(c));
                    }
                }
                return r.put("datas", new JSONArray(page(list, p)));
            }
            case "/cookery/cookery_data": {
                JSONObject c = data.cookerys.get(i(p, "cookery_id"));
                return c == null ? fail(1) : r.put("data", cookery(c));
            }
            case "/cookery/cookery_steps_datas": {
                JSONObject c = data.cookerys.get(i(p, "cookery_id"));
                JSONArray a = new JSONArray();
                for (JSONObject st : c == null ? new ArrayList<JSONObject>() : ShopData.list(c.optJSONArray("steps"))) {
                    a.put(ShopData.copy(st).put("id", c.optInt("id") * 100 + st.optInt("step")));
                }
                return r.put("datas", a);
            }
            case "/cookery/cookery_comprise_datas": {
                List<Integer> ids = p.has("ids") ? ints(p, "ids") : ints(p, "cookery_id");
                JSONArray a = new JSONArray();
                for (int id : ids) {
                    JSONObject c = data.cookerys.get(id);
                    for (JSONObject part : c == null ? new ArrayList<JSONObject>() : ShopData.list(c.optJSONArray("comprise"))) {
                        JSONObject g = data.goods.get(part.optInt("goods_id"));
                        if (g != null && (i(p, "type", -1) < 0 || part.optInt("type") == i(p, "type"))) {
                            a.put(ShopData.summary(g).put("goods_id", g.optInt("id")).put("cookery_id", id)
                                    .put("type", part.optInt("type")).put("content", part.optString("content")));
                        }
                    }
                }
                return r.put("datas", a);
            }
            case "/cookerys_add":
            case "/cookerys_delete":
                if (u == null || !data.cookerys.containsKey(i(p, "cookery_id"))) {
                    return fail(1);
                }
                u.favourites.remove(i(p, "cookery_id"));
                if (route.equals("/cookerys_add")) {
                    u.favourites.add(i(p, "cookery_id"));
                }
                return r;
            case "/cookerys_data":
                return r.put("data", new JSONObject().put("cookery_id",
                        u != null && u.favourites.contains(i(p, "cookery_id")) ? i(p, "cookery_id") : 0));
            case "/cookerys_datas": {
                List<Integer> ids = new ArrayList<>(u == null ? Collections.emptySet() : u.favourites);
                Collections.reverse(ids);
                JSONArray a = new JSONArray();
                for (int id : ids) {
                    a.put(new JSONObject().put("cookery_id", id));
                }
                return r.put("datas", a);
            }

            // lucky draw: one per user, region and day
            case "/lucky_result_data": {
                JSONObject d = draws.get(uid + ":" + region + ":" + LocalDate.now().toEpochDay());
                return d == null ? fail(1) : r.put("data", d);
            }
            case "/lucky_result_add": {
                int pos = i(p, "position");
                if (u == null || pos < 1 || pos > 3) {
                    return fail(1);
                }
                long day = LocalDate.now().toEpochDay();
                String key = uid + ":" + region + ":" + day;
                if (!draws.containsKey(key)) {
                    List<JSONObject> prizes = ShopData.list(data.root.optJSONArray("lucky_prizes"));
                    int total = 0;
                    for (JSONObject pr : prizes) {
                        total += pr.optInt("weight");
                    }
                    int pick = new Random(uid * 1000003L + day * 31 + pos).nextInt(Math.max(total, 1));
                    JSONObject prize = prizes.get(0);
                    for (JSONObject pr : prizes) {
                        if ((pick -= pr.optInt("weight")) < 0) {
                            prize = pr;
                            break;
                        }
                    }
                    int days = 1;
                    for (String k : draws.keySet()) {
                        days += k.startsWith(uid + ":" + region + ":") ? 1 : 0;
                    }
                    draws.put(key, new JSONObject().put("id", nextId++).put("position", pos).put("uid", uid).put("region_id", region)
                            .put("datetime", now()).put("days", days).put("result", prize.optInt("result")));
                    if (prize.optInt("notice_type", -1) >= 0) {
                        notices.add(new JSONObject().put("id", nextId++).put("uid", uid).put("region_id", region).put("flag", 0)
                                .put("datetime", now()).put("type", prize.optInt("notice_type")).put("request", 0).put("fromed", 0));
                    }
                }
                return r.put("data", draws.get(key));
            }
            case "/lucky_datas": {
                List<Integer> types = ints(p, "types");
                int request = i(p, "request", -1), flag = i(p, "flag", -1);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject n : notices) {
                    if (n.optInt("uid") == uid && n.optInt("region_id") == region && (request < 0 || n.optInt("request") == request)
                            && (flag < 0 || n.optInt("flag") == flag) && (types.isEmpty() || types.contains(n.optInt("type")))) {
                        list.add(0, n);
                    }
                }
                JSONArray names = new JSONArray();
                for (int k = 0; k < data.root.optJSONArray("lucky_types").length(); k++) {
                    names.put(new JSONObject().put("name", data.root.optJSONArray("lucky_types").optString(k)));
                }
                return r.put("datas", out(page(list, p), "uid", "region_id")).put("lucky_datas", names);
            }

            // customer service chat (staff uid 1)
            case "/service_datas": {
                int since = i(p, "datetime");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject m : messages) {
                    if (m.optInt("owner") == uid && m.optInt("region_id") == region && m.optInt("datetime") > since) {
                        list.add(0, m);
                    }
                }
                int count = i(p, "page_count");
                if (count > 0 && list.size() > count) {
                    list = list.subList(0, count);
                }
                return r.put("datas", out(list, "owner")).put("datetime", list.isEmpty() ? since : list.get(0).optInt("datetime"));
            }
            case "/service_add": {
                int from = i(p, "uid_from"), to = i(p, "uid_to", STAFF_UID);
                if (from < 1 || s(p, "content").isEmpty()) {
                    return fail(1);
                }
                return r.put("id", addMessage(from > 10 ? from : to, region, from, to, i(p, "type"), s(p, "content")).optInt("id"));
            }
            case "/service_add_photo": {
                int from = i(p, "uid_from"), to = i(p, "uid_to", STAFF_UID);
                if (from < 1 || uploads.isEmpty()) {
                    return fail(1);
                }
                for (Map.Entry<String, byte[]> f : uploads.entrySet()) {
                    String name = f.getKey().replaceAll(".*[/\\\\]", "");
                    files.put("/images/chats/" + name, f.getValue());
                    addMessage(from > 10 ? from : to, region, from, to, 1, name);
                }
                return r;
            }

            // landlord applications
            case "/landowner_request_data": {
                JSONObject l = landowners.get(uid + ":" + region);
                return l == null ? r : r.put("data", l);
            }
            case "/landowner_request_add": {
                if (u == null || s(p, "name").isEmpty() || s(p, "phone").isEmpty()) {
                    return fail(1);
                }
                if (landowners.containsKey(uid + ":" + region)) {
                    return fail(2);
                }
                int area = 0;
                for (JSONObject a : data.areas.values()) {
                    if (a.optInt("region_id") == region && a.optString("name").equals(s(p, "area_name"))) {
                        area = a.optInt("id");
                    }
                }
                landowners.put(uid + ":" + region, new JSONObject().put("uid", uid).put("region_id", region).put("name", s(p, "name"))
                        .put("area_name", s(p, "area_name")).put("phone", s(p, "phone")).put("datetime", now())
                        .put("datetime_confirm", 0).put("area_id", area).put("rate_num", 0).put("flag", 0));
                return r;
            }

            // suggestions and complaints: the member's own, newest first; the shop answers them (flag 1)
            case "/suggest_datas": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject c : suggests) {
                    if (c.optInt("uid") == uid) {
                        list.add(0, c);
                    }
                }
                return r.put("datas", out(page(list, p), "uid"));
            }
            case "/suggest_add":
                if (u == null || s(p, "content").trim().isEmpty()) {
                    return fail(1);
                }
                suggests.add(new JSONObject().put("id", nextId++).put("uid", uid).put("region_id", region).put("datetime", now())
                        .put("flag", 0).put("flag_result", 0).put("result", "").put("types", s(p, "types")).put("content", s(p, "content")));
                return r;
            default:
                return null;
        }
    }

    static final String[] ORDER_INTERNAL = {"items", "processe", "gifts", "deleted", "comments", "area_id"};

    private JSONObject address(JSONObject a, JSONObject p) throws Exception {
        for (String k : new String[] {"consignee", "phone", "address"}) {
            if (p.has(k)) {
                a.put(k, s(p, k));
            }
        }
        for (String k : new String[] {"latitude", "longitude"}) {
            if (p.has(k)) {
                a.put(k, d(p, k));
            }
        }
        return a.put("name", a.optString("address").split("-:")[0]);
    }

    private JSONArray pickupStores(int region, int flag) throws Exception {
        JSONArray a = new JSONArray();
        JSONObject st = data.regions.get(region);
        for (JSONObject s : st == null ? new ArrayList<JSONObject>() : ShopData.list(st.optJSONArray("stores"))) {
            if (flag < 0 || s.optInt("flag") == flag) {
                a.put(ShopData.copy(s).put("region_id", region));
            }
        }
        return a;
    }

    /** Presale rows: price is the presale price, shown against price_o. */
    private JSONArray prepbuy(int region, JSONObject p) throws Exception {
        List<JSONObject> rows = goodsRows(region, new JSONObject().put("group", 0), "prepbuy");
        for (JSONObject row : rows) {
            row.put("price", row.optInt("price_prep", row.optInt("price")));
        }
        return new JSONArray(page(rows, p));
    }

    private JSONArray repurchase(int region, JSONObject p) throws Exception {
        List<JSONObject> rows = goodsRows(region, new JSONObject().put("group", 0), "price_repur");
        for (JSONObject row : rows) {
            row.put("limited", row.optInt("repur_limited"));
        }
        return new JSONArray(page(rows, p));
    }
}
