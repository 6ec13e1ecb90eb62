/*
 * Renders Transaction rows through DistribHolder. Each row shows the amount in units of 100 to two
 * decimals, the date text and the type name, with the type name coloured by transaction type.
 * Holders are reused from the recycled view's tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.DistribHolder;
import app.data.Transaction;
import app.net.http.AppUtils;

import java.util.LinkedList;

import net.renvodor.masses.R;

/**
 * 金额列表适配器
 *
 */


public class AmountAdapter extends BaseListAdapter<Transaction> {

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        DistribHolder holder;

        if(convertView == null) {
            holder = new DistribHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (DistribHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        Transaction obj = items == null ? null : items.get(position);

        double value = obj.value;
        int colorRes = R.color.cr_green;

        // Types 1, 2, 3 and 6 are shown in orange with the sign flipped; all other types stay
        // green with the stored sign.
        if(obj.type == 1 || obj.type == 2 || obj.type == 3 || obj.type == 6) {
            colorRes = R.color.cr_orange;
            value = -1 * obj.value;
        }

        // Dividing the double by 100 scales the stored value; type 2 with value 1250 becomes
        // -1250, then -12.5, and is formatted with 2 decimals.
        String fmt = AppUtils.formatDecimal(value / 100, 2);
        holder.valueView.setText(fmt);
        holder.datetimeView.setText(obj.dateText);
        holder.typeView.setText(obj.typeName);
        holder.typeView.setTextColor(holder.context.getResources().getColor(colorRes));

        return view;
    }

    public AmountAdapter(Context ctx, LinkedList<Transaction> data, int resId) {
        super(ctx, data, resId);
    }
}
