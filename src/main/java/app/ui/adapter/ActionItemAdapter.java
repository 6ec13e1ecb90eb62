/*
 * Builds goods rows for a list view: each row reuses or creates a GoodsItemHolder, looks up the
 * Goods at the row's position and hands it, with the shared ItemActionListener, to the holder's
 * bindBase.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.adapter.holder.GoodsItemHolder;
import app.data.Goods;

/**
 * 点击事件列表适配器
 */
public class ActionItemAdapter extends ItemActionAdapter {
    public ActionItemAdapter(Context context, LinkedList<Goods> items, int layoutRes, ItemActionListener listener) {
        super(context, items, layoutRes, listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsItemHolder holder = null;
        View            view   = null;
        if (convertView == null) {
            holder = new GoodsItemHolder(this.context, parent, this.layoutRes, position);
            view   = holder.itemView;
        } else {
            // A recycled row's tag is cast back to GoodsItemHolder, so only views made by this
            // adapter may be passed back in.
            holder          = (GoodsItemHolder) convertView.getTag();
            holder.itemView = convertView;
            view            = convertView;
        }

        Goods data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        holder.bindBase(position, data, this.listener);

        return view;
    }
}
