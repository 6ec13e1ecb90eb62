/*
 * Builds goods rows with a GoodsCountHolder, passing each row's Goods and the adapter's
 * SelectListener to bindCount. The base ItemActionListener is set to null, so selection callbacks
 * travel only through SelectListener, an interface that declares no methods.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.adapter.holder.GoodsCountHolder;
import app.data.Goods;

public class SelectItemAdapter extends ItemActionAdapter {

    public SelectListener selectListener = null;

    public interface SelectListener {

    }

    public SelectItemAdapter(Context context, LinkedList<Goods> items, int layoutRes, SelectItemAdapter.SelectListener selectListener) {
        super(context, items, layoutRes, null);
        this.selectListener = selectListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsCountHolder holder = null;
        View             view   = null;
        if (convertView == null) {
            holder = new GoodsCountHolder(this.context, parent, this.layoutRes, position);
            view   = holder.itemView;
        } else {
            // The tag of a recycled view must be a GoodsCountHolder, so views from other adapters
            // cannot be passed in.
            holder = (GoodsCountHolder) convertView.getTag();
            holder.itemView = convertView;
            view   = convertView;
        }

        Goods data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        holder.bindCount(position, data, this.selectListener);

        return view;
    }
}
