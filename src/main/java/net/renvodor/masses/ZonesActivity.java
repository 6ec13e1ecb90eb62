/*
 * Shows a zone screen of goods split into column tabs, where picking a column restyles the header
 * and tabs and then loads that column's goods from the region API. Column 4 loads from the
 * prepurchase endpoint instead, and column 5 only restyles without any request. Each response
 * passes through app.fetchGoodsData before the static fillGoods turns the rows into Goods, using
 * the shared column, page, goodsList and adapter fields. onCreate must bind every view before its
 * first setColumn call, since setColumn writes to them. Tapping an item opens GoodsActivity with
 * request code 1036, and a positive result from it closes this screen with result 1.
 */
package net.renvodor.masses;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import app.ui.ZoneGoodsClickListener;
import app.popup.BaseActivity;
import app.ui.adapter.ThumbItemAdapter;
import app.data.ApiResponse;
import app.data.Goods;
import app.data.GoodsSummary;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import app.util.DebugLog;

import java.util.LinkedList;

import net.renvodor.masses.widget.BirdImageView;
import net.renvodor.masses.widget.BirdListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZonesActivity extends BaseActivity implements View.OnClickListener{
    public RelativeLayout      backButton;
    public TextView            titleView;
    public BirdImageView       headImage;

    public LinearLayout        navBarLayout;
    public LinearLayout        typeLayout;

    public LinkedList<Goods>       goodsList;
    public ThumbItemAdapter        adapter;

    public BirdListView        listView;
    public LinearLayout        emptyLayout;

    /**
     * Indexed by column number, so slot 1 stays null because onCreate never assigns it; every loop
     * over the tabs skips null slots.
     */
    public  TextView[] typeTabs = new TextView[]{null, null, null, null, null, null};
    /**
     * Starts at -1 so the first setColumn call from onCreate never hits the early return, even for
     * column 0.
     */
    public  int column = -1;
    /**
     * Sent as the request page; when it is 1 or less, fillGoods replaces the list instead of
     * appending to it.
     */
    public  int page = 1;
    public  int pageCount = 24;

    /**
     * Returning on an unchanged column keeps repeated taps on the active tab from reloading data
     * or restyling views.
     */
    public  void  setColumn(int col) {
        if (column == col) {
            return;
        }
        column = col;

        String urlHead  = AppUtils.cdnUrl("/images/bk_column_" + column + ".jpg");
        String title    = getResources().getString(R.string.goods_column1);
        int textColor   = getResources().getColor(R.color.cr_black);
        getResources().getColor(R.color.cr_white);
        // The default branch covers column 0, column 1 and any unexpected value, all with the
        // goods_column1 title and the green bar.
        int backColor;

        if (column == 2) {
            title   = getResources().getString(R.string.goods_column3);
            backColor   = 0xFFF7E9D1;
        } else if (column == 3) {
            title   = getResources().getString(R.string.goods_column0);
            backColor   = 0xFF99EFA1;
        } else if (column == 4) {
            title   = getResources().getString(R.string.goods_column4);
            backColor   = 0xFFFFF5EE;
        } else if (column == 5) {
            title   = getResources().getString(R.string.goods_column5);
            textColor   = Color.WHITE;
            backColor   = 0xFFFEEB00;
        } else {
            backColor   = 0xFFA9DA6B;
        }

        DisplayMetrics dm       = app.displayMetrics;
        // The selected tab is widened from 72dp to 76dp and turned white. At density 2.0 that
        // gives 152px against 144px for the others.
        for (int idx = 0; idx < 6; idx++) {
            if (typeTabs[idx] == null) {
                continue;
            }

            ViewGroup.LayoutParams params = typeTabs[idx].getLayoutParams();
            params.width = (int) (((column == idx) ? 76 : 72) * dm.density);
            typeTabs[idx].setLayoutParams(params);
            typeTabs[idx].setSelected((column == idx));
            typeTabs[idx].setTextColor((column == idx) ? Color.WHITE : Color.BLACK);
        }

        ViewGroup.LayoutParams params   = headImage.getLayoutParams();
        params.width    = dm.widthPixels;
        // Keeps the header at two thirds of the screen width. For example, 1080px wide gives
        // (int)(1080 * 0.666666) = 719px high.
        params.height   = (int)(params.width * 0.666666);
        headImage.setLayoutParams(params);

        LinearLayout.LayoutParams lparams  = (LinearLayout.LayoutParams)typeLayout.getLayoutParams();
        // A negative top margin of 80% of the screen height pulls the tab row up over the header
        // image. For example, a 2000px screen gives a -1600px margin.
        int top         = (int)(dm.heightPixels * 0.80);
        DebugLog.logValue("top=",top,"ZonesActivity");
        lparams.setMargins(0, -top, 0, 0);
        typeLayout.setLayoutParams(lparams);

        navBarLayout.setBackgroundColor(backColor);
        titleView.setText(title);
        titleView.setTextColor(textColor);
        headImage.loadImage(urlHead, false, 0);

        // Captured here because inside the anonymous callbacks `this` is the callback object,
        // while fetchGoodsData needs the activity.
        BaseActivity activity   = this;
        if (column == 4) {
            loadPrepbuy(0, new AppUtils.ResultCallback() {
                @Override
                public void onResult(int errCode, JSONArray datas, JSONObject data) {
                    // When fetchGoodsData returns less than 1, the goods are filled at once below.
                    // Otherwise fillGoods runs from its callback, which ignores its own arguments
                    // and reuses the outer datas.
                    int res = app.fetchGoodsData(1, datas, null, 0, new AppUtils.ResultCallback() {
                        @Override
                        public void onResult(int fetchCode, JSONArray fetched, JSONObject fetchedData) {
                            fillGoods(ZonesActivity.this, datas, true);
                        }
                    }, "goods_id", activity);
                    if (1 > res) {
                        fillGoods(ZonesActivity.this, datas, true);
                    }
                }
            });
        } else if (column != 5) {
            loadGoods(0, new AppUtils.ResultCallback() {
                @Override
                public void onResult(int errCode, JSONArray datas, JSONObject data) {
                    int res = app.fetchGoodsData(1, datas, null, 0, new AppUtils.ResultCallback() {
                        @Override
                        public void onResult(int fetchCode, JSONArray fetched, JSONObject fetchedData) {
                            fillGoods(ZonesActivity.this, datas, false);
                        }
                    }, "goods_id", activity);
                    if (1 > res) {
                        fillGoods(ZonesActivity.this, datas, false);
                    }
                }
            });
        }
    }

    /**
     * Static but operating on the passed activity, so it must run on the UI thread because it
     * touches views and the adapter.
     */
    public static void fillGoods(ZonesActivity activity, JSONArray datas, boolean prepbuy) {
        activity.setLoadingVisible(false);
        // Clearing only on the first page means later pages append to the current list rather than
        // replacing it.
        if (activity.page <= 1 && activity.goodsList != null ) {
            activity.goodsList.clear();
        }
        if (activity.goodsList == null) {
            activity.goodsList = new LinkedList<Goods>();
        }

        // A null datas, such as the one passed after failed retries, yields no rows and leads to
        // the empty layout being shown.
        for (int idx = 0; datas != null && idx < datas.length(); idx++) {
            JSONObject obj      = AppUtils.optJsonObjectAt(datas,idx);
            int goodsId         = AppUtils.optInt(obj, "goods_id");
            int label           = AppUtils.optInt(obj ,"label");

            GoodsSummary goodsSummary   = activity.app.findGoodsSummary(goodsId);
            // Rows whose goods_id has no summary in the app cache are dropped with a log line, so
            // the list can be shorter than datas.
            if (goodsSummary != null) {
                Goods item = new Goods(activity.app.goodsUnits, goodsSummary, obj,
                        goodsId, label, 0, 0);

                // For prepurchase rows, the price set by the Goods constructor becomes prepPrice
                // and price_o becomes the shown price. rankA is then the discount in whole
                // percent, for example (200 - 150) * 100 / 200 = 25. A zero price_o gives 0
                // instead of dividing by zero.
                if (prepbuy) {
                    int priceO      = AppUtils.optInt(obj, "price_o");
                    int priceRegion = item.price;
                    item.prepPrice  = priceRegion;
                    item.price      = priceO;
                    item.rankA      = (priceO > 0) ? ((priceO-priceRegion)*100/priceO) : 0;
                }

                // Tags each item with the column it was loaded under.
                item.status = activity.column;
                activity.goodsList.add(item);
            } else {
                DebugLog.logValue("!!!!!!!!fillAllGoodsInfo cdn error, goods_id=", goodsId, "TAG");
            }
        }

        Log.e("TAG", "fillAllGoodsInfo mNumPage="+activity.page+",size="+activity.goodsList.size());

        // The adapter is created on the first fill and reused afterwards, with only its items
        // swapped and a change notified.
        if (activity.adapter != null) {
            activity.adapter.items = activity.goodsList;
            activity.adapter.notifyDataSetChanged();
        } else {
            activity.adapter = new ThumbItemAdapter(activity, activity.goodsList,
                    R.layout.it_goods_zone, new ZoneGoodsClickListener(activity));
            activity.listView.setAdapter(activity.adapter);
        }

        // Exactly one of the empty layout and the list is visible, depending on whether any goods
        // survived filtering.
        activity.emptyLayout.setVisibility((activity.goodsList.size() > 0) ? View.GONE:View.VISIBLE);
        activity.listView.setVisibility((activity.goodsList.size() > 0) ? View.VISIBLE:View.GONE);
    }

    /**
     * Creates goodsList if absent so later code can rely on it. It shows the loading indicator,
     * which fillGoods hides again.
     */
    public final void  loadGoods(int tryCount, AppUtils.ResultCallback callback) {
        if (goodsList == null) {
            goodsList = new LinkedList<Goods>();
        }

        String    url   = AppUtils.regionUrl("/goods_datas");
        setLoadingVisible(true);

        try {
            JSONObject reqObj = new JSONObject();
            reqObj.put("region_id", app.region.id);
            reqObj.put("flag",      0);
            reqObj.put("grade_min", -1);
            // The label sent to the server is column + 1, so column 0 requests label 1.
            reqObj.put("label",     column + 1);
            reqObj.put("group",     1);
            reqObj.put("page",      page);
            reqObj.put("page_count", pageCount);

            app.apiClient.postAsync(url, reqObj, this, tryCount, new HttpUtils.ResultCallback() {
                @Override public void onResult(ApiResponse apiResp) {
                    // An empty body counts as failure. While apiResp.httpCode is below 3, a toast
                    // is shown and the request is retried with that value plus one as tryCount.
                    // After that the callback gets code 44 with null data.
                    if (apiResp.body == null || apiResp.body.isEmpty()) {
                        if (apiResp.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            loadGoods(++apiResp.httpCode, callback);
                        } else {
                            callback.onResult(44, null, null);
                        }
                    } else {
                        // Success always reports code 0, even if the json has no "datas" array.
                        JSONArray datas  = AppUtils.optJsonArray(apiResp.json, "datas");
                        DebugLog.logAppend(new StringBuilder("getGoodsDatas datas="), apiResp.body, "ZonesActivity");
                        callback.onResult(0, datas, null);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the request is only printed, so the callback is not called
            // in that case.
            e.printStackTrace();
        }
    }

    /**
     * Unlike loadGoods, this sends only the region and a page_count of -1. It neither shows the
     * loading indicator nor creates goodsList, which fillGoods creates if needed.
     */
    public final void  loadPrepbuy(int tryCount, AppUtils.ResultCallback callback) {
        String    url   = AppUtils.regionUrl("/prepbuy_datas");

        try {
            JSONObject reqObj = new JSONObject();
            reqObj.put("region_id", app.region.id);
            reqObj.put("page_count", -1);

            app.apiClient.postAsync(url, reqObj, this, tryCount, new HttpUtils.ResultCallback() {
                @Override public void onResult(ApiResponse apiResp) {
                    if (apiResp.body == null || apiResp.body.isEmpty()) {
                        // Same retry rule as loadGoods: up to an httpCode of 3, then code 44 with
                        // null data.
                        if (apiResp.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            loadPrepbuy(++apiResp.httpCode, callback);
                        } else {
                            callback.onResult(44, null, null);
                        }
                    } else {
                        JSONArray datas  = AppUtils.optJsonArray(apiResp.json, "datas");
                        DebugLog.logAppend(new StringBuilder("getPrepbuyDatas datas="), apiResp.body, "ZonesActivity");
                        callback.onResult(0, datas, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item is passed as a Serializable extra. Request code 1036 is the one onActivityResult
     * checks.
     */
    public final void  openGoods(final Goods item) {
        Intent intent = new Intent(getApplicationContext(), GoodsActivity.class);
        Bundle data= new Bundle();
        data.putSerializable("goods", item);
        intent.putExtras(data);
        startActivityForResult(intent, 1036);
    }

    /**
     * Only a positive result sets RESULT_OK with a "result" extra. A result of 0 finishes with
     * whatever result was set before, by default the cancelled one.
     */
    public final void  finishWithResult(int result) {
        if (result > 0) {
            Intent intent = new Intent();
            intent.putExtra("result", result);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing intent or a "result" of 0 or less keeps this screen open. Any positive result
        // closes it and passes 1 upward.
        if (requestCode == 1036 && data != null) {
            int result  = data.getIntExtra("result", 0);
            if (result > 0) {
                finishWithResult(1);
            }
        }
    }

    @Override
    public void onClick(View v){
        // There is no case for a type1 tab because none is bound. The type5 case is reachable only
        // if that hidden tab is made visible.
        switch (v.getId()){
            case R.id.zones_rlyo_navi_back:
                finishWithResult(0);
                break;
            case R.id.zones_tv_type0:
                setColumn(0);
                break;
            case R.id.zones_tv_type2:
                setColumn(2);
                break;
            case R.id.zones_tv_type3:
                setColumn(3);
                break;
            case R.id.zones_tv_type4:
                setColumn(4);
                break;
            case R.id.zones_tv_type5:
                setColumn(5);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // app must be set before anything else, since the tab setup and setColumn read app.region,
        // app.displayMetrics and app.apiClient.
        app = (BirdApplication)getApplication();

        Window window   = getWindow();
        // Draws the layout under a transparent status bar, which lets the header image extend to
        // the top of the screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_zones);

        // These loading views are the ones setLoadingVisible shows and hides.
        loadingContainer = (RelativeLayout)findViewById(R.id.zones_rlyo_loading);
        loadingView     = (AVLoadingIndicatorView)findViewById(R.id.zones_loading);

        navBarLayout    = (LinearLayout) findViewById(R.id.zones_lyo_navigatebar);
        backButton      = (RelativeLayout) findViewById(R.id.zones_rlyo_navi_back);
        backButton.setOnClickListener(this);
        typeLayout      = (LinearLayout) findViewById(R.id.zones_lyo_types);

        emptyLayout     = (LinearLayout)findViewById(R.id.zones_lyo_nodata);
        listView        = (BirdListView)findViewById(R.id.zones_blv_datas);
        titleView       = (TextView) findViewById(R.id.zones_txv_navi_title);
        headImage       = (BirdImageView)findViewById(R.id.zones_img_head);

        typeTabs[0]     = (TextView)findViewById(R.id.zones_tv_type0);
        typeTabs[2]     = (TextView)findViewById(R.id.zones_tv_type2);
        typeTabs[3]     = (TextView)findViewById(R.id.zones_tv_type3);
        typeTabs[4]     = (TextView)findViewById(R.id.zones_tv_type4);
        typeTabs[5]     = (TextView)findViewById(R.id.zones_tv_type5);
        // Tab 5 is always hidden. Tab 2 is shown only when the region's flagBargain is positive.
        typeTabs[5].setVisibility(View.GONE);
        typeTabs[2].setVisibility(app.region.flagBargain > 0 ? View.VISIBLE : View.GONE);
        for (int idx = 0; idx < 6; idx++) {
            if (typeTabs[idx] != null) {
                typeTabs[idx].setOnClickListener(this);
            }
        }

        app.applyItemLayout(navBarLayout, 0);
        // The starting column comes from the intent's "type" extra, with 0 as the default. Since
        // column starts at -1, this call always loads.
        int type = getIntent().getIntExtra("type", 0);
        setColumn(type);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes with result 0, then the event still goes to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishWithResult(0);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Both state hooks only delegate, so no column or page state is saved across recreation.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The immersive flags are reapplied each time focus returns, because the system can clear
        // them while the window lacks focus. The sticky mode lets swiped-in bars hide again on
        // their own.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }
}
