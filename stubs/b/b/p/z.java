// Stand-in for AppCompatTextView under the obfuscated name b.b.p.z that the app's text widgets
// extend (androidx appcompat is not served here): the platform TextView.
package b.b.p;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class z extends TextView {

    public z(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
