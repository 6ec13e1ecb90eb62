// Stand-in for the app's back end (not the real one): the seed data of the stand-in server, read from
// one data file (stores, catalogue, recipes ...), with the read-only look-ups the server answers from.
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopData {
    /** Data file path, relative to the project root; the system property shop.data overrides it. */
    public static final String DEFAULT_PATH = "stubs/server/shop-data.json";

    public final JSONObject root;
    public final Map<Integer, JSONObject> regions = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> areas = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> expressers = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> goods = new LinkedHashMap<>();
    /** Grade (rcggid) to its grade object; gradeGoods maps it to its goods. */
    public final Map<Integer, JSONObject> grades = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> gradeGoods = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> cookerys = new LinkedHashMap<>();

    public static ShopData load() {
        String path = System.getProperty("shop.data", DEFAULT_PATH);
        try {
            return new ShopData(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the stand-in server's data file " + path, e);
        }
    }

    public ShopData(JSONObject root) throws Exception {
        this.root = root;
        for (JSONObject r : list(root.optJSONArray("regions"))) {
            regions.put(r.optInt("id"), r);
            for (JSONObject a : list(r.optJSONArray("areas"))) {
                a.put("region_id", r.optInt("id"));
                areas.put(a.optInt("id"), a);
            }
            for (JSONObject e : list(r.optJSONArray("expressers"))) {
                expressers.put(e.optInt("id"), e);
            }
        }
        for (JSONObject g : list(root.optJSONArray("goods"))) {
            goods.put(g.optInt("id"), g);
            for (JSONObject gr : list(g.optJSONArray("grades"))) {
                grades.put(gr.optInt("id"), gr);
                gradeGoods.put(gr.optInt("id"), g);
            }
        }
        for (JSONObject c : list(root.optJSONArray("cookerys"))) {
            cookerys.put(c.optInt("id"), c);
        }
    }

    public static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) {
                out.add(a.optJSONObject(i));
            }
        }
        return out;
    }

    /** A copy of o without the given keys. */
    public static JSONObject copy(JSONObject o, String... drop) throws Exception {
        JSONObject c = new JSONObject(o.toString());
        for (String k : drop) {
            c.remove(k);
        }
        return c;
    }

    /** The region as the app's Store object. */
    public JSONObject store(int regionId) throws Exception {
        JSONObject r = regions.get(regionId);
        return r == null ? null : copy(r, "slots", "areas", "stores", "expressers");
    }

    /** Meters between two points (haversine). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The nearest region to a point, or the first one. */
    public int nearestRegion(double lat, double lng) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (JSONObject r : regions.values()) {
            double d = distance(lat, lng, r.optDouble("latitude"), r.optDouble("longitude"));
            if (d < bestD) {
                bestD = d;
                best = r.optInt("id");
            }
        }
        return best;
    }

    /** The goods' catalogue summary (cdn GoodsSummary). */
    public static JSONObject summary(JSONObject g) throws Exception {
        JSONObject s = new JSONObject();
        for (String k : new String[] {"id", "name", "subname", "type", "icon"}) {
            s.put(k, g.opt(k));
        }
        return s;
    }

    /** One region goods row (GoodsRow) for a grade, with the stock left and the sold count. */
    public JSONObject row(JSONObject grade, double stockLeft, int buyed) throws Exception {
        JSONObject g = gradeGoods.get(grade.optInt("id"));
        JSONObject row = copy(grade, "stock", "prepbuy");
        row.put("name", (g.optString("name") + " " + grade.optString("name")).trim());
        row.put("rcggid", grade.optInt("id"));
        row.put("goods_id", g.optInt("id"));
        row.put("flag", grade.optInt("flag", 0));
        row.put("count", stockLeft);
        row.put("count_grade", g.optJSONArray("grades").length());
        row.put("label", g.optInt("label"));
        row.put("goods_label", g.optInt("goods_label"));
        row.put("supplier_id", grade.optInt("supplier_id", 1));
        row.put("land_rate", grade.optInt("land_rate", 100));
        row.put("buyed", buyed);
        for (String k : new String[] {"start_hour", "start_minute", "end_hour", "end_minute"}) {
            row.put(k, grade.optInt(k, 0));
        }
        return row;
    }

    public static boolean contains(String text, String key) {
        return text != null && key != null && key.length() > 0 && text.contains(key);
    }
}
