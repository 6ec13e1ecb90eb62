/*
 * Builds goods rows with a GoodsDetailHolder, passing each row's Goods and the adapter's
 * ToggleListener to bindDetail. The base ItemActionListener is null here, so any callbacks go
 * through ToggleListener, which declares no methods.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.adapter.holder.GoodsDetailHolder;
import app.data.Goods;

public class ToggleItemAdapter extends ItemActionAdapter {

    public ToggleListener toggleListener = null;

    public interface ToggleListener {

    }

    public ToggleItemAdapter(Context context, LinkedList<Goods> items, int layoutRes, ToggleItemAdapter.ToggleListener toggleListener) {
        super(context, items, layoutRes, null);
        this.toggleListener = toggleListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsDetailHolder holder = null;
        View            view   = null;
        if (convertView == null) {
            holder = new GoodsDetailHolder(this.context, parent, this.layoutRes, position);
            view   = holder.itemView;
        } else {
            // The recycled view's tag must be a GoodsDetailHolder made by this adapter; itemView
            // is then pointed at the reused view.
            holder = (GoodsDetailHolder) convertView.getTag();
            holder.itemView = convertView;
            view   = convertView;
        }

        // data stays null only when the item list itself is null.
        Goods data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        holder.bindDetail(position, data, this.toggleListener);

        return view;
    }
}
