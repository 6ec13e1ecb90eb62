// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// a point, latitude b and longitude c_4.
package c.a.a.c.d;

public class b_2 {
    public double b;
    public double c_4;

    public b_2(double latitude, double longitude) {
        b = latitude;
        c_4 = longitude;
    }
}
