// Stand-in for androidx.appcompat.app.AppCompatActivity, which the app's BaseActivity extends
// (androidx appcompat is not served here): the platform Activity as it is.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Plain Activity here, without the support action bar.
 */
public class AppCompatActivity extends Activity {
}
