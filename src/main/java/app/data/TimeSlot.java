package app.data;

/**
 * Scroll event that the Bird*ScrollView/BirdListView widgets post as Message.obj (what 1001,
 * 1002 or 1003). viewId is the id the widget was given in viewId; enabled means the end of
 * the scroll range or list was reached.
 */
public class TimeSlot {
    public final int scrollX;
    public final int scrollY;
    public final int viewId;
    public final boolean enabled;

    public TimeSlot(int l, int t, int oldl, int oldt, int viewId, boolean enabled) {
        this.scrollX = l;
        this.scrollY = t;
        this.viewId = viewId;
        this.enabled = enabled;
    }
}
