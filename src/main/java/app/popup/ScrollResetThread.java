package app.popup;

import net.renvodor.masses.widget.BirdHScrollView;

/**
 * Scrolls the given view back to its start on the UI thread after delayMs. The sleep runs off the
 * UI thread.
 */
public class ScrollResetThread extends Thread {

    public final CookeryPopup popup;
    public final int delayMs;
    public final BirdHScrollView scrollView;

    public ScrollResetThread(CookeryPopup popup,
                      int delayMs,
                      BirdHScrollView scrollView) {
        this.popup = popup;
        this.delayMs = delayMs;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delayMs);
            // The scroll view may only be touched on the UI thread, so the work is posted through
            // the currentActivity activity.
            popup.app.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollBy(0, 0);
                    scrollView.scrollTo(0, 0);
                }
            });
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
    }
}
