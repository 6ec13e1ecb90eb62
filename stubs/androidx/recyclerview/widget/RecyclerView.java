// Stand-in for androidx.recyclerview.widget.RecyclerView (androidx is not served here): only the
// nested types the app and the banner stand-in use, a ViewHolder and an Adapter that tells its
// observers when its data changed.
package androidx.recyclerview.widget;

import android.view.View;

import java.util.ArrayList;

/**
 * Not a ViewGroup here, unlike the real class.
 */
public class RecyclerView {

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public static abstract class AdapterDataObserver {
        public abstract void onChanged();
    }

    /**
     * Lacks the real Adapter's abstract create, bind and count methods.
     */
    public static abstract class Adapter<VH extends ViewHolder> {
        public final ArrayList<AdapterDataObserver> observers = new ArrayList<>();

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public void notifyDataSetChanged() {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) {
                observer.onChanged();
            }
        }
    }
}
