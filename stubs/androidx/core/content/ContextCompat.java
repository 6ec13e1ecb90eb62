// Stand-in for androidx.core.content.ContextCompat (androidx is not served here): only the
// permission check the app calls, answered by the platform Context.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
