/*
 * Handles the reply of an update check on the about screen. It compares the server's version code
 * with the installed one, then shows one of three outcomes: a no-update message, a confirm dialog
 * with the new version's notes, or a fetch-error toast.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import app.util.DebugLog;

import app.net.http.AppUtils;

import net.renvodor.masses.AboutActivity;
import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateCheckCallback implements AppUtils.ResultCallback {

	public final AboutActivity activity;
	public final boolean showToastIfLatest;

	@Override
	public void onResult(int errCode, JSONArray jContent, JSONObject jData) {
		// The checking flag is cleared first, on every path, including errors and early returns.
		activity.checkingUpdate = false;
		if (errCode == 0 && jData != null) {
			int versionCode = AppUtils.optInt(jData, "version_code");
			PackageManager pm = activity.getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(
						activity.getPackageName(), 0);
				// 已是最新版本
				if (versionCode <= info.versionCode) {
					if (showToastIfLatest) {
						activity.showToastRes(R.string.about_update_no, Toast.LENGTH_SHORT);
					}
					return;
				}
			} catch (PackageManager.NameNotFoundException ex) {
				// If the installed package info can't be read, nothing is shown.
				ex.printStackTrace();
				return;
			}
			String title = activity.getResources().getString(
					R.string.about_update_title);
			String contentLabel = activity.getResources().getString(
					R.string.about_update_cont);
			String content = AppUtils.optString(jData, "content");
			String newVersionName = AppUtils.optString(jData, "version_name");
			activity.downloadUrl = DebugLog.builder("https://")
					.append(AppUtils.optString(jData, "file_path")).toString();
			// The parts are joined with no separators except ": " after the title, so version name
			// 2.1 gives the title, a colon, 2.1, the content label and then the notes.
			String message = title + ": " + newVersionName + contentLabel
					+ content;
			String confirm = activity.getResources().getString(
					R.string.about_update_now);
			String cancel = activity.getResources().getString(
					R.string.sys_cancel);
			activity.app.showConfirmDialog(confirm, cancel, title, message,
					new AboutPermissionClickListener(activity, activity),
					new AboutDialogCancelListener(activity), activity, 0);
		} else {
			activity.showToastRes(R.string.about_update_getinfo_error, Toast.LENGTH_LONG);
		}

	}

	public UpdateCheckCallback(AboutActivity activity, boolean showToastIfLatest) {
		this.activity = activity;
		this.showToastIfLatest = showToastIfLatest;
	}
}
