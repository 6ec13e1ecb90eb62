/*
 * Shows a full-screen, dimmed popup listing coupons and reports the choice to a single listener.
 * Tapping a coupon passes the tapped row view to callback.onClick, and the no-selection button
 * passes null. The constructor configures the window and then calls showCoupons, so the popup is
 * visible as soon as it is built. Later calls to showCoupons reuse the adapter and resize the list
 * to 98 dp per coupon.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.LinkedList;

import app.data.Coupon;
import app.ui.adapter.CouponAdapter;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdListView;

public class CouponPopup extends PopupWindow implements View.OnClickListener {

    public View rootView;
    public BirdListView couponList;
    public CouponAdapter couponAdapter;

    /**
     * Receives the tapped row view, or null when the no-selection button is pressed, so the
     * argument tells the two cases apart.
     */
    public View.OnClickListener callback;
    public TextView noSelText;

    @SuppressLint("InflateParams")
    public CouponPopup(Context context, View.OnClickListener callback,
            LinkedList<Coupon> datas, float density) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callback;

        rootView = inflater.inflate(R.layout.popw_coupon, null);
        // 关联布局文件
        couponList = (BirdListView) rootView
                .findViewById(R.id.coupon_blv_datas);

        noSelText = (TextView) rootView.findViewById(R.id.coupon_tv_nosel);
        noSelText.setOnClickListener(this);

        this.setContentView(rootView);
        // Sets PopupWindow's private mLayoutInScreen flag through reflection so the window is laid
        // out against the whole screen. Failures are only printed.
        try {
            Field field = PopupWindow.class
                    .getDeclaredField("mLayoutInScreen");
            field.setAccessible(true);
            field.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Full width plus display height without clipping makes the window cover the screen around
        // the list.
        this.setClippingEnabled(false);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(context.getResources().getDisplayMetrics().heightPixels);

        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);
        ColorDrawable drawable = new ColorDrawable(0x80000000);
        this.setBackgroundDrawable(drawable);
        // A touch released above the list's top edge dismisses the popup, and every touch on the
        // root view is consumed.
        rootView.setOnTouchListener(new View.OnTouchListener() { // 关闭窗口
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int top = couponList.getTop();
                final int y = (int) event.getY();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        CouponPopup.this.dismiss();
                    }
                }

                return true;
            }
        });

        showCoupons(context, datas, density);
    }

    /**
     * Shows the window and fills the list. datas must not be null, because its size is logged and
     * used for the list height.
     */
    public void showCoupons(Context context, LinkedList<Coupon> datas,
                            float density) {
        showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        Log.e("PopupWindowCoupon", "datas=" + datas.size());

        if (couponAdapter != null) {
            couponAdapter.items = datas;
            couponAdapter.notifyDataSetChanged();
        } else {
            couponAdapter = new CouponAdapter(context,
                    datas, R.layout.it_coupon);
            couponList.setAdapter(couponAdapter);
            couponList.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            if (callback != null) {
                                callback.onClick(view);
                            }
                        }
                    });
        }

        ViewGroup.LayoutParams params = couponList.getLayoutParams();
        if (params != null) {
            // Example: 3 coupons at density 2 give 98 * 2 * 3 = 588 px of list height.
            params.height = (int)(98 * density * datas.size());
            couponList.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.coupon_tv_nosel:
                if (callback != null) {
                    callback.onClick(null);
                }
                break;
            default:
                break;
        }
    }
}
