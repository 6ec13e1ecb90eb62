// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// a reverse geocode query, a point, a radius in metres and the coordinate type.
package c.a.a.c.f;

import com.amap.api.services.core.LatLonPoint;

public class f {
    public LatLonPoint point;
    public float radius;
    public String latLonType;

    public f(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }
}
