/*
 * Carries one scroll report from a scrolling widget to a Handler: the new horizontal and vertical
 * offsets, which widget sent it, and whether it hit the end. All fields are final, so a posted
 * event cannot change after it is built.
 */
package app.data;

/**
 * Scroll event that the Bird*ScrollView/BirdListView widgets post as Message.obj (what 1001,
 * 1002 or 1003). viewId is the widget's own viewId; reachedEnd means the end of
 * the scroll range or list was reached.
 */
public class ScrollEvent {
    public final int scrollX;
    public final int scrollY;
    public final int viewId;
    public final boolean reachedEnd;

    public ScrollEvent(int l, int t, int oldl, int oldt, int viewId, boolean reachedEnd) {
        this.scrollX = l;
        this.scrollY = t;
        this.viewId = viewId;
        this.reachedEnd = reachedEnd;
    }
}
