/*
 * Rows are bound through ExpressHolder, built from layoutRes or taken from the recycled view's
 * tag. Only the name view is set, to the label of the item.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.ExpressHolder;
import app.data.DayLabel;

import java.util.LinkedList;

/**
 * Date row adapter: each item is a DayLabel shown by its label.
 */
public class TextItemAdapter extends BaseListAdapter<DayLabel> {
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

        DayLabel obj = items == null ? null : items.get(position);
        // The position is reset so a reused holder reports its current row.
        holder.position = position;
        holder.nameView.setText(obj.label);

        return view;
    }

    public TextItemAdapter(Context ctx, LinkedList<DayLabel> data, int resId) {
        super(ctx, data, resId);
    }
}
