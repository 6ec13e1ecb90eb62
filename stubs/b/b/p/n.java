// Stand-in for AppCompatImageView under the obfuscated name b.b.p.n that the app's BirdImageView
// extends (androidx appcompat is not served here): the platform ImageView.
package b.b.p;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class n extends ImageView {

    public n(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
