// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// an input tip, a place's point c_4, name d, district e (province, city and district) and street
// address g.
package c.a.a.c.g;

import com.amap.api.services.core.LatLonPoint;

public class c_2 {
    public LatLonPoint c_4;
    public String d;
    public String e;
    public String g;
}
