package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.adapter.holder.GoodsSaleHolder;
import app.data.Goods;

public class PriceItemAdapter extends ItemActionAdapter {
    public boolean showRepurchase = false;
    /**
     * These defaults are always overwritten by the constructor.
     */
    public int     itemWidth     = 120;
    public int     firstLayoutRes = 0;
    public int     imageRadius   = 8;

    /**
     * showRepurchase comes before layoutRes, and firstLayoutRes before itemWidth. The ints are easy
     * to swap by mistake.
     */
    public PriceItemAdapter(Context context, LinkedList<Goods> items, boolean showRepurchase, int layoutRes,
                            int firstLayoutRes, int itemWidth, int imageRadius, ItemActionListener listener) {
        super(context, items, layoutRes, listener);
        this.imageRadius    = imageRadius;
        this.itemWidth      = itemWidth;
        this.showRepurchase = showRepurchase;
        this.firstLayoutRes = firstLayoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsSaleHolder holder = null;
        if (convertView == null) {
            // Only a row created fresh at position 0 uses firstLayoutRes as its layout resource.
            // Recycled views keep whatever layout they were inflated with.
            int layoutRes = this.layoutRes;
            if (position == 0) {
                layoutRes = this.firstLayoutRes;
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

        // Repurchase flag, image radius, width and listener are passed on every bind, because a
        // recycled row may have shown another item.
        holder.bindSale(position, data, this.showRepurchase, this.imageRadius, this.itemWidth, this.listener);

        return convertView;
    }
}
