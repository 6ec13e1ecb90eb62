/*
 * Binds ConsigneeAddress rows through AddressEditHolder instead of the parent's holder, passing
 * the adapter's listener along with each position and item. The recycling pattern is the same as
 * the parent's: a new holder when there is no view to reuse, otherwise the holder stored in the
 * view's tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.AddressEditHolder;
import app.data.ConsigneeAddress;

import java.util.LinkedList;

public class AddressPickAdapter extends AddressAdapter {

    /**
     * The interface declares no methods, so the listener is only a typed reference handed to
     * bindWithListener.
     */
    public interface OnItemActionListener {

    }

    public OnItemActionListener listener;

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        AddressEditHolder holder;

        if(convertView == null) {
            holder = new AddressEditHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (AddressEditHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        ConsigneeAddress obj = items == null ? null : items.get(position);
        // Each bind passes the current listener, so a listener replaced later takes effect on the
        // next bind.
        holder.bindWithListener(position, obj, listener);

        return view;
    }


    public AddressPickAdapter(Context ctx, LinkedList<ConsigneeAddress> data, int resId, OnItemActionListener listener) {
        super(ctx, data, resId);
        this.listener = listener;
    }
}
