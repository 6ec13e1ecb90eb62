// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the address of a point: formatted address b, province c, city d, district e and township f;
// all null when no known place lies within the query's radius.
package c.a.a.c.f;

public class e {
    public String b;
    public String c;
    public String d;
    public String e;
    public String f;
}
