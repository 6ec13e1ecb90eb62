/*
 * Builds goods rows with a GoodsTypeHolder: each row reuses or creates the holder, fetches the
 * Goods at its position and passes it to bindType; the constructor gives the base class a null
 * listener, so the item listener stays null.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.adapter.holder.GoodsTypeHolder;
import app.data.Goods;

public class CardItemAdapter extends ItemActionAdapter {

    public CardItemAdapter(Context context, LinkedList<Goods> items, int layoutRes) {
        super(context, items, layoutRes, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsTypeHolder holder = null;
        View            view   = null;
        if (convertView == null) {
            holder = new GoodsTypeHolder(this.context, parent, this.layoutRes, position);
            view   = holder.itemView;
        } else {
            // The recycled view's tag must be a GoodsTypeHolder made by this adapter.
            holder          = (GoodsTypeHolder) convertView.getTag();
            holder.itemView = convertView;
            view            = convertView;
        }

        Goods data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        holder.bindType(position, data);

        return view;
    }
}
