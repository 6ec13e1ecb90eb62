package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.ExpressListHolder;
import app.data.TimeSlot2;

import java.util.LinkedList;

/**
 * Time slot row adapter: each item is a time slot shown by its label.
 */
public class TitleItemAdapter extends BaseListAdapter<TimeSlot2> {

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

        TimeSlot2 obj = items == null ? null : items.get(position);
        // The position and label are rewritten on every bind so that a recycled row never shows
        // the previous slot.
        holder.position = position;
        holder.nameView.setText(obj.label);

        return view;
    }

    public TitleItemAdapter(Context ctx, LinkedList<TimeSlot2> data, int resId) {
        super(ctx, data, resId);
    }
}
