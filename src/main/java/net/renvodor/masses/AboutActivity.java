/*
 * Shows the About screen. onCreate builds the views, shows the installed version name and starts a
 * silent update check. The update row repeats the check with feedback, and the two other rows open
 * site pages in WebviewActivity. The update flow spans several objects: checkUpdate guards with
 * checkingUpdate and hands off to UpdateCheckCallback. onRequestPermissionsResult later starts the
 * download from downloadUrl through an UpdatePopWindow made on first need.
 */
package net.renvodor.masses;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.http.AppUtils;
import app.popup.BaseActivity;
import app.popup.UpdatePopWindow;
import app.ui.UpdateCheckCallback;

/**
 * About page: the installed version, a check for a newer one (UpdateCheckCallback offers the
 * download, AboutPermissionClickListener starts it) and the service and privacy pages.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    public LinearLayout navigateBar;
    public RelativeLayout naviBackView;
    public TextView versionView;
    public LinearLayout updateLayout, protocolLayout, privacyLayout;

    /**
     * Set while a version check runs, so a second tap does not start another; the callback clears
     * it.
     */
    public boolean checkingUpdate = false;
    /**
     * The address of the newer version's download. The download only starts when it is longer than
     * 10 characters, so the empty default never triggers one.
     */
    public String downloadUrl = "";
    /**
     * Created the first time a download starts and reused for later ones.
     */
    public UpdatePopWindow updatePopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is drawn behind a transparent status bar, and the stable flag keeps insets
        // steady while bars change.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_about);

        navigateBar = (LinearLayout) findViewById(R.id.about_lyo_navigatebar);
        naviBackView = (RelativeLayout) findViewById(R.id.about_rlyo_navi_back);
        naviBackView.setOnClickListener(this);
        versionView = (TextView) findViewById(R.id.about_txv_version);
        updateLayout = (LinearLayout) findViewById(R.id.about_lyo_update);
        protocolLayout = (LinearLayout) findViewById(R.id.about_lyo_protocol);
        privacyLayout = (LinearLayout) findViewById(R.id.about_lyo_privacy);
        updateLayout.setOnClickListener(this);
        protocolLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        app.applyItemLayout(navigateBar, 0);

        // If the package lookup fails, the name stays empty, and a null versionName also shows as
        // empty. The label then reads only the about_version text.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionView.setText(getResources().getString(R.string.about_version) + (versionName == null ? "" : versionName));

        // A silent check on opening: the toast for an up-to-date app only follows a tap.
        checkUpdate(false);
    }

    public void checkUpdate(boolean showToastIfLatest) {
        if (checkingUpdate) return;
        // The flag is set before the request, so a tap while the call is running returns at once.
        checkingUpdate = true;
        app.fetchApkInfo(this, 0, new UpdateCheckCallback(this, showToastIfLatest));
    }

    public void openWebPage(String url, int titleRes) {
        // The page title goes as resolved text under the extra "title", next to "url".
        Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getResources().getString(titleRes));
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_rlyo_navi_back:
                finish();
                break;
            case R.id.about_lyo_update:
                // true asks for a toast even when the app is already current, unlike the silent
                // check in onCreate.
                checkUpdate(true);
                break;
            case R.id.about_lyo_protocol:
                openWebPage(AppUtils.siteUrl("/service_protocol"), R.string.about_protocol);
                break;
            case R.id.about_lyo_privacy:
                openWebPage(AppUtils.siteUrl("/service_privacy"), R.string.about_privacy);
                break;
        }
    }

    /**
     * The download asked for from the update dialog starts here once the permissions are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission ends here silently, and the user sees nothing from this method.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        // An empty grantResults, which Android sends when the request is interrupted, also skips
        // the download. requestCode is not checked, so any permission result on this screen can
        // start it.
        if (grantResults.length > 0 && downloadUrl.length() > 10) {
            if (updatePopup == null) {
                updatePopup = new UpdatePopWindow(this);
            }
            updatePopup.startUpdate(downloadUrl);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes the activity itself, and super.onKeyUp still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
}
