/*
 * Builds a full-screen, dimmed photo-source sheet from popw_chat_photo and displays it at the
 * bottom of the screen before the constructor returns. The camera, gallery and cancel buttons all
 * report to the one listener the caller passes in. A touch listener on the root view dismisses the
 * popup when a finger is lifted above the sheet's top edge.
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
import android.widget.Button;
import android.widget.PopupWindow;

import java.lang.reflect.Field;

import net.renvodor.masses.R;

/**
 * Bottom sheet offering camera, gallery and cancel. The buttons go to the caller's listener, which
 * dismisses the popup. It shows itself as soon as it is built; a release above the sheet closes
 * it.
 */
public class ChatPhotoPopup extends PopupWindow {

    /**
     * Root of the inflated layout. It serves both as the content view and as the parent view
     * passed to showAtLocation.
     */
    public View anchorView;
    public Button cameraButton;
    public Button pickPhotoButton;
    public Button cancelButton;

    @SuppressLint("InflateParams")
    public ChatPhotoPopup(Context context, View.OnClickListener listener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        anchorView = inflater.inflate(R.layout.popw_chat_photo, null);

        cameraButton = (Button) anchorView.findViewById(R.id.btn_camera);
        pickPhotoButton = (Button) anchorView.findViewById(R.id.btn_pick_photo);
        cancelButton = (Button) anchorView.findViewById(R.id.btn_cancel);
        cameraButton.setOnClickListener(listener);
        pickPhotoButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);

        this.setContentView(anchorView);

        // Set the hidden field so the popup is laid out in screen coordinates
        try {
            // If the field cannot be found or set, the exception is only printed and the popup is
            // still configured and shown.
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(true);
            mLayoutInScreen.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // With clipping off and the full display height, the window may extend past the screen
        // edges instead of being fitted inside them.
        this.setClippingEnabled(false);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        // Being focusable with a background drawable set lets the Back key dismiss the popup.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);
        // About 56% black (alpha 0x90).
        this.setBackgroundDrawable(new ColorDrawable(0x90000000));

        anchorView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Looked up on every touch, because the sheet's top is only known after layout.
                int top = anchorView.findViewById(R.id.llyo_pop_layout).getTop();
                // Only the release is checked, e.g. a finger lifted at y 300 with the sheet top at
                // 900 dismisses the popup.
                if (event.getAction() == MotionEvent.ACTION_UP && (int) event.getY() < top) {
                    dismiss();
                }
                // Returning true keeps the rest of the gesture coming to this listener, which is
                // needed to see ACTION_UP after ACTION_DOWN.
                return true;
            }
        });

        // Shown from the constructor, so creating an instance is enough to display it.
        this.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
