/*
 * Shows a list of notices fetched from the server, filtered by four tabs that set the request and
 * flag values sent with each query. selectFlag maps a tab to those two fields and calls loadData.
 * loadData clears the list and posts the query; its callback fills items and the shared names
 * table, then refreshList switches between the empty view and the list. The adapter is created on
 * the first refreshList and reused after that. The back row and the hardware back key both close
 * the screen.
 */
package net.renvodor.masses;

import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import app.popup.BaseActivity;
import app.ui.adapter.LuckyAdapter;
import app.data.ApiResponse;
import app.data.Notice;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import app.util.DebugLog;

import java.util.LinkedList;

import net.renvodor.masses.widget.BirdListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LuckyActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout backButton;
    public LinearLayout emptyLayout, navigateBar;
    public BirdListView ordersList;

    public LinkedList<Notice> items;
    public LuckyAdapter adapter;

    public TextView tvFlagAll;
    public TextView tvFlagNotExch;
    public TextView tvFlagNotDeliver;
    public TextView tvFlagDeliver;

    /**
     * Display names from the last usable lucky_datas array. It is rebuilt before the datas loop in
     * the callback, so every Notice in one response gets the same table.
     */
    public String []names;
    /**
     * Starts at -1 so that the first selectFlag(0) from onCreate passes the same-tab guard and
     * sends the first request.
     */
    public int currentFlag = -1;
    /**
     * Sent as "request" and "flag" in the query. Both are -1 for the all tab.
     */
    public int requestType = -1;
    public int flag = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets content draw under a transparent status bar. These flags are set before the content
        // view is inflated.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_lucky);

        loadingContainer = (RelativeLayout)this.findViewById(R.id.lucky_rlyo_loading);
        loadingView = (AVLoadingIndicatorView)this.findViewById(R.id.lucky_loading);
        navigateBar = (LinearLayout)this.findViewById(R.id.lucky_lyo_navigatebar);
        backButton = (RelativeLayout)this.findViewById(R.id.lucky_rlyo_navi_back);
        backButton.setOnClickListener(this);
        emptyLayout = (LinearLayout)this.findViewById(R.id.lucky_lyo_nodata);
        ordersList = (BirdListView)this.findViewById(R.id.lucky_blv_orders);
        app = (BirdApplication)this.getApplication();

        app.applyItemLayout(navigateBar, 0);

        tvFlagAll = (TextView) this.findViewById(R.id.lucky_tv_flag_all);
        tvFlagNotExch = (TextView) this.findViewById(R.id.lucky_tv_flag_notexch);
        tvFlagNotDeliver = (TextView) this.findViewById(R.id.lucky_tv_flag_not_deliver);
        tvFlagDeliver = (TextView) this.findViewById(R.id.lucky_tv_flag_deliver);
        tvFlagAll.setOnClickListener(this);
        tvFlagNotExch.setOnClickListener(this);
        tvFlagNotDeliver.setOnClickListener(this);
        tvFlagDeliver.setOnClickListener(this);
        // Selects the all tab, which also sends the first request.
        selectFlag(0);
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

    /**
     * Items are cleared, and the adapter told, before the request is sent. The layouts only switch
     * when refreshList runs from the callback.
     */
    public void loadData(final int retryCount) {
        if (items == null) {
            items = new LinkedList<Notice>();
        }
        if (items.size() > 0) {
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        String url = AppUtils.miniappUrl("/lucky_datas");
        // The spinner stays until refreshList hides it. A retry calls loadData again, which shows
        // it once more.
        setLoadingVisible(true);

        try {
            JSONObject json = new JSONObject();
            json.put("region_id", app.region.id);
            json.put("uid", app.user.id);
            json.put("request", requestType);
            json.put("flag", flag);
            json.put("types", "4,5,6,7,8,9,10,11,12,13,14,15,16");

            app.apiClient.postAsync(url, json, this,
                    retryCount, new HttpUtils.ResultCallback() {
                        @Override
                        public void onResult(ApiResponse response) {

                            // Any non-empty body counts as success. If both arrays are missing,
                            // items stays empty and refreshList shows the empty view.
                            if (response.body != null && !response.body.isEmpty()) {
                                final JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
                                final JSONArray luckyDatas = AppUtils.optJsonArray(response.json, "lucky_datas");
                                DebugLog.logAppended(DebugLog.begin("datas="), response.body, "LuckyActivity");
                                // The name table is rebuilt only when this response carries a
                                // lucky_datas array, non-empty unless there are no names yet. A
                                // later response without one reuses the names from the last
                                // response that had them.
                                if (luckyDatas != null && (names == null || names.length < 1
                                        || luckyDatas.length() > 0)) {
                                    names = new String[luckyDatas.length()];
                                    for (int i = 0; i < luckyDatas.length(); ++i) {
                                        JSONObject obj = AppUtils.optJsonObjectAt(luckyDatas, i);
                                        names[i] = AppUtils.optString(obj, "name");
                                    }
                                }
                                if (datas != null && datas.length() > 0) {
                                    for (int i = 0; i < datas.length(); ++i) {
                                        items.add(new Notice(AppUtils.optJsonObjectAt(datas, i), names));
                                    }
                                }
                                refreshList();
                            }
                            else if (response.httpCode < 3) {
                                showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                                loadData(++response.httpCode);
                            }
                            else {
                                // Items is still empty from the clear, so this shows the empty
                                // view and hides the spinner before the error toast.
                                refreshList();
                                showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                            }
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void refreshList() {
        if (items == null) {
            items = new LinkedList<Notice>();
        }
        // With three items the list shows and emptyLayout hides; with none, the reverse.
        boolean loaded = items.size() > 0;
        emptyLayout.setVisibility(loaded ? View.GONE : View.VISIBLE);
        ordersList.setVisibility(loaded ? View.VISIBLE : View.GONE);
        setLoadingVisible(false);

        if (adapter != null) {
            // Points the adapter at the current list before notifying, so it follows items even if
            // items was replaced.
            adapter.items = items;
            adapter.notifyDataSetChanged();
        }
        else {
            adapter = new LuckyAdapter(this, items,  R.layout.it_lucky);
            ordersList.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View view) {
        // The back row closes the screen. Each tab row selects its index, 0 to 3.
        switch (view.getId()) {
            case R.id.lucky_rlyo_navi_back:
                finish();
                return;
            case R.id.lucky_tv_flag_all:
                selectFlag(0);
                break;
            case R.id.lucky_tv_flag_notexch:
                selectFlag(1);
                break;
            case R.id.lucky_tv_flag_not_deliver:
                selectFlag(2);
                break;
            case R.id.lucky_tv_flag_deliver:
                selectFlag(3);
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key closes the screen, but the event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            // The cast requires the loading container's parent to be a LinearLayout. The top
            // margin is minus 60% of the screen height: 2000 pixels gives -1200, which pulls the
            // spinner upward.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loadingContainer.getLayoutParams();
            if (params != null) {
                params.setMargins(0, -(int) (app.displayMetrics.heightPixels * 0.6), 0, 0);
                loadingContainer.setLayoutParams(params);
            }
        }
        super.setLoadingVisible(visible);
    }

    public void selectFlag(int tab) {
        // Reselecting the current tab does nothing, so it neither reloads nor changes the
        // highlight.
        if (currentFlag == tab) return;
        tvFlagAll.setSelected(tab == 0);
        tvFlagNotExch.setSelected(tab == 1);
        tvFlagNotDeliver.setSelected(tab == 2);
        tvFlagDeliver.setSelected(tab == 3);
        // map the selected tab to the "request" and "flag" query values
        if (tab < 1) {
            requestType = -1;
            flag = -1;
        }
        else if (tab == 1){
            requestType = 0;
            flag = -1;
        }
        else if (tab == 2){
            requestType = 1;
            flag = 0;
        }
        else if (tab == 3){
            requestType = 1;
            flag = 1;
        }
        // currentFlag is updated before loadData, so tapping the same tab while it loads is
        // ignored.
        currentFlag = tab;
        loadData(0);
    }
}
