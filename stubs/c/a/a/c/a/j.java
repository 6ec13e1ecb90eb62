// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the input tip search's core, its query and its listener b; a() finds the tips.
package c.a.a.c.a;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public class j implements c.a.a.c.h.b_2 {
    public Context context;
    public c.a.a.c.g.b_2 query;
    public c.a.a.c.g.a_2.a_3 b;

    public j(Context context, c.a.a.c.g.b_2 query) {
        this.context = context;
        this.query = query;
    }

    @Override
    public List<c.a.a.c.g.c_2> a() throws IOException {
        return PoiData.inputTips(query);
    }
}
