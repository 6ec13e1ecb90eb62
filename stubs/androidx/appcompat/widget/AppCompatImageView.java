// Stand-in for androidx.appcompat.widget.AppCompatImageView, which the app's BirdImageView extends
// (androidx appcompat is not served here): the platform ImageView.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Only the three-argument constructor, and no tinting.
 */
public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
