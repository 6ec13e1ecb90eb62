/*
 * Rows are bound through ExpressListHolder, created from layoutRes when there is no view to reuse
 * and otherwise read from the recycled view's tag. Each bind sets the holder position and the name
 * view to the label of the slot.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.ExpressListHolder;
import app.data.DeliveryTimeSlot;

import java.util.LinkedList;

/**
 * Time slot row adapter: each item is a time slot shown by its label.
 */
public class TitleItemAdapter extends BaseListAdapter<DeliveryTimeSlot> {

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        ExpressListHolder holder;

        if(convertView == null) {
            holder = new ExpressListHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (ExpressListHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        DeliveryTimeSlot obj = items == null ? null : items.get(position);
        // Updated on every bind because a recycled holder keeps the position of its previous row.
        holder.position = position;
        holder.nameView.setText(obj.label);

        return view;
    }

    public TitleItemAdapter(Context ctx, LinkedList<DeliveryTimeSlot> data, int resId) {
        super(ctx, data, resId);
    }
}
