// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// a POI search result, one page of places a in the query's order.
package c.a.a.c.j;

import java.util.ArrayList;

public class d {
    public e.b_2 query;
    public ArrayList<com.amap.api.services.core.PoiItem> a = new ArrayList<>();

    public d(e.b_2 query) {
        this.query = query;
    }
}
