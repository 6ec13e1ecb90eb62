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
    
    public OnIndexClickListener clickListener;
    public int itemWidth = 120;
    public int leftOffset = 0;

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        CookeryAddHolder holder;

        // A recycled row is reused only when neither it nor this position is the first row, whose
        // layout differs.
        if(convertView == null || position == 0 || ((CookeryAddHolder)convertView.getTag()).position == 0) {
            // Here layoutRes holds the constructor's resOffset and is used as the layout:
            // leftOffset for the first row and resOffset for the rest.
            int padding = position == 0 ? leftOffset : layoutRes;
            holder = new CookeryAddHolder(context, viewGroup, padding, position);
            view = holder.itemView;
        } else {
            holder = (CookeryAddHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        Cookery obj = items == null ? null : items.get(position);

        holder.bindCookery(position, obj, 10, itemWidth, clickListener);
        
        return view;
    }

    public SizedClickableAdapter(Context ctx, LinkedList<Cookery> data, int resOffset, int leftOffset, int itemWidth, OnIndexClickListener clickListener) {
        // The parent's OnItemClickListener is null; clicks go to clickListener, and itemWidth
        // replaces the default of 120.
        super(ctx, data, resOffset, null);
        this.clickListener = clickListener;
        this.itemWidth = itemWidth;
        this.leftOffset = leftOffset;
    }
}
