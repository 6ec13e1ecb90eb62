/*
 * Dialog button handler that starts downloading an update from the activity's download URL, but
 * only when the app's check reports both the storage-write and wake-lock permissions as granted.
 * The update popup is created lazily and stored on the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.popup.UpdatePopWindow;

import net.renvodor.masses.AboutActivity;

public class AboutPermissionClickListener implements DialogInterface.OnClickListener {
    public final AboutActivity activity;
    public final Activity context;

    public AboutPermissionClickListener(AboutActivity activity, Activity context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String[] permission = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WAKE_LOCK"};
        // If the permission check fails, this click does nothing more.
        if (this.activity.app.checkPermissions(this.context, permission)) {
            String downloadUrl = this.activity.downloadUrl;
            // The popup is created once and kept on the activity, so later clicks reuse the same
            // window.
            if (this.activity.updatePopup == null) {
                this.activity.updatePopup = new UpdatePopWindow(this.activity);
            }
            this.activity.updatePopup.startUpdate(downloadUrl);
        }
    }
}
