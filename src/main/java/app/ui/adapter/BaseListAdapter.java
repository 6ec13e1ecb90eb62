/*
 * Base adapter for the list adapters here: it holds the context, the layout resource used to
 * inflate rows, a selected position and a LinkedList of items. Subclasses supply getView, and
 * counts and lookups treat a null list as empty.
 */
package app.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.LinkedList;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    public int layoutRes = 0;
    public Context context;
    /**
     * -1 means no row is selected; SelectableListAdapter compares this to each position.
     */
    public int selectedPosition = -1;
    public LinkedList<T> items;

    public BaseListAdapter(Context ctx, LinkedList<T> data, int resId) {
        context = ctx;
        items = data;
        layoutRes = resId;
        selectedPosition = -1;
    }

    /**
     * idx must be an existing index; the list is then redrawn.
     */
    public void replaceItem(T item, int idx) {
        items.set(idx, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int i) {
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row gets id 0 unless a subclass overrides this, as SelectableListAdapter does.
        return 0;
    }

}
