// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// a reverse geocode result, its address a.
package c.a.a.c.f;

public class g {
    public f query;
    public e a;

    public g(f query, e address) {
        this.query = query;
        a = address;
    }
}
