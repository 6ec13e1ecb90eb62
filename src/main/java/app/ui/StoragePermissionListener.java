/*
 * Dialog button handler that starts the app update download. If storage-write and wake-lock
 * permissions are held, it creates MainActivity's UpdatePopWindow on first use and starts it with
 * downloadUrl. If not, it sets updateState to 1.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.popup.UpdatePopWindow;

import net.renvodor.masses.MainActivity;

public class StoragePermissionListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;
    public final Activity context;

    public StoragePermissionListener(MainActivity mainActivity, Activity context) {
        this.mainActivity = mainActivity;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.WAKE_LOCK"};
        if (mainActivity.app.checkPermissions(context, permissions)) {
            String downloadUrl = mainActivity.downloadUrl;
            // The downloader is created once and kept on the activity, so later clicks reuse the
            // same window.
            if (mainActivity.apkDownloader == null) {
                mainActivity.apkDownloader = new UpdatePopWindow(mainActivity);
            }

            mainActivity.apkDownloader.startUpdate(downloadUrl);
        } else {
            // asked for: onRequestPermissionsResult starts the download
            mainActivity.updateState = 1;
        }
    }
}
