/*
 * Shows Location rows by name and address through StoreHolder. A new holder is built from
 * layoutRes when there is no view to reuse; otherwise the holder is taken from the view's tag and
 * its position is updated.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.StoreHolder;
import app.data.Location;

import java.util.LinkedList;

/**
 * 列表Adapter
 *
 */


public class ListItemAdapter extends BaseListAdapter<Location> {

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        StoreHolder holder;

        if(convertView == null) {
            holder = new StoreHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (StoreHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        Location obj = items == null ? null : items.get(position);

        // The position is reset so a recycled holder matches its new row.
        holder.position = position;
        holder.nameView.setText(obj.name);
        holder.addressView.setText(obj.address);

        return view;
    }

    public ListItemAdapter(Context ctx, LinkedList<Location> data, int resId) {
        super(ctx, data, resId);
    }
}
