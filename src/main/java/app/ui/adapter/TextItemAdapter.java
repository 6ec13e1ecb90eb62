package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.ExpressHolder;
import app.data.DayLabel;

import java.util.LinkedList;

/**
 * Extends the raw BaseListAdapter, so each item is cast to DayLabel; the constructor accepts only
 * a LinkedList<DayLabel>.
 */
public class TextItemAdapter extends BaseListAdapter {
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        ExpressHolder holder;
        if(convertView == null) {
            holder = new ExpressHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (ExpressHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        DayLabel obj = items == null ? null : (DayLabel)items.get(position);
        // The position is refreshed on every bind because a recycled holder keeps the position it
        // had before.
        holder.position = position;
        holder.nameView.setText(obj.label);

        return view;
    }

    public TextItemAdapter(Context ctx, LinkedList<DayLabel> data, int resId) {
        super(ctx, data, resId);
    }
}
