// Stand-in for androidx.appcompat.widget.AppCompatTextView, which the app's text widgets extend
// (androidx appcompat is not served here): the platform TextView.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Only the three-argument constructor, and no tinting.
 */
public class AppCompatTextView extends TextView {

    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
