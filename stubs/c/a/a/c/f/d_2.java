// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the geocode search. a(query) reverse geocodes a point off the calling thread and hands the result
// to the listener set on its core (c.a.a.c.a.h.b), on the main looper.
package c.a.a.c.f;

import android.content.Context;

public class d_2 {
    public c.a.a.c.h.a_2 a_5;

    public d_2(Context context) {
        a_5 = new c.a.a.c.a.h(context);
    }

    public void a(f query) {
        a_5.a(query);
    }

    /** Told the result of a reverse geocode (f) or of a forward geocode (g, never asked for). */
    public interface a_2 {
        void f(g result, int rCode);

        void g(c_2 result, int rCode);
    }
}
