/*
 * Shows a full-screen popup that first lists recipe items in a horizontally scrolling single-row
 * grid and, after the buy button, switches to a panel of the goods those recipes need. Pressing
 * buy starts a two-step chain. requestComprise posts the recipe ids and collects one summary per
 * distinct goods id. It hands those summaries to requestGoods, which fetches per-region detail,
 * gives each goods a sale status and fills the goods grid. The shopping-cart button then posts one
 * cart request per sellable goods, with quantities scaled by the people counter. cookeryAdapter
 * and goodsAdapter are created on first display and reused afterwards, so later steps depend on
 * earlier ones having run.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.LinkedList;

import app.data.ApiResponse;
import app.data.Cookery;
import app.data.Goods;
import app.data.GoodsSummary;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.ui.adapter.ClickableAdapter;
import app.ui.adapter.PlainItemAdapter;
import app.util.DebugLog;

import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdHScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CookeryPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Supplied by the host. removeCookery must drop the item at the given adapter position and
     * return the list that should now be shown, which showCookerys then redraws in place.
     */
    public interface CookeryProvider {
        public LinkedList<Cookery> removeCookery(int position);
    }

    public Context context;
    public CookeryProvider provider;
    public BirdApplication app;

    public View rootView;
    public LinearLayout cookeryPanel;
    public LinearLayout goodsPanel;
    public BirdHScrollView cookeryScroll;
    public BirdHScrollView goodsScroll;
    public GridView cookeryGrid;
    public GridView goodsGrid;
    public TextView countText;
    public TextView noneText;
    public TextView hideText;
    public TextView goodsHideText;
    public TextView buyText;

    public TextView peopleCountText;
    public TextView peopleMinusText;
    public TextView peopleAddText;

    /**
     * Goods panel totals for all goods, goods selected for sale and goods not for sale.
     * requestGoods writes them first, and GoodsItemClickListener rewrites them on each toggle.
     */
    public TextView allCountText;
    public TextView selCountText;
    public TextView noSaleCountText;
    public TextView shopcartText;

    // true-菜单项列表, false-商品项列表
    public boolean cookeryMode = true;
    public ClickableAdapter cookeryAdapter;
    public PlainItemAdapter goodsAdapter;
    /**
     * Serving count. It starts at 3 and the minus button keeps it at 1 or more. The cart request
     * multiplies each goods' unitPrice by it.
     */
    public int peopleCount = 3;

    @SuppressLint("InflateParams")
    public CookeryPopup(BirdApplication app, Context context,
            CookeryProvider provider) {
        super(context);
        this.provider = provider;
        this.context = context;
        this.app = app;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = inflater.inflate(R.layout.popw_cookery, null);
        cookeryPanel = (LinearLayout) rootView
                .findViewById(R.id.popcookery_lyo_cookery_panel);
        goodsPanel = (LinearLayout) rootView
                .findViewById(R.id.popcookery_lyo_goods_panel);

        cookeryScroll = (BirdHScrollView) rootView
                .findViewById(R.id.popcookery_hsv_cookerys);
        goodsScroll = (BirdHScrollView) rootView
                .findViewById(R.id.popcookery_hsv_goods);
        cookeryGrid = (GridView) rootView
                .findViewById(R.id.popcookery_gv_cookerys);
        goodsGrid = (GridView) rootView
                .findViewById(R.id.popcookery_gv_goods);
        countText = (TextView) rootView.findViewById(R.id.popcookery_tv_count);
        noneText = (TextView) rootView.findViewById(R.id.popcookery_tv_none);
        hideText = (TextView) rootView.findViewById(R.id.popcookery_tv_hide);
        hideText.setOnClickListener(this);
        goodsHideText = (TextView) rootView
                .findViewById(R.id.popcookery_tv_goods_hide);
        goodsHideText.setOnClickListener(this);
        buyText = (TextView) rootView.findViewById(R.id.popcookery_tv_buy);
        buyText.setOnClickListener(this);
        peopleCountText = (TextView) rootView
                .findViewById(R.id.popcookery_tv_ppcont);
        peopleMinusText = (TextView) rootView
                .findViewById(R.id.popcookery_tv_ppdesc);
        peopleAddText = (TextView) rootView
                .findViewById(R.id.popcookery_tv_ppadd);
        peopleMinusText.setOnClickListener(this);
        peopleAddText.setOnClickListener(this);

        allCountText = (TextView) 
                rootView.findViewById(R.id.popcookery_tv_goods_all_count);
        selCountText = (TextView)
                rootView.findViewById(R.id.popcookery_tv_goods_sel_count);
        noSaleCountText = (TextView)
                rootView.findViewById(R.id.popcookery_tv_goods_nosal_count);
        shopcartText = (TextView) 
                rootView.findViewById(R.id.popcookery_tv_shopcart);
        shopcartText.setOnClickListener(this);

        this.setContentView(rootView);
        // Sets PopupWindow's private mLayoutInScreen flag through reflection so the window is laid
        // out against the whole screen. If the field cannot be found or set, the exception is only
        // printed and construction carries on.
        try {
            Field field = PopupWindow.class
                    .getDeclaredField("mLayoutInScreen");
            field.setAccessible(true);
            field.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Without clipping, with full width and with height equal to the display height, the
        // window covers the screen, and the panels sit inside it.
        this.setClippingEnabled(false);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(context.getResources().getDisplayMetrics().heightPixels);

        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);
        // Translucent black fills the area around the panels, dimming whatever lies behind the
        // popup.
        ColorDrawable drawable = new ColorDrawable(0x90000000);
        this.setBackgroundDrawable(drawable);

        // Puts the starting count of 3 on screen before any button is pressed.
        updatePeopleCount(peopleCount);

        // A touch released above the current panel's top edge dismisses the popup. For example,
        // with the panel top at 900 px, a release at y=400 closes it and a release at y=1000 does
        // not. Returning true consumes every touch on the root view.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final View view = cookeryMode ? cookeryPanel : goodsPanel;
                final int top = view.getTop();
                final int y = (int) event.getY();

                Log.e("", "y=" + y + ",height=" + top);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        CookeryPopup.this.dismiss();
                    }
                }

                return true;
            }
        });
    }

    /**
     * Updates the count label and toggles the list, empty text and buy button. It then lays the
     * items out as one row that may be wider than the screen, so the surrounding horizontal scroll
     * view can scroll it. A null list is handled like an empty one.
     */
    public void showCookerys(LinkedList<Cookery> cookerys) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final ViewGroup.LayoutParams params =
                cookeryGrid.getLayoutParams();

        final int count = cookerys == null || cookerys.size() <= 0 ? 0
                : cookerys.size();

        countText.setText(String.valueOf(count));
        cookeryScroll.setVisibility(count < 1 ? View.GONE : View.VISIBLE);
        noneText.setVisibility(count < 1 ? View.VISIBLE : View.GONE);
        buyText.setVisibility(count < 1 ? View.GONE : View.VISIBLE);

        // A column is a quarter of the screen width minus 20 dp, but never under 98 dp. Example:
        // 1080 px at density 3 gives (1080 - 60) / 4 = 255, which is below 294, so columnw becomes
        // 294.
        int width = (int) (dm.widthPixels - 20 * dm.density);
        int columnw = width / 4;
        int mincolumnw = (int) (98 * dm.density);
        if (columnw < mincolumnw) {
            columnw = mincolumnw;
        }

        // One column per item: 5 items at 294 px make a 1470 px row, wider than the screen and
        // therefore scrollable.
        width = columnw * count;

        if (params != null) {
            // A row narrower than the screen, such as 2 items at 588 px on a 1080 px display, is
            // widened to the full screen width.
            params.width = width < dm.widthPixels ?
                    dm.widthPixels : width;
            cookeryGrid.setLayoutParams(params);
            cookeryGrid.setColumnWidth(columnw);
            cookeryGrid.setVerticalSpacing(0);
            cookeryGrid.setHorizontalSpacing(0);
            cookeryGrid.setStretchMode(GridView.NO_STRETCH);
            // One column per item keeps every item on a single row rather than wrapping.
            cookeryGrid.setNumColumns(count);
        }

        // On later calls the existing adapter keeps its listeners and only its item list is
        // swapped.
        if (cookeryAdapter != null) {
            cookeryAdapter.items = cookerys;
            cookeryAdapter.notifyDataSetChanged();
        } else {
            // Clicking an item's remove view replaces the list with the one the provider's
            // removeCookery returns for that position, sized and shown the same way.
            cookeryAdapter = new ClickableAdapter(context,
                    cookerys, R.layout.it_cookery_put,
                    new ClickableAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            if (provider != null) {
                                LinkedList<Cookery> remaining =
                                        provider.removeCookery(
                                                position);
                                showCookerys(remaining);
                            }
                        }
                    });

            cookeryGrid.setAdapter(cookeryAdapter);
            // Tapping a grid cell only shows a toast with its position. Removal goes through the
            // adapter's own click listener above.
            cookeryGrid.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            Toast.makeText(context,
                                    "Cookerys~" + position,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Linear search that returns the first summary with the given id, or null when the list is
     * null or has no match.
     */
    public GoodsSummary findGoodsById(LinkedList<GoodsSummary> datas, int goodsid) {
        for (int i = 0; datas != null && i < datas.size(); i++) {
            GoodsSummary goods = datas.get(i);
            if (goods.id == goodsid) {
                return goods;
            }
        }
        return null;
    }

    /**
     * cookeryAdapter must already exist, so showCookerys has to run first. retry counts
     * attempts so far.
     */
    public void requestComprise(int retry) {
        final LinkedList<Cookery> cookerys = cookeryAdapter.items;
        // With no recipes nothing is posted, so the goods panel cannot open without recipe items.
        if (cookerys == null || cookerys.size() < 1) {
            return;
        }

        final String url = AppUtils.cdnUrl("/cookery/cookery_comprise_datas");
        try {
            JSONObject json = new JSONObject();
            json.put("type", -1);
            JSONArray ids = new JSONArray();
            // Recipe ids are sent in the same order as the adapter list.
            for (int i = 0; i < cookerys.size(); i++) {
                ids.put(cookerys.get(i).id);
            }
            json.put("ids", ids);

            HttpUtils.ResultCallback callback = new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // An empty body counts as a failed attempt. While response.httpCode is below
                    // 3, the request is sent again with that value plus one as retry; after that
                    // the method stops without any message.
                    if (response.body == null || response.body.isEmpty()) {
                        // 最多重试 3 次
                        if (response.httpCode < 3) {
                            CookeryPopup.this.requestComprise(++response.httpCode);
                        }
                        return;
                    }
                    DebugLog.appendAndLog(DebugLog.builder("getCompriseDatas="),
                            response.body, "TAG");

                    JSONArray array = AppUtils.optJsonArray(response.json,
                            "datas");
                    if (array == null || array.length() < 0) {
                        return;
                    }

                    // Each summary's type is used as an index into this string array, so it must
                    // lie within the array's range.
                    final String[] typs = context.getResources().
                            getStringArray(R.array.comprise_typs);
                    final LinkedList<GoodsSummary> sumarys =
                            new LinkedList<GoodsSummary>();
                    final JSONArray ids = new JSONArray();

                    // Only the first row for each goods_id is kept, so a goods used by several
                    // recipes appears once, and ids collects those ids in first-seen order.
                    // Example: rows for goods 7, 9 and 7 produce summaries for 7 and 9 only.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = AppUtils.optJsonObjectAt(array, i);
                        int goodsid = AppUtils.optInt(json, "goods_id");
                        GoodsSummary goods = findGoodsById(sumarys, goodsid);

                        if (goods == null) {
                            goods = new GoodsSummary(json);
                            goods.id = goodsid;
                            goods.subname = typs[goods.type];
                            ids.put(goodsid);
                            sumarys.add(goods);
                        }
                    }

                    // Starts the second request at retry 0 with the deduplicated summaries and
                    // their ids.
                    requestGoods(0, sumarys, ids);
                }
            };
            app.apiClient.postAsync(url, json, app.currentActivity, retry, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches region-specific details for the summaries, gives each goods a status, then switches
     * the popup to the goods panel and fills its grid. Returns false without sending anything when
     * there are no summaries. Otherwise returns true, even if building the request threw.
     */
    public boolean requestGoods(int retry, final LinkedList<GoodsSummary> sumarys, final JSONArray ids) {
        if (sumarys == null || sumarys.size() < 1) {
            return false;
        }

        String url = AppUtils.regionUrl("/goods_datas");
        try {
            JSONObject json = new JSONObject();
            json.put("ids", ids);
            json.put("grade_min", 1);
            json.put("flag", 0);
            json.put("region_id", app.region.id);

            HttpUtils.ResultCallback callback = new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // Same retry rule as requestComprise, except that after the last attempt a
                    // timeout toast is shown.
                    if (response.body == null || response.body.isEmpty()) {
                        // 最多重试 3 次
                        if (response.httpCode < 3) {
                            CookeryPopup.this.requestGoods(
                                    ++response.httpCode, sumarys, ids);
                        } else {
                            String message = context.getResources().getString(
                                    R.string.data_timeout);
                            Toast.makeText(context,
                                    message, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    DebugLog.appendAndLog(DebugLog.builder("getRegionGoods="),
                            response.body, "TAG");

                    JSONArray array = AppUtils.optJsonArray(
                            response.json, "datas");
                    if (array == null) {
                        return;
                    }

                    // detail_goods is indexed like the response array. Entries whose goods_id
                    // matches no requested summary stay null and are only logged.
                    Goods[] detail_goods = new Goods[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = AppUtils.optJsonObjectAt(array, i);
                        int goodsid = AppUtils.optInt(json, "goods_id");
                        GoodsSummary summary = findGoodsById(sumarys, goodsid);

                        if (summary != null) {
                            detail_goods[i] = new Goods(app.goodsUnits,
                                    summary, json, goodsid, 0, 0, 0);
                        } else {
                            DebugLog.logInt("!!!!!!!!cdn error, goods_id=", goodsid,
                                    "TAG");
                        }
                    }

                    LinkedList<Goods> goodss = new LinkedList<Goods>();
                    final int summarySize = sumarys.size();
                    final int detailSize = detail_goods.length;
                    int salNum = 0;
                    int noSaleNum = 0;

                    // Walks the requested summaries rather than the response, so every requested
                    // goods gets a tile even when the server sent no detail for it.
                    for (int i = 0; i < summarySize; i++) {
                        GoodsSummary summary = sumarys.get(i);
                        int goodsid = summary.id;
                        Goods goods = null;

                        for (int j = 0; j < detailSize; j++) {
                            // Picks the detail entry whose position equals this summary's id,
                            // skipping null slots.
                            if (detail_goods[j] != null && detail_goods[j].position == goodsid) {
                                goods = detail_goods[j];
                                break;
                            }
                        }

                        // 状态: 0-可售, 3-不可售, 10-需进入商品详情
                        if (goods == null) {
                            // With no detail, a placeholder is built from the summary alone,
                            // marked status 3 and counted as not for sale.
                            goods = new Goods(summary);
                            goods.status = 3;
                            noSaleNum++;
                        } else {
                            goods.status = 0;
                            // With detail, a positive flag makes the goods not for sale. Otherwise
                            // it counts as for sale, and a countGrade above 1 gives status 10 so a
                            // tap opens the detail screen instead of toggling. Example: flag 0 and
                            // countGrade 2 give status 10 and add one to salNum.
                            if (goods.flag > 0) {
                                goods.status = 3;
                                noSaleNum++;
                            } else {
                                if (goods.countGrade > 1) {
                                    goods.status = 10;
                                }
                                salNum++;
                            }
                        }

                        // Copies the type label and the summary type (as priceMode) from the
                        // summary onto the goods.
                        goods.subname = summary.subname;
                        goods.priceMode = summary.type;
                        goodss.add(goods);
                    }

                    // The total always equals salNum plus noSaleNum, because each goods takes
                    // exactly one of the two branches above.
                    allCountText.setText(String.valueOf(goodss.size()));
                    selCountText.setText(String.valueOf(salNum));
                    noSaleCountText.setText(String.valueOf(noSaleNum));

                    // Swaps to the goods panel. The recipe panel stays hidden until showPopup runs
                    // again.
                    cookeryPanel.setVisibility(View.GONE);
                    goodsPanel.setVisibility(View.VISIBLE);

                    // Sizes the goods row with the same column and width rules as showCookerys.
                    final int count = goodss.size() > 0 ? goodss.size() : 0;
                    final DisplayMetrics dm = context.getResources()
                            .getDisplayMetrics();
                    final ViewGroup.LayoutParams params =
                            goodsGrid.getLayoutParams();

                    int width = (int) (dm.widthPixels - 20 * dm.density);
                    int columnw = width / 4;
                    int mincolumnw = (int) (98 * dm.density);
                    if (columnw < mincolumnw) {
                        columnw = mincolumnw;
                    }

                    width = columnw * count;

                    if (params != null) {
                        params.width = width < dm.widthPixels ?
                                dm.widthPixels : width;
                        goodsGrid.setLayoutParams(params);
                        goodsGrid.setColumnWidth(columnw);
                        goodsGrid.setVerticalSpacing(0);
                        goodsGrid.setHorizontalSpacing(0);
                        goodsGrid.setStretchMode(GridView.NO_STRETCH);
                        goodsGrid.setNumColumns(count);
                    }

                    // GoodsItemClickListener reads and writes goodsAdapter.items through this
                    // popup, so the list set here is what tap handling and the cart button work
                    // on.
                    if (goodsAdapter != null) {
                        goodsAdapter.items = goodss;
                        goodsAdapter.notifyDataSetChanged();
                    } else {
                        goodsAdapter = new PlainItemAdapter(
                                app.currentActivity, goodss, R.layout.it_goods_cookery);

                        goodsGrid.setAdapter(goodsAdapter);
                        goodsGrid.setOnItemClickListener(
                                new GoodsItemClickListener(CookeryPopup.this));
                    }

                    // After 500 ms the goods row is scrolled back to its start on the UI thread.
                    new ScrollResetThread(CookeryPopup.this, 500, goodsScroll).start();
                }
            };
            app.apiClient.postAsync(url, json, app.currentActivity, retry,
                    callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Shows the window, always starting on the recipe panel, renders the list and resets its
     * scroll after 800 ms. The cart tip is shown only when isShopcartYes is true.
     */
    public void showPopup(LinkedList<Cookery> datas,
            boolean isShopcartYes) {
        this.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        cookeryPanel.setVisibility(View.VISIBLE);
        goodsPanel.setVisibility(View.GONE);

        showCookerys(datas);
        new ScrollResetThread(this, 800, cookeryScroll).start();

        View view = getContentView().findViewById(
                R.id.popcookery_tv_shopcart_tips);
        view.setVisibility(isShopcartYes ? 
                View.VISIBLE : View.GONE);
    }

    /**
     * Shows the number followed by the sys_man string.
     */
    public void updatePeopleCount(int count) {
        final String people = context.getResources().
                getString(R.string.sys_man);
        peopleCountText.setText(String.valueOf(count) + people);
    }

    /**
     * Handles the people buttons, the two close buttons, adding goods to the cart and starting the
     * buy flow.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Increasing the count has no upper bound.
            case R.id.popcookery_tv_ppadd:
                updatePeopleCount(++peopleCount);
                break;

            case R.id.popcookery_tv_ppdesc:
                // Decreasing stops at 1: at that point it shows a toast and leaves the count
                // unchanged.
                if (peopleCount <= 1) {
                    String message = context.getResources()
                            .getString(R.string.cookery_people_min);
                    Toast.makeText(context, message,
                            Toast.LENGTH_SHORT).show();
                } else {
                    updatePeopleCount(--peopleCount);
                }
                break;

            case R.id.popcookery_tv_hide:
            case R.id.popcookery_tv_goods_hide:
                this.dismiss();
                break;

            // Reads goodsAdapter, so this only works after requestGoods has filled the goods grid.
            case R.id.popcookery_tv_shopcart: {
                int count = 0;
                LinkedList<Goods> goodss = goodsAdapter.items;
                for (int i = 0; i < goodss.size(); i++) {
                    Goods goods = goodss.get(i);
                    // 只加入可售且选中的商品
                    if (goods.flag != 0 ||
                            goods.status != 0) {
                        continue;
                    }

                    // count rises before the groupId check, so goods without a group still count
                    // toward the success message and toward recording the recipes below, even
                    // though no request is sent for them.
                    count++;
                    if (goods.groupId < 1) {
                        Log.e("TAG", "shopcartDo rcggid null");
                        continue;
                    }

                    // The quantity is unitPrice times people, raised to saleMin if lower and then
                    // rounded up. Example: unitPrice 0.4 with 3 people gives 1.2; with saleMin 1
                    // it stays 1.2, and ceil makes it 2.
                    double num = goods.unitPrice * peopleCount;
                    if (num < goods.saleMin) {
                        num = goods.saleMin;
                    }
                    final int realNum = (int) Math.ceil(num);

                    final String url = AppUtils.tradeUrl("/shopcart_do");
                    try {
                        JSONObject json = new JSONObject();
                        json.put("region_id", app.region.id);
                        json.put("goods_id", goods.position);
                        json.put("rcggid", goods.groupId);
                        json.put("uid", app.user.id);
                        json.put("count", realNum);
                        json.put("salemax", goods.saleMax);

                        HttpUtils.ResultCallback callback = new CookeryCartNoOpCallback(this);
                        // Each post starts at retry 0 and is not awaited, so the loop moves
                        // straight on to the next goods.
                        app.apiClient.postAsync(url, json, app.currentActivity, 0,
                                callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Resources resources = context.getResources();
                String message = count < 1 ? 
                        resources.getString(R.string.cookery_goods_none) :
                        resources.getString(R.string.shopcart_data_ok);

                // Only when at least one goods was counted are all listed recipes recorded through
                // app.addCookery and the popup closed. Otherwise the popup stays open and shows
                // the none message.
                if (count >= 1) {
                    LinkedList<Cookery> collects = cookeryAdapter.items;
                    for (int i = 0; collects != null && i < collects.size(); i++) {
                        Cookery cookery = collects.get(i);
                        app.addCookery(cookery.id);
                    }

                    dismiss();
                }

                Toast.makeText(context, 
                        message, Toast.LENGTH_LONG).show();
                break;
            }

            // Starts the two-request chain, but only when a provider is set.
            case R.id.popcookery_tv_buy:
                if (provider != null) {
                    requestComprise(0);
                }
                break;

            default:
                break;
        }
    }
}
