// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the SDK's error logger, Y(throwable, class, method).
package a.a.a.a;

import android.util.Log;

public class a_2 {

    public static void Y(Throwable e, String className, String method) {
        Log.e(className, method + ": " + e);
    }
}
