/*
 * Click handler for the coupon picker on the confirm screen. It closes the coupon dialog, then
 * either clears the coupon or applies the one whose row was tapped.
 */
package app.ui;

import android.view.View;

import app.data.Coupon;
import app.adapter.holder.BaseHolder;
import app.adapter.holder.CouponHolder;

import java.util.LinkedList;

import net.renvodor.masses.ConfirmActivity;
import net.renvodor.masses.R;

public class ConfirmCouponClickListener implements View.OnClickListener {
    public final ConfirmActivity activity;
    
    public ConfirmCouponClickListener(ConfirmActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        this.activity.couponDialog.dismiss();
        // A null view means no coupon: the coupon is removed, the label shows the not-used text,
        // and the arrow stays visible only while the coupon list has entries.
        if(v == null) {
            this.activity.applyCoupon(null);
            this.activity.couponNameText.setText(activity.getResources().getString(R.string.coupon_notused));
            this.activity.couponArrow.setVisibility(this.activity.couponList!=null && this.activity.couponList.size()>0?View.VISIBLE:View.GONE);
        }else {
            // The row's tag holds its holder, and the holder's position indexes the activity's
            // coupon list, so that list must line up with the rows shown.
            BaseHolder holder = (CouponHolder)v.getTag();
            if(holder != null){
                Coupon coupon = null;
                LinkedList<Coupon> couponList = this.activity.couponList;
                if(couponList!=null) {
                    coupon = couponList.get(holder.position);
                    if(coupon!=null)
                        this.activity.applyCoupon(coupon);
                }
            }
        }
    }
}
