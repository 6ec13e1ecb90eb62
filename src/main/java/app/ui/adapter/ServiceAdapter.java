/*
 * List adapter that binds Service items into ProcessHolder rows and gives each holder the
 * adapter's OnCheckedListener and its row position. Rows are reused: a new holder is created only
 * when convertView is null, otherwise the holder is taken from the view's tag. Each item's
 * editable flag decides whether the price, check box and currency labels are shown.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.ProcessHolder;
import app.data.Service;
import app.net.http.AppUtils;

import java.util.LinkedList;

public class ServiceAdapter extends BaseListAdapter<Service> {
    public OnCheckedListener listener;

    /**
     * Passed to every holder, with the row position and the new checked state.
     */
    public interface OnCheckedListener{
        void onCheckedChanged(int position, boolean isChecked);
    }

    public ServiceAdapter(Context context, LinkedList<Service> items, int layoutRes, OnCheckedListener listener) {
        super(context, items, layoutRes);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProcessHolder holder;
        View view;
        if (convertView == null){
            holder = new ProcessHolder(context, parent, layoutRes, position);
            view = holder.itemView;
        } else {
            view = convertView;
            // Relies on ProcessHolder having stored itself as the view's tag when it was created.
            holder = (ProcessHolder)view.getTag();
            holder.itemView = view;
        }
        final Service item = items == null ? null : items.get(position);
        // Listener and position are reset on every bind, because a recycled holder may have served
        // another row.
        holder.listener = listener;
        holder.position = position;
        holder.iconView.loadImage(item.icon, true, 0);
        holder.nameView.setText(item.name);
        holder.contentView.setText(item.content);
        // The price is in fen and shows in yuan with its fraction, so 1999 shows as "19.99".
        holder.priceView.setText(AppUtils.formatPrice(item.price));

        // Set on every bind, so a recycled row does not keep the previous item's checked state.
        holder.checkBox.setChecked(item.checked);
        // Set on every bind, so a recycled row shows them again for an editable service.
        int shown = item.editable ? View.VISIBLE : View.GONE;
        holder.priceView.setVisibility(shown);
        holder.checkBox.setVisibility(shown);
        holder.moneyView.setVisibility(shown);
        holder.yuanView.setVisibility(shown);
        return view;
    }
}
