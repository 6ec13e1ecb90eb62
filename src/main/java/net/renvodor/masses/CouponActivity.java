/*
 * Lists the signed-in user's coupons under three state tabs. selectFlag marks the tab, stores its
 * number in flagType and calls fetchCoupons. fetchCoupons posts the region, the user and the flag,
 * builds Coupon objects into a fresh list and hands them to refreshList, which shows either the
 * list or the empty layout. Failed replies are retried through retryFetchCoupons up to a fixed
 * attempt count. Replies for a tab that has since been left are dropped by comparing list
 * identity.
 */
package net.renvodor.masses;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import app.ui.adapter.CouponAdapter;
import app.data.ApiResponse;
import app.data.Coupon;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;

import java.util.LinkedList;

import net.renvodor.masses.widget.BirdListView;

import org.json.JSONArray;
import org.json.JSONObject;

//优惠券
public class CouponActivity extends BaseActivity implements View.OnClickListener {

    public BirdListView couponListView;
    public CouponAdapter couponAdapter;
    public LinkedList<Coupon> coupons; //优惠券
    public LinearLayout noDataLayout; //无数据布局，IN 界面

    //导航条控件
    public LinearLayout navigateBar;  //顶部导航条，IN 界面
    public RelativeLayout naviBackView; //导航条返回布局，IN 界面

