// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the POI search's core, implemented by c.a.a.c.a.m.
package c.a.a.c.h;

import java.io.IOException;

public interface c_2 {
    c.a.a.c.j.d a() throws IOException;
}
