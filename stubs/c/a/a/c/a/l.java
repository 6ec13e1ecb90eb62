// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the task that runs a POI search and tells its listener on the main looper: 1000 with the places,
// or 1900 with none when the data can't be read.
package c.a.a.c.a;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class l implements Runnable {
    public final m core;

    public l(m core) {
        this.core = core;
    }

    @Override
    public void run() {
        c.a.a.c.j.d result = null;
        int code = 1000;
        try {
            result = core.a();
        } catch (Exception ex) {
            Log.e("PoiSearch", "poi search failed: " + ex);
            code = 1900;
        }
        final c.a.a.c.j.d answer = result;
        final int rCode = code;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (core.d != null) {
                    core.d.a(answer, rCode);
                }
            }
        });
    }
}
