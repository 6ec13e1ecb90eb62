// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// a place (POI): id b, point h, title i, snippet (street address) j, district r and township s.
package c.a.a.c.d;

import com.amap.api.services.core.LatLonPoint;

public class c_2 {
    public String b;
    public LatLonPoint h;
    public String i;
    public String j;
    public String r = "";
    public String s = "";

    public c_2(String id, LatLonPoint point, String title, String snippet) {
        b = id;
        h = point;
        i = title;
        j = snippet;
    }
}
