/*
 * Builds fixed-size goods rows with a GoodsSaveHolder, handing each row's Goods, the item size and
 * the shared listener to bindSave.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.adapter.holder.GoodsSaveHolder;
import app.data.Goods;

/**
 * 大小固定列表适配器
 */
public class SizedItemAdapter extends ItemActionAdapter {
    /**
     * Defaults to 120 until the constructor replaces it with the caller's size.
     */
    public int itemSize = 120;

    public SizedItemAdapter(Context context, LinkedList<Goods> items, int layoutRes, int itemSize,
                            ItemActionListener listener) {
        super(context, items, layoutRes, listener);
        this.itemSize = itemSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsSaveHolder holder = null;
        if (convertView == null) {
            holder = new GoodsSaveHolder(this.context, parent, this.layoutRes, position);
            // convertView itself is returned below, so the fresh holder's view is stored back into
            // it.
            convertView = holder.itemView;
        } else {
            holder = (GoodsSaveHolder) convertView.getTag();
            holder.itemView = convertView;
        }

        Goods data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        // The literal 9 is passed on every bind, whatever the item size.
        holder.bindSave(position, data, 9, this.itemSize, this.listener);

        return convertView;
    }
}
