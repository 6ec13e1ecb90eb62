/*
 * Binds ConsigneeAddress items to AddressHolder rows. When no view is offered for reuse, a new
 * holder is built from layoutRes and its itemView becomes the row. Otherwise the holder is read
 * back from the recycled view's tag, pointed at that view and bound to the new position and item.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.AddressHolder;
import app.data.ConsigneeAddress;

import java.util.LinkedList;

/**
 * 地址列表适配器
 *
 */


public class AddressAdapter extends BaseListAdapter<ConsigneeAddress> {

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = null;
        AddressHolder holder;

        if(convertView == null) {
            holder = new AddressHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (AddressHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        // With a null items list the holder is bound with a null address.
        ConsigneeAddress obj = items == null ? null : items.get(position);
        holder.bind(position, obj);

        return view;
    }

    public AddressAdapter(Context ctx, LinkedList<ConsigneeAddress> data, int resId) {
        super(ctx, data, resId);
    }
}
