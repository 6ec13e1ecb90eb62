/*
 * Builds goods rows with a GoodsOldPriceViewHolder: each row reuses or creates the holder, looks
 * up the Goods at its position and gives it, with the shared ItemActionListener, to bindBase.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.adapter.holder.GoodsOldPriceViewHolder;
import app.data.Goods;

/**
 * 点击事件列表适配器
 */
public class ThumbItemAdapter extends ItemActionAdapter {
    public ThumbItemAdapter(Context context, LinkedList<Goods> items, int layoutRes, ItemActionListener listener) {
        super(context, items, layoutRes, listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsOldPriceViewHolder holder = null;
        View                    view   = null;
        if (convertView == null) {
            holder = new GoodsOldPriceViewHolder(this.context, parent, this.layoutRes, position);
            view   = holder.itemView;
        } else {
            // A recycled view's tag is cast back to GoodsOldPriceViewHolder, and its itemView is
            // reset to the view being reused.
            holder          = (GoodsOldPriceViewHolder) convertView.getTag();
            holder.itemView = convertView;
            view            = convertView;
        }

        Goods data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        // The listener is passed on each bind so a reused holder uses this adapter's callbacks.
        holder.bindBase(position, data, this.listener);

        return view;
    }
}
