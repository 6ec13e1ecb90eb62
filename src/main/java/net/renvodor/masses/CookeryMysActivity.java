/*
 * Shows the signed-in user's saved recipes in two alternating list columns under a row of type
 * tabs, and lets the user collect recipes into a menu popup. On each resume, fetchCookeryIds posts
 * the user id, turns the reply into a JSONArray of cookery_id values and passes it to a callback
 * that calls fetchCookeryDetails. fetchCookeryDetails fills cookeryDatas and hands it to
 * showColumns. A tab click calls filterByType, which picks either the whole list or the items of
 * one type and also ends in showColumns. A tap on a column item goes to addToMenu, which keeps
 * selectedCookeries free of repeated ids and updates the count on the button that opens the popup.
 */
package net.renvodor.masses;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import app.ui.MysItemRemover;
import app.ui.adapter.SizedClickableAdapter;
import app.data.ApiResponse;
import app.data.Cookery;
import app.data.NamedModel;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.popup.CookeryPopup;

import java.util.LinkedList;

import net.renvodor.masses.widget.BirdScrollView;
import net.renvodor.masses.widget.ItemHorizontalScrollView;
import net.renvodor.masses.widget.StateTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CookeryMysActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both fetch methods clear this list before their requests, and filterByType at position 0
     * shows this same list object rather than a copy.
     */
    public LinkedList<Cookery> cookeryDatas; //全部菜谱数据，IN 内存
    public LinearLayout noDataLayout; //无数据布局控件，IN 界面
    /**
     * The two lists split one result between them by alternating index, and showColumns gives both
     * the same fixed height.
     */
    public ListView column1ListView, column2ListView;
    public SizedClickableAdapter column1Adapter, column2Adapter;
    public BirdScrollView contentScrollView;
    //筛选导航
    public ItemHorizontalScrollView typesScrollView; //菜系筛选滚动条容器，IN 界面
    /**
     * Starts at 0 and is reset to 0 on every resume by filterByType(0).
     */
    public int selectedType = 0; //菜系筛选，0：全部数据 IN 内存

    public LinearLayout toolbarLayout; //标题栏布局，IN 界面
    public RelativeLayout naviBackView; //导航条返回布局，IN 界面

    public TextView menuCountView; //进入菜单按钮菜数量，IN 界面
    public LinearLayout menuLayout; //进入菜单按钮，IN 界面
    public CookeryPopup menuDialog; //菜单组件，IN 内存
    /**
     * Created by addToMenu on the first add and stays null until then; it is passed as is to the
     * popup.
     */
    public LinkedList<Cookery> selectedCookeries; //选中的菜，IN 内存

    @Override
    public void onCreate(Bundle savedInstanceState) { //CookeryMysActivity
        super.onCreate(savedInstanceState);
        app = (BirdApplication) getApplication();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_cookery_my);

        loadingView = (AVLoadingIndicatorView) findViewById(R.id.cookery_mys_loading);
        loadingContainer = (RelativeLayout) findViewById(R.id.cookery_mys_rlyo_loading);
        toolbarLayout = (LinearLayout) findViewById(R.id.cookery_mys_lyo_toolbar);
        app.applyItemLayout(toolbarLayout, 76);

        naviBackView = (RelativeLayout) findViewById(R.id.cookery_mys_rlyo_navi_back);
        naviBackView.setOnClickListener(this);

        menuLayout = (LinearLayout) findViewById(R.id.cookery_mys_lyo_menu);
        menuLayout.setOnClickListener(this);
        noDataLayout = (LinearLayout) findViewById(R.id.cookery_mys_lyo_nodata);
        contentScrollView = (BirdScrollView) findViewById(R.id.cookery_mys_sv_content);
        column1ListView = (ListView) findViewById(R.id.cookery_mys_lv_column1);
        column2ListView = (ListView) findViewById(R.id.cookery_mys_lv_column2);
        menuCountView = (TextView) findViewById(R.id.cookery_mys_tv_menu_count);
        typesScrollView = (ItemHorizontalScrollView) findViewById(R.id.cookery_mys_ihv_types);
        typesScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("CookeryMysActivity", "typs item click=" + position);
                // Only a change of tab refilters, so tapping the tab that is already selected does
                // nothing.
                if (selectedType != position) {
                    filterByType(position);
                }
            }
        });
        //加载布局上移
        LinearLayout.LayoutParams dataParams = (LinearLayout.LayoutParams) loadingContainer.getLayoutParams();
        // Pulls the loading container up by 60% of the screen height; for example, a
        // 2000-pixel-tall screen gets a top margin of -1200. setLoadingVisible repeats this each
        // time loading is shown.
        if (null != dataParams) {
            double height = (app.displayMetrics.heightPixels * 0.6);
            dataParams.setMargins(0, -(int) height, 0, 0);
            loadingContainer.setLayoutParams(dataParams);
        }

        //获取菜谱题材
        NamedModel[] types = app.cookeryItems[0];
        // The null check falls back to an empty label for the all tab.
        String allText = getResources().getString(R.string.sys_all);
        if (null == allText) allText = "";
        //添加“全部”选项
        typesScrollView.ensureContainer();
        // The all item is built by hand with the scroll view's own item params, padding, colors
        // and text size, and typesScrollView is set as its click listener, so it looks and reacts
        // like the items addItem creates.
        StateTextView allView = new StateTextView(typesScrollView.getContext(), null);
        allView.setWillNotDraw(false);
        allView.setRadius(false);
        allView.setGravity(Gravity.CENTER);
        // The "all" item goes straight into container before the loop, so it is always tab
        // position 0 and the type at index i sits at position i + 1.
        allView.setId(-1);
        allView.setText(allText);
        allView.setLayoutParams(typesScrollView.itemParams);
        int itemPadding = (int) typesScrollView.padding;
        allView.setPadding(itemPadding, 0, itemPadding, 0);
        allView.setOnClickListener(typesScrollView);
        allView.normalTextColor = typesScrollView.normalTextColor;
        allView.selectedTextColor = typesScrollView.selectedTextColor;
        allView.normalBgColor = typesScrollView.normalBackground;
        allView.selectedBgColor = typesScrollView.selectedBackground;
        allView.setState(0);
        allView.invalidate();
        allView.setTextSize(TypedValue.COMPLEX_UNIT_PX, typesScrollView.textSize);
        allView.setState(0);
        typesScrollView.container.addView(allView);
        // The null check means a missing type array leaves only the all tab.
        for (int i = 0; null != types && i < types.length; i++) {
            typesScrollView.addItem(types[i]);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        app.currentActivity = this;
        // Every resume refetches from scratch: first the ids, then their details.
        fetchCookeryIds(0, new AppUtils.ResultCallback() {
            @Override
            public void onResult(int code, JSONArray datas, JSONObject options) {
                // Code 0 with at least one id goes on to the details request. The failure code 44
                // and a null or empty id list both show the empty layout instead.
                if (0 == code && null != datas && datas.length() > 0) {
                    contentScrollView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                    fetchCookeryDetails(datas, 0);
                } else {
                    contentScrollView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // This runs right after the id request starts, not after it answers. It resets the tab to
        // all and shows cookeryDatas as it stands then, which fetchCookeryIds has just emptied
        // unless a reply has already arrived.
        filterByType(0);
    }

    //加载我的菜谱编号
    public final void fetchCookeryIds(int retry, final AppUtils.ResultCallback callback) {
        // The list is cleared before the user check, so it is emptied even when login is opened
        // instead.
        if (null == cookeryDatas) {
            cookeryDatas = new LinkedList<>();
        } else if (cookeryDatas.size() > 0) {
            cookeryDatas.clear();
        }
        // Without a user this opens login and returns without calling the callback, so onResume's
        // handler does not run and the loader is not shown.
        if (null == app.user) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            return;
        }

        String url = AppUtils.miniappUrl("/cookerys_datas");
        setLoadingVisible(true);
        try {
            JSONObject params = new JSONObject();
            params.put("uid", app.user.id);
            app.apiClient.postAsync(url, params, this, retry, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // A null or empty body counts as a network failure. response.httpCode is read
                    // as the attempt number: a reply with 2 retries with 3, and a reply with 3 or
                    // more gives up.
                    if (null == response.body || response.body.isEmpty()) { //retry for network errors
                        if (response.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            // The retry carries the same callback along, so only the attempt that
                            // ends the chain reports to it.
                            retryFetchIds(CookeryMysActivity.this, ++response.httpCode, callback);
                        } else {
                            setLoadingVisible(false);
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                            // 44 is only a nonzero code here; onResume checks for 0 and nothing
                            // else.
                            callback.onResult(44, null, null);
                        }
                    } else { //success
                        // keys stays null when datas is missing or empty, so the callback then
                        // gets code 0 with null, which onResume treats as no data.
                        JSONArray keys = null;
                        JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
                        if (null != datas && datas.length() > 0) {
                            keys = new JSONArray();
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject oneObj = AppUtils.optJsonObjectAt(datas, i);
                                // Each entry contributes only its cookery_id as an int; for
                                // example, objects with cookery_id 5 and 9 become [5, 9].
                                keys.put(AppUtils.optInt(oneObj, "cookery_id"));
                            }
                        }
                        callback.onResult(0, keys, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-runs fetchCookeryIds on the given activity with the next attempt number and the same
     * callback.
     */
    public static void retryFetchIds(CookeryMysActivity activity, int retry, final AppUtils.ResultCallback callback) {
        activity.fetchCookeryIds(retry, callback);
    }

    //加载用户菜列表
    public void fetchCookeryDetails(final JSONArray ids, final int retry) {
        // Cleared again because the details reply replaces the whole list.
        if (null == cookeryDatas) {
            cookeryDatas = new LinkedList<>();
        } else if (cookeryDatas.size() > 0) {
            cookeryDatas.clear();
        }

        String url = AppUtils.cdnUrl("/cookery/cookery_datas");
        setLoadingVisible(true);
        try {
            JSONObject params = new JSONObject();
            // The id array from fetchCookeryIds is sent unchanged as ids.
            params.put("ids", ids);
            Log.e("CookeryMysActivity", "getCookeryDatas=" + params.toString());
            app.apiClient.postAsync(url, params, this, retry, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if (null == response.body || response.body.isEmpty()) { //retry for network errors
                        // This uses the same attempt rule as fetchCookeryIds. A retry returns at
                        // once, so the failed reply adds nothing to the list.
                        if (response.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            fetchCookeryDetails(ids, ++response.httpCode);
                            return;
                        } else {
                            // After the last failed attempt there is no return, so the code goes
                            // on to read datas and call showColumns just as a success does.
                            setLoadingVisible(false);
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                    }
                    JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
                    if (null != datas && datas.length() > 0) {
                        for (int i = 0; i < datas.length(); i++) {
                            // Each JSON object becomes one Cookery, in reply order.
                            cookeryDatas.add(new Cookery(AppUtils.optJsonObjectAt(datas, i)));
                        }
                    }
                    // showColumns gets the full list directly instead of going through
                    // filterByType, so a tab picked while the request was running is not applied
                    // to it.
                    showColumns(cookeryDatas);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the tab as selected and shows either the whole list (position 0 or below) or a new
     * list of the matching items. cookeryDatas must not be null here; onResume ensures this by
     * calling fetchCookeryIds first.
     */
    public void filterByType(int type) { //CookeryMysActivity
        typesScrollView.setSelected(type);
        selectedType = type;
        LinkedList<Cookery> datas;
        if (type <= 0) {
            datas = cookeryDatas;
        } else {
            datas = new LinkedList<>();
            // Tab position p matches cookery.cookeryType == p - 1 because position 0 is "all"; e.g.
            // position 3 keeps items with cookeryType 2.
            int index = selectedType - 1;
            for (int i = 0; i < cookeryDatas.size(); i++) {
                Cookery cookery = cookeryDatas.get(i);
                if (cookery.cookeryType == index) {
                    datas.add(cookery);
                }
            }
        }
        showColumns(datas);
    }

    /**
     * Splits items between the two columns by index, sizes both lists so they hold every row, and
     * then fills or creates their adapters.
     */
    public void showColumns(LinkedList<Cookery> items) {
        setLoadingVisible(false);
        // A null list is treated as empty, which shows the no-data layout.
        if (null == items) items = new LinkedList<>();
        contentScrollView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(items.size() < 1 ? View.VISIBLE : View.GONE);
        LinkedList<Cookery> items1 = new LinkedList<>();
        LinkedList<Cookery> items2 = new LinkedList<>();
        int total1 = 0, total2 = 0;
        // Even indices go to column 1 and odd ones to column 2. For example, five items split as
        // 0, 2, 4 and 1, 3, so column 1 is never shorter than column 2.
        for (int i = 0; i < items.size(); i++) {
            Cookery item = items.get(i);
            if (i % 2 > 0) {
                total2++;
                items2.add(item);
            } else {
                total1++;
                items1.add(item);
            }
        }
        //列表高度修改，破除之前的底部导航栏
        DisplayMetrics metrics = app.displayMetrics;
        ViewGroup.LayoutParams dataParams = column1ListView.getLayoutParams();
        int padding = 32;
        // Column width is half of the screen width minus 32 dp of padding, and each row is counted
        // as the column width plus 102 dp. For example, 1080 px at density 3 gives colWidth (1080
        // - 96) / 2 = 492, and 3 rows give listHeight 3 * (492 + 306) = 2394.
        int colWidth = (int) ((metrics.widthPixels - padding * metrics.density) / 2);
        // The taller column sets the row count for both lists.
        int line = total1 <= total2 ? total2 : total1;
        int listHeight = (int) (line * (colWidth + 102 * metrics.density));
        // The adapters are created once. Later calls only swap their items and notify, so colWidth
        // and the click callbacks stay as they were when the adapters were first created.
        if (null != column1Adapter) {
            column1Adapter.items = items1;
            column1Adapter.notifyDataSetChanged();
            column2Adapter.items = items2;
            column2Adapter.notifyDataSetChanged();
        } else {
            // Each callback passes its own adapter, so addToMenu resolves the index against that
            // column's items rather than the full list.
            column1Adapter = new SizedClickableAdapter(this, items1, R.layout.it_cookery_fall, R.layout.it_cookery_fall_first, colWidth, new SizedClickableAdapter.OnIndexClickListener() {
                @Override
                public void onItemSelected(int index) {
                    addToMenu(index, column1Adapter);
                }
            });
            column2Adapter = new SizedClickableAdapter(this, items2, R.layout.it_cookery_fall, R.layout.it_cookery_fall, colWidth, new SizedClickableAdapter.OnIndexClickListener() {
                @Override
                public void onItemSelected(int index) {
                    addToMenu(index, column2Adapter);
                }
            });
            column1ListView.setAdapter(column1Adapter);
            column2ListView.setAdapter(column2Adapter);
            AdapterView.OnItemClickListener column1Listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {

                }
            };
            AdapterView.OnItemClickListener column2Listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {

                }
            };
            column1ListView.setOnItemClickListener(column1Listener);
            column2ListView.setOnItemClickListener(column2Listener);
        }
        // Both lists get the same params object, so they always share listHeight.
        if (null != dataParams) {
            dataParams.height = listHeight;
            column1ListView.setLayoutParams(dataParams);
            column2ListView.setLayoutParams(dataParams);
        }
        // Each refresh scrolls the content back to the top.
        contentScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Looks up the tapped item in that column's adapter and appends it to selectedCookeries unless
     * an entry with the same id is already there. The count and the toast update either way, so
     * tapping an item twice shows the added toast but leaves the count unchanged.
     */
    public void addToMenu(int index, SizedClickableAdapter adapter) { //CookeryMysActivity
        Cookery item = adapter.items.get(index);
        if (null == selectedCookeries) {
            selectedCookeries = new LinkedList<>();
            selectedCookeries.add(item);
        } else {
            int key = item.id;
            // index is reused as the found position, where -1 means no match.
            index = -1;
            for (int i = 0; null != selectedCookeries && i < selectedCookeries.size(); i++) {
                Cookery subItem = selectedCookeries.get(i);
                if (subItem.id == key) {
                    index = i; break;
                }
            }
            if (index < 0) {
                selectedCookeries.add(item);
            }
        }
        menuCountView.setText(String.valueOf(selectedCookeries.size()));
        menuCountView.setVisibility(selectedCookeries.size() > 0 ? View.VISIBLE : View.GONE);
        showToastRes(R.string.cookery_added, Toast.LENGTH_SHORT);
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
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) { //CookeryMysActivity
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) { //CookeryMysActivity
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onClick(View view) { //CookeryMysActivity
        switch (view.getId()) {
            case R.id.cookery_mys_rlyo_navi_back:
                finish();
                break;
            case R.id.cookery_mys_lyo_menu:
                if (null == menuDialog) {
                    // The popup is built once and reused. Each open passes the current
                    // selectedCookeries, which is still null if nothing has been added.
                    menuDialog = new CookeryPopup(app, this, new MysItemRemover(this));
                }
                menuDialog.showPopup(selectedCookeries, false);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() { //CookeryMysActivity
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { //CookeryMysActivity
        switch (keyCode) {
            // Back finishes the activity here and still passes the key on to super.
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setLoadingVisible(boolean visible) { //CookeryMysActivity
        // Only showing the loader repeats the margin shift from onCreate; hiding goes straight to
        // super.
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
