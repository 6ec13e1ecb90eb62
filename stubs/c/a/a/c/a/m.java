// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the POI search's core, its query, its bound a_5 and its listener d; a() finds one page of places.
package c.a.a.c.a;

import android.content.Context;

import java.io.IOException;

public class m implements c.a.a.c.h.c_2 {
    public Context context;
    public c.a.a.c.j.e.b_2 query;
    public c.a.a.c.j.e.c_2 a_5;
    public c.a.a.c.j.e.a_2 d;

    public m(Context context, c.a.a.c.j.e.b_2 query) {
        this.context = context;
        this.query = query;
    }

    @Override
    public c.a.a.c.j.d a() throws IOException {
        return PoiData.searchPoi(query, a_5);
    }
}
