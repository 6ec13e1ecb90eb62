/*
 * Fills CouponHolder rows from Coupon items. Each row shows the denomination, the limit text, the
 * type name and an expiry text built from string templates. An optional stamp image marks used or
 * expired coupons. Holders are reused from the recycled view's tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.holder.CouponHolder;
import app.data.Coupon;
import app.net.http.AppUtils;

import java.util.LinkedList;

import net.renvodor.masses.R;

public class CouponAdapter extends BaseListAdapter<Coupon> {

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        CouponHolder holder;

        if(convertView == null) {
            holder = new CouponHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (CouponHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        Coupon obj = items == null ? null : items.get(position);

        // The position is reset because a recycled holder still carries the position of its
        // previous row.
        holder.position = position;
        holder.denomView.setText(String.valueOf(obj.denom));
        String fmt = holder.context.getResources().getString(R.string.coupon_limited);
        // The {{a}} placeholder in the template takes the coupon's limited value.
        fmt = fmt.replace("{{a}}", String.valueOf(obj.limited));
        holder.limitedView.setText(fmt);

        holder.typeView.setText(obj.typeName);

        fmt = holder.context.getResources().getString(R.string.coupon_timeout);
        // Logs the timeout and current time at error level on every bind.
        Log.e("CouponViewHolder", "timeout=" + obj.timeout + ",sys=" + System.currentTimeMillis());

        String dts = AppUtils.formatDateTemplate(fmt, obj.timeout);
        holder.timeoutView.setText(dts);

        // Flag 1 selects the used stamp and flag 2 the expired stamp; any other flag leaves 0,
        // which hides the stamp.
        int imgRes = 0;
        if(obj.flag == 1) {
            imgRes = R.drawable.ic_coupon_used;
        } else if(obj.flag == 2) {
            imgRes = R.drawable.ic_coupon_timeout;
        }

        // Rows inflated without a stamp view skip this step.
        if(holder.signView != null) {
            holder.signView.setImageResource(imgRes);
            holder.signView.setVisibility(imgRes > 0 ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    public CouponAdapter(Context ctx, LinkedList<Coupon> data, int resId) {
        super(ctx, data, resId);
    }
}
