/*
 * List adapter that binds Store items into RegionHolder rows. It reuses the holder stored in a
 * recycled view's tag and creates one only when convertView is null.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.RegionHolder;
import app.data.Store;

import java.util.LinkedList;

public class StoreAdapter extends BaseListAdapter<Store> {

    public StoreAdapter(Context context, LinkedList<Store> items, int layoutRes) {
        super(context, items, layoutRes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RegionHolder holder;
        View view;
        if (convertView == null){
            holder = new RegionHolder(context, parent, layoutRes, position);
            view = holder.itemView;
        } else {
            view = convertView;
            // Relies on RegionHolder having stored itself as the view's tag when it was created.
            holder = (RegionHolder) view.getTag();
            holder.itemView = view;
        }
        final Store item = items == null ? null : items.get(position);

        holder.nameView.setText(item.name);
        // The note row shows the store's label field, not its note.
        holder.noteView.setText(item.label);
        // The check image shows only when buyCount is above 0 and featured is true; otherwise
        // INVISIBLE keeps its space in the layout.
        holder.checkImage.setVisibility(item.buyCount > 0 && item.featured ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
