/*
 * Shows a full-screen transparent popup with a content panel and an OK button whose click handling
 * belongs wholly to the caller's listener. The popup shows itself at the end of the constructor,
 * so creating one is enough to display it. Any tap that ends outside the content panel is turned
 * into an OK click, so the caller's listener handles both in the same way.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.renvodor.masses.R;

public class PermissionPopup extends PopupWindow {

    public View view;

    public TextView okButton;
    public LinearLayout contentLayout;

    @SuppressLint("InflateParams")
    public PermissionPopup(Context context, View.OnClickListener listener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popw_permission, null);

        okButton = (TextView) view.findViewById(R.id.poppmsn_tv_ok);
        contentLayout = (LinearLayout) view.findViewById(R.id.poppmsn_lyo_content);

        // The caller's listener is the only handler for OK; this class never dismisses itself.
        okButton.setOnClickListener(listener);

        this.setContentView(view);

        // Set the hidden field so the popup is laid out in screen coordinates
        try {
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(true);
            mLayoutInScreen.set(this,true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        this.setClippingEnabled(false);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);
        // A transparent background: the screen behind is not dimmed.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        this.setBackgroundDrawable(dw);
        view.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                int top = contentLayout.getTop();
                int height = contentLayout.getHeight();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // With the panel at top 400 and height 600, releasing at y 300 or 1100 counts
                    // as an OK click, and releasing at 700 does nothing.
                    if (y < top || y > (top + height)) {
                        okButton.performClick();
                    }
                }
                return true;
            }
        });

        // The popup's own content view serves as the anchor for finding the window, so it appears
        // as soon as it is constructed.
        this.showAtLocation(view, Gravity.CENTER_VERTICAL, 0, 0);

    }

}
