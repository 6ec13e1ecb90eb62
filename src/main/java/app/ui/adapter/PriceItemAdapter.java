package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.adapter.holder.GoodsSaleHolder;
import app.data.Goods;

public class PriceItemAdapter extends ItemActionAdapter {
    public boolean showDivider   = false;
    /**
     * These defaults are always overwritten by the constructor.
     */
    public int     itemWidth     = 120;
    public int     itemPadding   = 0;
    public int     itemVisibility = View.GONE;

    /**
     * showDivider comes before layoutRes, and itemPadding before itemWidth. The ints are easy to
     * swap by mistake.
     */
    public PriceItemAdapter(Context context, LinkedList<Goods> items, boolean showDivider, int layoutRes,
                            int itemPadding, int itemWidth, int itemVisibility, ItemActionListener listener) {
        super(context, items, layoutRes, listener);
        this.itemVisibility = itemVisibility;
        this.itemWidth      = itemWidth;
        this.showDivider    = showDivider;
        this.itemPadding    = itemPadding;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsSaleHolder holder = null;
        if (convertView == null) {
            // Only a row created fresh at position 0 uses itemPadding as its layout resource.
            // Recycled views keep whatever layout they were inflated with.
            int layoutRes = this.layoutRes;
            if (position == 0) {
                layoutRes = this.itemPadding;
            }
            holder = new GoodsSaleHolder(this.context, parent, layoutRes, position);
            convertView = holder.itemView;
        } else {
            holder = (GoodsSaleHolder) convertView.getTag();
            holder.itemView = convertView;
        }

        Goods data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        // Divider, visibility, width and listener are passed on every bind, because a recycled row
        // may have shown another item.
        holder.bindSale(position, data, this.showDivider, this.itemVisibility, this.itemWidth, this.listener);

        return convertView;
    }
}
