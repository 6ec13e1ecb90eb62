// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the task that runs an input tip request and tells its listener on the main looper: 1000 with the
// tips, or 1900 with none when the data can't be read.
package c.a.a.c.a;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class i implements Runnable {
    public final j request;

    public i(j request) {
        this.request = request;
    }

    @Override
    public void run() {
        List<c.a.a.c.g.c_2> tips = null;
        int code = 1000;
        try {
            tips = request.a();
        } catch (Exception ex) {
            Log.e("Inputtips", "input tips failed: " + ex);
            code = 1900;
        }
        final List<c.a.a.c.g.c_2> answer = tips;
        final int rCode = code;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (request.b != null) {
                    request.b.a(answer, rCode);
                }
            }
        });
    }
}
