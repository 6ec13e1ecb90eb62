// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the input tip search. Its request a (a c.a.a.c.a.j) holds the listener; the app runs it as a
// c.a.a.c.a.i task on the search executor, and the tips reach the listener on the main looper.
package c.a.a.c.g;

import android.content.Context;

import java.util.List;

public class a_2 {
    public c.a.a.c.h.b_2 a;

    public a_2(Context context, b_2 query) {
        a = new c.a.a.c.a.j(context, query);
    }

    /** Told the tips for a keyword, best match first. */
    public interface a_3 {
        void a(List<c_2> tips, int rCode);
    }
}
