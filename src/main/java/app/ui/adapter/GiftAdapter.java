/*
 * Lists gift Skus with a check box each: a GiftHolder is reused or created per row, then filled
 * with the thumbnail, name, a value line and the selection state, while the adapter's
 * OnGiftCheckedListener is handed to every holder.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import net.renvodor.masses.R;
import app.adapter.holder.GiftHolder;
import app.data.Sku;

/**
 * 礼品列表适配器
 */
public class GiftAdapter extends BaseListAdapter<Sku> {
    public OnGiftCheckedListener listener = null;

    public interface OnGiftCheckedListener {
        void onItemChecked(int position, boolean isChecked);
    }

    public GiftAdapter(Context context, LinkedList<Sku> items, int layoutRes, OnGiftCheckedListener listener) {
        super(context, items, layoutRes);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftHolder holder = null;
        View      view      = null;
        if (convertView == null) {
            holder = new GiftHolder(this.context, parent, this.layoutRes, position);
            view   = holder.itemView;
        } else {
            holder          = (GiftHolder) convertView.getTag();
            holder.itemView = convertView;
            view            = convertView;
        }

        Sku data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        // Listener and position are set on every bind because a recycled holder may still carry
        // another row's position.
        holder.listener     = this.listener;
        holder.position     = position;
        holder.iconView.loadImage(data.thumbnailUrl, true, 0);
        holder.nameView.setText(data.name);
        String valueFlag         = holder.context.getResources().getString(R.string.goods_gift_value);
        String value             = String.valueOf(data.value);
        // The goods_gift_value template has {{a}} replaced by the value, and the description is
        // appended with no separator; value 50 gives the template with 50 in place, followed
        // directly by the description.
        String replaceValueTexts = valueFlag.replace("{{a}}", value);
        String contentText       = replaceValueTexts + data.description;
        holder.contentView.setText(contentText);
        holder.checkBox.setChecked(data.selected);
        holder.checkBox.setVisibility(data.disabled ? View.GONE : View.VISIBLE);

        return view;
    }
}
