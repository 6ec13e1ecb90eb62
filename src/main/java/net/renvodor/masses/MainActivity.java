/*
 * Hosts five bottom-menu pages in one container. Each fragment is created on first selection, then
 * hidden and shown after that. switchPage owns currentPage, the pages array and the menu
 * highlight. Both onClick and the initial performClick go through it. It keeps non-home pages
 * closed until a region is set, and sends the cart tab to login when there is no user. onCreate
 * also asks for location and storage permissions, starts a one-shot location request, fetches
 * update data and loads the cart count, which onResume refreshes. The active flag is true from
 * create or resume until pause, stop or destroy, and gates initData reloads. Two back presses
 * within two seconds end the process.
 */
package net.renvodor.masses;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import app.ui.CategoryFragment;
import app.ui.CookeryFragment;
import app.ui.HomeFragment;
import app.ui.MyFragment;
import app.ui.ShopcartFragment;
import app.ui.LocationListener;
import app.ui.MainDelayedTask;
import app.ui.MainDataCallback;
import app.ui.StoragePermissionListener;
import app.ui.MainDialogCancelListener;
import app.data.ApiResponse;
import app.data.Store;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.popup.BaseFragment;
import app.popup.UpdatePopWindow;

import app.util.DebugLog;

import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements View.OnClickListener {
    /**
     * Stays -1 until the first page is chosen. Code that indexes pages with it relies on that
     * having happened.
     */
    public int currentPage = -1;
    public SwipeRefreshLayout refreshLayout;
    public FragmentManager fragmentManager;
    /**
     * Indexes 0 to 4 match pages and the switch in switchPage: home, category, cart, cookery and
     * my.
     */
    public TextView[] menuItems = new TextView[] {null, null, null, null, null};
    public TextView cartBadge;
    public BaseFragment[] pages = new BaseFragment[] {null, null, null, null, null};
    public boolean active = false;
    /**
     * Lets onResume skip a reload on the first resume, because switchPage has just created the
     * page.
     */
    public boolean firstResume = true;
    public AMapLocationClient locationClient;
    /**
     * Time in milliseconds of the last back press that only showed the exit toast.
     */
    public long lastBackTime = 0;
    public UpdatePopWindow apkDownloader;
    public String downloadUrl = "";
    /**
     * Only the value 1 lets a permission result start the download.
     */
    public int updateState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (BirdApplication)this.getApplication();

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_main);
        fragmentManager = getFragmentManager();

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.main_swipeRefresh);
        menuItems[0] = (TextView)findViewById(R.id.txv_menu_home);
        menuItems[1] = (TextView)findViewById(R.id.txv_menu_category);
        menuItems[2] = (TextView)findViewById(R.id.txv_menu_shopcart);
        menuItems[3] = (TextView)findViewById(R.id.txv_menu_cookery);
        menuItems[4] = (TextView)findViewById(R.id.txv_menu_my);
        cartBadge = (TextView)findViewById(R.id.txv_menu_shopcart_dot);
        for (int i = 0; i <= 4; ++i) {
            menuItems[i].setOnClickListener(this);
        }

        // A pull-to-refresh notifies the current page through onHidden, then posts MainDelayedTask
        // to run 8000 ms later.
        refreshLayout.setOnRefreshListener(() -> {
            if (pages[currentPage] != null) {
                pages[currentPage].onHidden();
            }
            new Handler().postDelayed(new MainDelayedTask(MainActivity.this), 8000);
        });

        // Goes through onClick into switchPage. Because currentPage is still -1, this creates the
        // home page.
        menuItems[0].performClick();
        // The badge starts hidden until loadCartCount reports a count.
        showCartBadge(0);
        active = true;
        app.loadProcesseGoods();
        app.fetchApkInfo(this, 0, new MainDataCallback(this));

        Resources resources = getResources();
        // The system status bar height in pixels, stored on the application as headerHeight.
        int statusBarHeight = resources.getDimensionPixelSize(resources.getIdentifier(
                "status_bar_height", "dimen", "android"));
        app.headerHeight = statusBarHeight;

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        app.checkPermissions(this, permissions);

        // Requests a single location fix in battery-saving mode. The listener is built with this
        // activity.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationClient.setLocationListener(new LocationListener(this));
        }
        else {
            locationClient.stopLocation();
        }

        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationClient.setLocationOption(option);
        locationClient.startLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to the current page first. It then starts the download when
        // updateState is 1 and downloadUrl is set, reusing one UpdatePopWindow.
        pages[currentPage].onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (updateState == 1 && downloadUrl.length() > 10) {
            if (apkDownloader == null) {
                apkDownloader = new UpdatePopWindow(this);
            }
            apkDownloader.startUpdate(downloadUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("MainActivity", "onResume");
        // The first resume only records state. Later resumes reload the visible page and, like the
        // first, refresh the cart count.
        if (!firstResume && pages[currentPage] != null) {
            pages[currentPage].loadData();
        }
        loadCartCount(0);
        firstResume = false;
        app.currentActivity = this;
        active = true;
    }

    public final void loadCartCount(final int retryCount) {
        // Needs both a user and a region. Without either, the badge keeps its current state.
        if (app.user == null || app.region == null) return;
        String url = AppUtils.tradeUrl("/shopcart_count");

        try {
            JSONObject json = new JSONObject();
            json.put("uid", app.user.id);
            json.put("region_id", app.region.id);

            app.apiClient.postAsync(url, json, this,
                    retryCount, new HttpUtils.ResultCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            if (response.body != null && !response.body.isEmpty()) {
                                // Only result 0 updates the badge; other results leave it as it
                                // was.
                                if (response.result == 0) {
                                    final int count = AppUtils.optInt(response.json, "count");
                                    showCartBadge(count);
                                }
                            }
                            else if (response.httpCode < 3) {
                                showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                                reloadCartBadge(MainActivity.this, ++response.httpCode);
                            }
                            else {
                                showToastRes(R.string.api_param_error, Toast.LENGTH_LONG);
                            }
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void checkUpdate(MainActivity activity, JSONObject json) {
        final int apiVersionCode = AppUtils.optInt(json, "version_code");
        int currVersionCode = -1;
        PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            currVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The dialog appears only when the server code is higher, for example 12 against an
        // installed 11. Equal or lower codes do nothing.
        if (apiVersionCode > currVersionCode) {
            final String txtTitle = activity.getResources().getString(R.string.about_update_title);
            final String txtCont = activity.getResources().getString(R.string.about_update_cont);
            final String content = AppUtils.optString(json, "content");
            final String apiVersionName = AppUtils.optString(json, "version_name");
            // Stored on the activity so onRequestPermissionsResult can start the download later.
            activity.downloadUrl = "https://" + AppUtils.optString(json, "file_path");
            final String msg = txtTitle + ": " + apiVersionName + txtCont + content;
            final String txtUpdateNow = activity.getResources().getString(R.string.about_update_now);
            final String txtCancel = activity.getResources().getString(R.string.sys_cancel);
            activity.app.showConfirmDialog(txtUpdateNow,
                    txtCancel, txtTitle, msg,
                    new StoragePermissionListener(activity, activity),
                    new MainDialogCancelListener(activity), activity, 0);
        }
    }

    public void showCartBadge(int count) {
        // INVISIBLE keeps the badge's space in the layout. Any count of 1 or more shows it.
        cartBadge.setVisibility(count < 1 ? View.INVISIBLE : View.VISIBLE);
    }

    public static void reloadCartBadge(MainActivity activity, int retryCount) {
        activity.loadCartCount(retryCount);
    }

    @Override
    public void initData() {
        try {
            // Reloads only while active, so calls during pause, stop or after destroy do nothing.
            // Exceptions from the page are caught and printed.
            if (active) {
                if (pages[currentPage] != null) {
                    pages[currentPage].onReload();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onLoadFailed(int resultCode) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        // 1 marks a request timeout
        if (resultCode == 1) {
            String msg = getResources().getString(R.string.data_timeout);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    public void disableRefresh() {
        refreshLayout.setEnabled(false);
    }

    public void switchPage(int pageIndex) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Hides every page created so far, including the target. onVisible is called on each of
        // them except the target.
        for (int i = 0; i <= 4; ++i) {
            if (pages[i] != null) {
                transaction.hide(pages[i]);
                if (pageIndex != i) {
                    pages[i].onVisible();
                }
            }
        }
        // Reselecting the current page returns before commit, so none of the hides take effect.
        // The same happens when a non-home page is chosen while no region is set.
        if (currentPage == pageIndex) return;
        if (app.region == null && pageIndex != 0) return;
        else if (pageIndex == 2 && app.user == null) {
            //登录结果返回到MainActivity.onActivityResult
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivityForResult(intent, 1031);
            return;
        }
        // Set only after the guards, so a login redirect leaves the previous page as current.
        currentPage = pageIndex;

        // Swipe-to-refresh is turned off on every page switch.
        disableRefresh();
        BaseFragment fragment = null;
        // A first visit adds a new fragment to the container. Later visits show the kept instance
        // and ask it to load again.
        if (pages[currentPage] == null) {
            switch (currentPage) {
                case 0:
                    fragment = new HomeFragment();
                    break;
                case 1:
                    fragment = new CategoryFragment();
                    break;
                case 2:
                    fragment = new ShopcartFragment();
                    break;
                case 3:
                    fragment = new CookeryFragment();
                    break;
                case 4:
                    fragment = new MyFragment();
                    break;
            }
            pages[currentPage] = fragment;
            transaction.add(R.id.main_fly_content, pages[currentPage]);
        }
        else {
            transaction.show(pages[currentPage]);
            pages[currentPage].loadData();
        }

        for (int i = 0; i <= 4; ++i) {
            menuItems[i].setSelected(currentPage == i);
        }

        // The hides, the add or show, and the highlight change all take effect together here.
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1030){
            if(resultCode == Activity.RESULT_OK && data != null){
                Store store = (Store) data.getSerializableExtra("region_data");
                // Only a different region id, or a first region, counts as a change. The home
                // page is switched directly only when it is the page currently shown.
                if (store != null && (app.region == null || store.id != app.region.id)) {
                    DebugLog.logAppendedNumber(DebugLog.begin("RegionActivity change region_id="), store.id, "MainActivity");
                    if (currentPage == 0) {
                        HomeFragment frg = (HomeFragment)pages[0];
                        frg.switchRegion(store.id);
                    }
                }
            }
        }
        else if (requestCode == 1031){
            if (resultCode == Activity.RESULT_OK) {
                // The login result's "code" extra is only logged here.
                int code = data.getIntExtra("code", 0);
                DebugLog.logNumber("ConfirmActivity code=", code, "MainActivity");
            }
        }
    }

    @Override
    public void onClick(View view) {
        int pageIndex = -1;
        switch (view.getId()) {
            case R.id.txv_menu_home:
                pageIndex = 0;
                break;
            case R.id.txv_menu_category:
                pageIndex = 1;
                break;
            case R.id.txv_menu_shopcart:
                pageIndex = 2;
                break;
            case R.id.txv_menu_cookery:
                pageIndex = 3;
                break;
            case R.id.txv_menu_my:
                pageIndex = 4;
                break;
            default:
                return;
        }
        switchPage(pageIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
        // Marks the application as not initialized, then stops and releases the location client.
        app.initialized = false;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currTime = System.currentTimeMillis();
            final String txtExit = getResources().getString(R.string.app_exit);
            // A press more than 2000 ms after the last toast shows the toast again and consumes
            // the event. A press within 2000 ms exits. For example, presses at 0 and 1500 exit,
            // while presses at 0 and 2500 show the toast twice.
            if (currTime - lastBackTime > 2000) {
                Toast.makeText(this, txtExit, Toast.LENGTH_SHORT).show();
                lastBackTime = currTime;
                return true;
            }
            else {
                // Clears both flags before System.exit ends the process. The superclass call after
                // this is not reached.
                active = false;
                app.initialized = false;
                System.exit(0);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Inactive while paused, so initData will not reload pages.
        active = false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onSaveInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, hiding the navigation bar in sticky
        // immersive mode.
        if (hasFocus) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
