// Stand-in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout (androidx is not served here):
// a layout holding one child; pulling down while the child is at its top starts a refresh and tells
// the listener. Only the members the app uses.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public boolean refreshing;
    public OnRefreshListener listener;
    public float downY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        // Only sets the flag. Nothing is drawn, where the real layout shows or hides its spinner.
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return isPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && isEnabled() && !refreshing
                && ev.getY() - downY > 64 * getResources().getDisplayMetrics().density) {
            refreshing = true;
            if (listener != null) {
                listener.onRefresh();
            }
        }
        return true;
    }

    /** A downward move while enabled, not refreshing and with the child scrolled to its top. */
    public boolean isPull(MotionEvent ev) {
        // Any downward move counts. The real layout waits until the move exceeds the touch slop
        // before taking the gesture.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled() && !refreshing
                && ev.getY() > downY && (getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1));
    }
}
