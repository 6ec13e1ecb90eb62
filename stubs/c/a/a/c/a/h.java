// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the geocode search's core. a(query) reverse geocodes on the search executor and tells the
// listener b on the main looper: 1000 with the address, or 1900 with none when the data can't be read.
package c.a.a.c.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class h implements c.a.a.c.h.a_2 {
    public Context context;
    public c.a.a.c.f.d_2.a_2 b;

    public h(Context context) {
        this.context = context;
    }

    @Override
    public void a(final c.a.a.c.f.f query) {
        f.a().b.execute(new Runnable() {
            @Override
            public void run() {
                c.a.a.c.f.g result = null;
                int code = 1000;
                try {
                    result = PoiData.regeocode(query);
                } catch (Exception ex) {
                    Log.e("GeocodeSearch", "regeocode failed: " + ex);
                    code = 1900;
                }
                final c.a.a.c.f.g answer = result;
                final int rCode = code;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (b != null) {
                            b.f(answer, rCode);
                        }
                    }
                });
            }
        });
    }
}
