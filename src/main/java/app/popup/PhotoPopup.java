/*
 * Shows an image from a URL in a full-screen, dimmed popup that closes on any touch. The
 * constructor builds the window and then calls showImage, which shows the popup and starts loading
 * the image, so constructing one is enough to display it.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.lang.reflect.Field;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;

public class PhotoPopup extends PopupWindow {

    public View view;

    public BirdImageView image;

    /**
     * Sets up the full-height, focusable, dimmed window before the image is shown.
     */
    @SuppressLint("InflateParams")
    public PhotoPopup(Context context, String url) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popw_photoview, null);

        image = (BirdImageView)view.findViewById(R.id.popptv_bimg_image);

        image.setMode(1);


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
        // A lighter dim than the other popups, so the photo stands out against the screen behind.
        ColorDrawable dw = new ColorDrawable(0x70000000);
        this.setBackgroundDrawable(dw);

        view.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch, including one on the image, closes the popup and is consumed.
                dismiss();
                return true;
            }
        });

        showImage(url);
    }
    /**
     * Shows the popup first and then starts the load, so the dimmed window appears before the
     * image arrives.
     */
    public void showImage(String url) {
        this.showAtLocation(view, Gravity.CENTER_VERTICAL, 0, 0);
        image.setMode(1);
        image.loadImage(url, true, 0);
    }
}
