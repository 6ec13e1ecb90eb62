/*
 * Binds Cookery items to CookeryHolder rows and hands the adapter's click listener to each bind
 * along with the row position. A new holder is built from layoutRes when there is no view to
 * reuse; otherwise the holder comes from the view's tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.CookeryHolder;
import app.data.Cookery;

import java.util.LinkedList;

public class ClickableAdapter extends BaseListAdapter<Cookery> {

    /**
     * Callbacks receive only the row position; the item is looked up from items.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * SizedClickableAdapter sets this to null and uses its own listener instead.
     */
    public OnItemClickListener listener;

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        CookeryHolder holder;

        if(convertView == null) {
            holder = new CookeryHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (CookeryHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        Cookery obj = items == null ? null : items.get(position);
        holder.bind(position, obj, 0, listener);

        return view;
    }

    public ClickableAdapter(Context ctx, LinkedList<Cookery> data, int resId, OnItemClickListener listener) {
        super(ctx, data, resId);
        this.listener = listener;
    }
}
