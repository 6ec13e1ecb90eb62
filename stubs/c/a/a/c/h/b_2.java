// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the input tip search's core, implemented by c.a.a.c.a.j.
package c.a.a.c.h;

import java.io.IOException;
import java.util.List;

public interface b_2 {
    List<c.a.a.c.g.c_2> a() throws IOException;
}
