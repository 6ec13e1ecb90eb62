/*
 * Builds goods rows with a GoodsStateHolder: each row reuses or creates the holder, takes the
 * Goods at its position and passes it to bindState; the constructor gives the base class a null
 * listener, so no item callbacks are wired.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.adapter.holder.GoodsStateHolder;
import app.data.Goods;

/**
 * 素色列表适配器
 */
public class PlainItemAdapter extends ItemActionAdapter {
    public PlainItemAdapter(Context context, LinkedList<Goods> items, int layoutRes) {
        super(context, items, layoutRes, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsStateHolder holder = null;
        View             view   = null;
        if (convertView == null) {
            holder = new GoodsStateHolder(this.context, parent, this.layoutRes, position);
            view   = holder.itemView;
        } else {
            // The recycled view's tag must be a GoodsStateHolder created by this adapter.
            holder          = (GoodsStateHolder) convertView.getTag();
            holder.itemView = convertView;
            view            = convertView;
        }

        Goods data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        holder.bindState(position, data);

        return view;
    }
}
