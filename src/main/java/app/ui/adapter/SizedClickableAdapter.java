/*
 * Horizontal Cookery list whose first row uses a different layout from the rest. Rows are bound
 * through CookeryAddHolder with a fixed width and the adapter's own index listener; the parent's
 * click listener is left null. A recycled view is taken over only when both the view and the
 * target row are not the first row.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.CookeryAddHolder;
import app.data.Cookery;

import java.util.LinkedList;

/**
 * 自定义尺寸ListView Adapter
 *
 */


public class SizedClickableAdapter extends ClickableAdapter {

    public interface OnIndexClickListener {
        void onItemSelected(int position);
    }
    
    /**
     * Passed to every bindCookery call in place of the parent's listener.
     */
    public OnIndexClickListener clickListener;
    /**
     * Default width; the constructor always overwrites it.
     */
    public int itemWidth = 120;
    public int firstLayoutRes = 0;

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        CookeryAddHolder holder;

        // A recycled row is reused only when neither it nor this position is the first row, whose
        // layout differs.
        if(convertView == null || position == 0 || ((CookeryAddHolder)convertView.getTag()).position == 0) {
            // The first row is inflated from firstLayoutRes and the rest from layoutRes.
            int layout = position == 0 ? firstLayoutRes : layoutRes;
            holder = new CookeryAddHolder(context, viewGroup, layout, position);
            view = holder.itemView;
        } else {
            holder = (CookeryAddHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        Cookery obj = items == null ? null : items.get(position);

        // itemWidth and clickListener go to the holder on every bind, so changes to either field
        // apply on the next redraw.
        holder.bindCookery(position, obj, 10, itemWidth, clickListener);
        
        return view;
    }

    public SizedClickableAdapter(Context ctx, LinkedList<Cookery> data, int layoutRes, int firstLayoutRes, int itemWidth, OnIndexClickListener clickListener) {
        // Passes null as the parent's listener, because this class's getView never uses it.
        super(ctx, data, layoutRes, null);
        this.clickListener = clickListener;
        this.itemWidth = itemWidth;
        this.firstLayoutRes = firstLayoutRes;
    }
}
