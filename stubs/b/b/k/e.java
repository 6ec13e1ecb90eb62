// Stand-in for AppCompatActivity under the obfuscated name b.b.k.e that the app's BaseActivity
// extends (androidx appcompat is not served here): the platform Activity as it is.
package b.b.k;

import android.app.Activity;

public class e extends Activity {
}
