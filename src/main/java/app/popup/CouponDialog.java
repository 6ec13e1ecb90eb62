/*
 * Builds a full-screen, dimmed popup from popw_coupon_new that the caller must display, since the
 * constructor does not show it. Two paths close it: the OK view's click listener, and a touch
 * listener on the root that dismisses on any finger release.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.renvodor.masses.R;

/**
 * Centred notice that the new-user coupon has been received. The caller shows it with
 * showAtLocation(anchorView, ...); a tap anywhere or on OK closes it.
 */
public class CouponDialog extends PopupWindow {

    public View anchorView;
    public TextView okButton;

    @SuppressLint("InflateParams")
    public CouponDialog(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        anchorView = inflater.inflate(R.layout.popw_coupon_new, null);

        okButton = (TextView) anchorView.findViewById(R.id.popcpnew_tv_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.setContentView(anchorView);

        // Set the hidden field so the popup is laid out in screen coordinates
        try {
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(true);
            mLayoutInScreen.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // With clipping off and the full display height, the dim layer may extend past the screen
        // edges instead of being fitted inside them.
        this.setClippingEnabled(false);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        // Being focusable with a background drawable set also lets the Back key dismiss it.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);
        // About 56% black (alpha 0x90).
        this.setBackgroundDrawable(new ColorDrawable(0x90000000));

        anchorView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Any release on the root closes it, inside the card too, unless a child that
                // takes clicks, such as okButton, consumes the touch first.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                // Returning true is what keeps ACTION_UP arriving after ACTION_DOWN.
                return true;
            }
        });
    }
}
