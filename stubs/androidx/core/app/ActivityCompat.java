// Stand-in for androidx.core.app.ActivityCompat (androidx is not served here): only the permission
// request the app calls, passed on to the platform Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Calls the platform method on every API level. The real class has its own path below Android
     * 6.0.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
