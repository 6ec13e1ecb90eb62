// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the geocode search's core, implemented by c.a.a.c.a.h.
package c.a.a.c.h;

public interface a_2 {
    void a(c.a.a.c.f.f query);
}
