/*
 * Inflates a coupon row through BaseHolder and looks up its denomination, limit, type, timeout and
 * sign views. It has no bind method, so code that uses the holder fills all text and images itself
 * after construction.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;

public class CouponHolder extends BaseHolder {

    public TextView denomView;
    public TextView limitedView;
    public TextView typeView;
    public TextView timeoutView;
    public BirdImageView signView;

    public CouponHolder(Context context, ViewGroup parent, int layout, int pos) {
        super(context, parent, layout, pos);
        denomView = itemView.findViewById(R.id.coupon_tv_denom);
        limitedView = itemView.findViewById(R.id.coupon_tv_limited);
        typeView = itemView.findViewById(R.id.coupon_tv_type);
        timeoutView = itemView.findViewById(R.id.coupon_tv_timeout);
        signView = itemView.findViewById(R.id.coupon_img_sign);

        itemView.setTag(this);
    }
}