    //状态控件
    public TextView notUsedFlagView, usedFlagView, timeoutFlagView; //优惠券状态筛选，IN 界面
    /**
     * Starts at -1 so that the same-tab check in selectFlag does not skip the selectFlag(0) call
     * in onCreate. The values 0, 1 and 2 are sent to the server as flag.
     */
    public int flagType = -1; //当前状态

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_coupon);

        loadingContainer = (RelativeLayout)findViewById(R.id.coupon_rlyo_loading);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.coupon_loading);
        navigateBar = (LinearLayout)findViewById(R.id.coupon_lyo_navigatebar);
        naviBackView = (RelativeLayout)findViewById(R.id.coupon_rlyo_navi_back);
        naviBackView.setOnClickListener(this);
        noDataLayout = (LinearLayout) findViewById(R.id.coupon_lyo_nodata);
        couponListView = (BirdListView) findViewById(R.id.coupon_blv_orders);

        // app is assigned here, after the view lookups but before selectFlag(0). That call needs
        // app.user and app.displayMetrics through fetchCoupons and setLoadingVisible.
        app = (BirdApplication) getApplication();
        app.applyItemLayout(navigateBar, 0);
        notUsedFlagView = (TextView) findViewById(R.id.coupon_tv_flag_notused);
        usedFlagView = (TextView) findViewById(R.id.coupon_tv_flag_used);
        timeoutFlagView = (TextView) findViewById(R.id.coupon_tv_flag_timeout);
        notUsedFlagView.setOnClickListener(this);
        usedFlagView.setOnClickListener(this);
        timeoutFlagView.setOnClickListener(this);
        selectFlag(0);
    }

    //加载失败时重新加载
    public static void retryFetchCoupons(CouponActivity activity, int retry) { //CouponActivity
        activity.fetchCoupons(retry);
    }

    //加载优惠券
    public final void fetchCoupons(final int retry) { //CouponActivity
        // Every fetch starts a new coupon list, so switching tabs never shows coupons from the
        // previous tab, and the list the adapter still shows is left as it is until refreshList.
        coupons = new LinkedList<>();
        // Captured so the callback can tell whether a later fetch has replaced coupons.
        final LinkedList<Coupon> fetched = coupons;
        // Without a user this opens login and returns before any request; the new empty list is
        // not shown.
        if (null == app.user) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            return;
        }

        String url = AppUtils.miniappUrl("/coupon_datas");
        setLoadingVisible(true);
        try {
            JSONObject params = new JSONObject();
            // The request carries the region id, the user id and the current flagType.
            params.put("region_id", app.region.id);
            params.put("uid", app.user.id);
            params.put("flag", flagType);
            app.apiClient.postAsync(url, params, this, retry, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // An answer for a tab left since is dropped.
                    if (fetched != coupons) return;
                    if (null == response.body || response.body.isEmpty()) { //retry for network errors
                        // httpCode is read as an attempt count. After 3 attempts, refreshList
                        // shows the empty state because this fetch's list is still empty.
                        if (response.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            retryFetchCoupons(CouponActivity.this, ++response.httpCode);
                        } else {
                            // refreshList also hides the loader before the error toast appears.
                            refreshList();
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                    } else { //success
                        // datas holds the coupon objects and types holds the type names.
                        JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
                        JSONArray types = AppUtils.optJsonArray(response.json, "types");
                        Log.e("CouponActivity", "datas=" + response.body);
                        // Types replace app.couponTypes when none are stored yet or when
                        // the server sends a non-empty list, so an empty types array never wipes
                        // an existing one.
                        if (null != types && (null == app.couponTypes || app.couponTypes.length < 1 || types.length() > 0)) {
                            app.couponTypes = new String[types.length()];
                            for (int i = 0; i < types.length(); i++) {
                                app.couponTypes[i] = AppUtils.optStringAt(types, i);
                            }
                        }
                        if (null != datas && datas.length() > 0) {
                            for (int i = 0; i < datas.length(); i++) {
                                // Every coupon is built with the same shared array from
                                // app.couponTypes.
                                coupons.add(new Coupon(AppUtils.optJsonObjectAt(datas, i), app.couponTypes));
                            }
                        }
                        // Runs even when datas is empty, so an empty reply shows the no-data
                        // layout.
                        refreshList();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //刷新数据列表
    public void refreshList() { //CouponActivity
        // coupons is null only if refreshList runs before any fetch. An empty list shows the
        // no-data layout and hides the list.
        if (null == coupons) coupons = new LinkedList<>();
        boolean useList = coupons.size() > 0;
        noDataLayout.setVisibility(useList ? View.GONE : View.VISIBLE);
        couponListView.setVisibility(useList ? View.VISIBLE : View.GONE);
        setLoadingVisible(false);
        // The adapter is made once and is later handed the current list object, so it shows the
        // list from the latest fetch.
        if (null != couponAdapter) {
            couponAdapter.items = coupons;
            couponAdapter.notifyDataSetChanged();
        } else {
            couponAdapter = new CouponAdapter(this, coupons, R.layout.it_coupon);
            couponListView.setAdapter(couponAdapter);
        }
    }

    //选择状态
    public void selectFlag(int which) { //CouponActivity
        // Re-selecting the current tab returns early, so it neither changes the selection nor
        // refetches.
        if (flagType == which) return;
        notUsedFlagView.setSelected(0 == which);
        usedFlagView.setSelected(1 == which);
        timeoutFlagView.setSelected(2 == which);
        flagType = which;
        fetchCoupons(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.coupon_rlyo_navi_back:
                finish();
                break;
            case R.id.coupon_tv_flag_notused:
                selectFlag(0);
                break;
            case R.id.coupon_tv_flag_used:
                selectFlag(1);
                break;
            case R.id.coupon_tv_flag_timeout:
                selectFlag(2);
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplies the immersive flags whenever the window regains focus, so the navigation
            // bar is hidden again.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes the activity here and still passes the key on to super.
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        // Showing the loader pulls its container up by 60% of the screen height; for example, a
        // 1600-pixel-tall screen gets a top margin of -960. Hiding goes straight to super.
        if (visible) {
            //加载布局上移
            LinearLayout.LayoutParams dataParams = (LinearLayout.LayoutParams) loadingContainer.getLayoutParams();
            if (null != dataParams) {
                double height = (app.displayMetrics.heightPixels * 0.6);
                dataParams.setMargins(0, -(int) height, 0, 0);
                loadingContainer.setLayoutParams(dataParams);
            }
        }
        super.setLoadingVisible(visible);
    }
}
