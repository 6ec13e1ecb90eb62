/*
 * Runs the launch sequence. On the first window focus it sizes the layout and restores a cached
 * login, then gates entry on an agreement stored in agreement.json and a permission prompt
 * recorded in permission.json. Entry goes through startLocationAndEnter, which starts one
 * battery-saving location fix and, after three seconds, opens MainActivity and finishes. The
 * running flag is shared by the fallback timer thread, the permission result and onDestroy so that
 * entry happens once. Each file flag is written after its prompt is accepted, so later launches
 * skip that prompt.
 */
package net.renvodor.masses;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import app.ui.SplashLocationListener;
import app.data.WechatUser;
import app.net.http.AppUtils;
import app.popup.AgreementPopWindow;
import app.popup.BaseActivity;
import app.popup.PermissionPopup;

import net.renvodor.masses.widget.BirdImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity
        extends BaseActivity {
    public AMapLocationClient	locationClient;
    public BirdImageView   logoView;
    public RelativeLayout  bottomLayout;
    public PermissionPopup permissionDialog = null;
    public AgreementPopWindow agreementDialog = null;
    /**
     * Stays true until entry starts or the activity is destroyed; the timer loop and
     * startLocationAndEnter both stop once it is false.
     */
    public boolean         running;
    /**
     * Seconds counted by the fallback timer, reset to 0 each time the permission prompt is
     * accepted.
     */
    public int             waitSeconds;
    /**
     * Set after the first focus-gain setup, so later focus changes skip it.
     */
    public boolean         initialized;
    /**
     * Reset to 0 when the permission prompt is accepted.
     */
    public int 			permissionRequestCount;

    public SplashActivity(){
        running = true;
        waitSeconds = 0;
        initialized = false;
    }

    public static void openWebPage(SplashActivity activity, String url, String title) {
        Intent intent = new Intent(activity.getApplicationContext(), WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
    public void showAgreementDialog(){
        // A popup that already exists is shown again, centered, instead of building a new one.
        if(agreementDialog != null){
            agreementDialog.showAtLocation(agreementDialog.contentView,
                    Gravity.CENTER_VERTICAL, 0, 0);
            return;
        }

        agreementDialog = new AgreementPopWindow(this, new OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.popagmnt_tv_ok:
                    // Acceptance is saved as agreemented 1 so the next launch skips this dialog; a
                    // JSON error is only logged, and the flow still continues to the permission
                    // check.
                    try {
                        JSONObject agreement = new JSONObject();
                        agreement.put("agreemented", 1);
                        AppUtils.writeObjectToFile(SplashActivity.this, agreement.toString(), "agreement.json", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    agreementDialog.dismiss();
                    checkPermissions();
                    break;
                case R.id.popagmnt_tv_service: // open service page
                    openWebPage(SplashActivity.this, AppUtils.siteUrl("/service_protocol"), getResources().getString(R.string.about_protocol));
                    break;
                case R.id.popagmnt_tv_privacy: // open privacy page
                    openWebPage(SplashActivity.this, AppUtils.siteUrl("/service_privacy"), getResources().getString(R.string.about_privacy));
                    break;
                // Declining finishes and then ends the process with System.exit(0), so no entry
                // happens.
                case R.id.popagmnt_tv_ask_cancel: // exit app
                    Log.e("SplashActivity", "popagmnt_tv_ask_cancel");
                    agreementDialog.dismiss();
                    finish();
                    System.exit(0);
                    break;
                default: break;
                }
            }
        });
    }
    public void checkPermissions() {
        JSONObject json = AppUtils.readJsonFromFile(this, "permission.json");
        // A missing file, or a done value of 0 or less, means the prompt has not been accepted
        // yet.
        int done = (json != null) ? AppUtils.optInt(json, "done") : 0;
        if (done <= 0) {
            if(permissionDialog != null){
                permissionDialog.showAtLocation(permissionDialog.view,
                        Gravity.CENTER_VERTICAL, 0, 0);
                return;
            }
            // Any click dismisses the popup. Only the OK id continues; other buttons leave the
            // splash with no entry path from this listener.
            permissionDialog = new PermissionPopup(this, new OnClickListener(){
                @Override
                public void onClick(View v) {
                    permissionDialog.dismiss();
                    switch (v.getId()) {
                        case R.id.poppmsn_tv_ok:
                            permissionRequestCount = 0;
                            String permissions[] = {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                            };

                            app.checkPermissions(SplashActivity.this, permissions);

                            try {
                                // done is written right after the request is issued, before any
                                // answer arrives, so the prompt is not shown again even if
                                // permissions are denied.
                                JSONObject perm = new JSONObject();
                                perm.put("done", 1);
                                AppUtils.writeObjectToFile(SplashActivity.this, perm.toString(), "permission.json", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A fallback timer sleeps 1 s per loop and enters once waitSeconds has
                            // reached 5. Counting up from 0 takes about 6 seconds, unless a granted
                            // permission result enters first.
                            waitSeconds = 0;
                            Thread thread = new Thread(){
                                @Override
                                public void run() {
                                    try {
                                        // running turns false on entering or in onDestroy, which
                                        // ends the loop without entering.
                                        while(running) {
                                            Thread.sleep(1000);
                                            if(waitSeconds >= 5) {
                                                runOnUiThread(new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        startLocationAndEnter();
                                                    }
                                                });
                                                return ;
                                            } else {
                                                waitSeconds ++;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            thread.start();
                            break;
                    }
                }
            });
            return;
        } else {
            startLocationAndEnter();
        }
    }
    /**
     * For request code 123, a single denied result returns without entering and leaves entry to
     * the fallback timer; a null or empty results array counts as all granted. Any other code goes
     * to super and then enters.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] results) {
        switch (requestCode) {
            case 123:
                for (int i=0; results!=null && i<results.length; ++i) {
                    if (results[i] != PackageManager.PERMISSION_GRANTED) {
                        return; // return when not ok
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        startLocationAndEnter();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (BirdApplication)getApplication();
        setContentView(R.layout.activity_splash);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Clearing running stops the timer loop at its next check and makes startLocationAndEnter
        // return, so a destroyed splash does not start entry.
        running = false;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    public static void locateAndEnter(SplashActivity activity) {
        activity.startLocationAndEnter();
    }

    public final void startLocationAndEnter() {
        // Enters once: the fallback timer and the permission result may both get here.
        if (!running) {
            return;
        }
        // Cleared before the work starts, so a second caller returns at the check above.
        running = false;
        if (locationClient != null) {
            locationClient.stopLocation();
        } else {
            locationClient = new AMapLocationClient(this);
            // The listener is attached once, when the client is first built; later calls only stop
            // and restart the client.
            locationClient.setLocationListener(new SplashLocationListener(this));
        }
        AMapLocationClientOption optionGps = new AMapLocationClientOption();
        optionGps.setOnceLocation(true);
        // A single fix per start, in battery-saving mode.
        optionGps.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationClient.setLocationOption(optionGps);
        locationClient.startLocation();

        // wait, and startup
        final SplashActivity activity = this;
        // Entry does not wait for the fix: after a fixed 3000 ms sleep, MainActivity starts and
        // the splash finishes, whatever the location result.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // simple page enter, wait loading time
                            Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Setup runs on the first focus gain only. The display metrics stored in app here are what
     * RegionActivity later reads for its list heights and loading offset.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !initialized) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            app.displayMetrics = displayMetrics;

            bottomLayout 	= (RelativeLayout)findViewById(R.id.splash_rlo_bottom);
            logoView	 	= (BirdImageView)findViewById(R.id.splash_img_logo);
            ViewGroup.LayoutParams lpBottom = bottomLayout.getLayoutParams();
            if (lpBottom != null) {
                // The bottom strip takes one eighth of the screen height; for example, 1920 px
                // gives 240 px.
                lpBottom.height = displayMetrics.heightPixels / 8;
                bottomLayout.setLayoutParams(lpBottom);
            }

            // The 100 values are used only when the logo has no layout params.
            int width = 100;
            int height = 100;
            ViewGroup.LayoutParams lpLogo = logoView.getLayoutParams();
            if (lpLogo != null) {
                width  = lpLogo.width;
                height = lpLogo.height;
            }
            logoView.showBitmap(null, 500, width, height);

            // read current auth user first
            JSONObject authJson = AppUtils.readJsonFromFile(this, "auth_login.json");
            // The cached login becomes app.wechatUser only when it has a non-empty openid;
            // otherwise nothing is set.
            if (authJson != null) {
                Log.e("SplashActivity", "cahce auth user datas loaded");
                String openid = AppUtils.optString(authJson, "openid");
                if (openid != null && openid.length() > 0) {
                    app.wechatUser = new WechatUser(authJson);
                } else {
                    Log.e("SplashActivity", "cahce auth user openid null");
                }
            } else {
                Log.e("SplashActivity", "cahce auth user data null");
            }

            // check agreementDialog
            JSONObject agreement = AppUtils.readJsonFromFile(this, "agreement.json");
            int agreemented = (agreement != null) ? AppUtils.optInt(agreement, "agreemented") : 0;
            // A missing file, or an agreemented value of 0 or less, shows the agreement; otherwise
            // the flow goes straight to the permission check, which may enter at once.
            if(agreemented <= 0){
                showAgreementDialog();
            }else{
                checkPermissions();
            }

            initialized = true; // only call once
        }
    }
}
