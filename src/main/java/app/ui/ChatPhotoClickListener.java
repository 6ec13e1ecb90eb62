/*
 * Handles the buttons of the chat screen's photo popup. The popup is dismissed before any branch
 * runs, so every button closes it; the camera button then starts a capture and the gallery button
 * opens an image picker.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import net.renvodor.masses.ChatActivity;
import net.renvodor.masses.R;

public class ChatPhotoClickListener implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatPhotoClickListener(ChatActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onClick(View view) {
        activity.photoPopup.dismiss();
        switch (view.getId()) {
            case R.id.btn_camera:
                Log.e("ChatActivity", "showSelPicPopupWindow click=takePhotoBtn");
                activity.takePhoto();
                break;
            case R.id.btn_pick_photo:
                Log.e("ChatActivity", "showSelPicPopupWindow click=pickPhotoBtn");
                // Picking from the gallery needs read access to external storage. photoSource is
                // set to 0 before the check, and the picker is launched only when checkPermissions
                // returns true.
                String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE"};
                activity.photoSource = 0;
                if (activity.app.checkPermissions(activity, permissions)) {
                    Log.e("ChatActivity", "pickPhoto checkPermission ok=");
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setType("image/*");
                    // Request code 200 marks the picked image when the result returns to the
                    // activity.
                    activity.startActivityForResult(intent, 200);
                }
                break;
            case R.id.btn_cancel:
                // Cancel falls through to default and does nothing further, since the popup is
                // already closed.
                Log.e("ChatActivity", "showSelPicPopupWindow click=cancelBtn");
            default:
                break;
        }
    }
}
