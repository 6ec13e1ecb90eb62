/*
 * Category list adapter whose rows show a CategoryTree name in one of two states. The row at the
 * inherited selectedPosition gets state 1 and every other row gets state 0. Item ids come from the
 * tree ids rather than the base class's constant 0.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.CategoryHolder;
import app.data.CategoryTree;

import java.util.LinkedList;

public class SelectableListAdapter extends BaseListAdapter<CategoryTree> {

    @Override
    public long getItemId(int i) {
        // Returns 0 when the list is null or the entry at i is null.
        CategoryTree t = items == null ? null : items.get(i);
        return t == null ? 0 : t.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = null;
        CategoryHolder holder;

        if(convertView == null) {
            holder = new CategoryHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (CategoryHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        CategoryTree obj = items == null ? null : items.get(position);

        // Stays false on every row while selectedPosition is the default -1.
        boolean selected = this.selectedPosition == position;

        holder.nameView.setText(obj.name);
        holder.nameView.setState(selected ? 1 : 0);

        return view;
    }

    public SelectableListAdapter(Context ctx, LinkedList<CategoryTree> data, int resId){
        super(ctx, data, resId);
    }
}
