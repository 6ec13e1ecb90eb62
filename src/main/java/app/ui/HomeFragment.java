/*
 * Drives the home tab: region header, banner, category strip, pre-buy and small-goods strips, a
 * hot-sale block and two goods columns filled alternately. A first location event, the region
 * picker, onHidden and loadData lead to applyRegionData, directly or through switchRegion, and
 * applyRegionData calls requestCategoryData; its reply feeds fillCategories and fillGoodsColumns.
 * Column tabs then either filter the loaded goods in fillFallColumns or fetch a server list
 * through requestGoodsData and fillAllGoods. State is shared through app (user, region, summaries,
 * cart) and through public fields that the static helpers reach via their instance argument, while
 * scroll views post to handler.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.youth.banner.Banner;
import com.youth.banner.indicator.RoundLinesIndicator;
import com.youth.banner.listener.OnPageChangeListener;
import com.youth.banner.util.BannerUtils;

import java.util.LinkedList;

import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.ChatActivity;
import net.renvodor.masses.GoodsActivity;
import net.renvodor.masses.LoginActivity;
import net.renvodor.masses.MainActivity;
import net.renvodor.masses.R;
import net.renvodor.masses.R.id;
import net.renvodor.masses.R.layout;
import net.renvodor.masses.RegionActivity;
import net.renvodor.masses.ZonesActivity;
import net.renvodor.masses.indicator.HzViewIndicator;
import net.renvodor.masses.widget.BirdHScrollView;
import net.renvodor.masses.widget.BirdImageView;
import net.renvodor.masses.widget.BirdScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.ApiResponse;
import app.data.Category;
import app.data.CategoryTree;
import app.data.GeoPoint;
import app.data.Goods;
import app.data.GoodsSummary;
import app.data.Member;
import app.data.Picture;
import app.data.ScrollEvent;
import app.data.Store;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseFragment;
import app.popup.CouponDialog;
import app.popup.LuckyPopup;
import app.popup.SearchDialog;
import app.ui.adapter.BannerImageAdapter;
import app.ui.adapter.ItemActionAdapter;
import app.ui.adapter.PriceItemAdapter;
import app.ui.adapter.ShakeAnimAdapter;
import app.ui.adapter.SizedItemAdapter;

/**
 * Receives banner page events and clicks on its own views; rootView, app, loadingContainer,
 * setLoading and showToast are used here without being declared, so they are inherited through
 * BaseFragment.
 */
public class HomeFragment extends BaseFragment implements OnPageChangeListener, View.OnClickListener {

    public LinearLayout regionLayout;
    public TextView regionText;
    public LinearLayout loginLayout;
    public TextView loginText;
    public Banner bannerView;
    public LuckyPopup luckyPopup;

    public TextView newuserTitle;
    public TextView newuserMoreText;
    public GridView newuserGrid;
    public LinearLayout noDataLayout;

    public LinearLayout prepbuyEntry;
    public LinearLayout cookeryEntry;
    public BirdImageView couponImage;

    public TextView puashText;
    public LinearLayout puashLayout;
    public TextView notifyText;
    public GridView prepbuyGrid;

    public LinearLayout chatPanel;
    public LinearLayout chatButton;

    public LinearLayout hotsaleTitleLayout;
    public LinearLayout hotsaleLayout;
    public BirdImageView hotsaleImage;
    public BirdImageView hotsaleGoImage;
    public GridView hotsaleGrid;

    public GridView categoryGrid;
    public LinearLayout columnMoreLayout;
    public BirdImageView cookeryLeftImage;
    public TextView cookeryLeftText;
    public BirdImageView cookeryRightTopImage;
    public LinearLayout cookeryRightTopLayout;
    public BirdImageView cookeryRightBottomImage;
    public LinearLayout cookeryRightBottomLayout;
    public ListView column1List;
    public ListView column2List;

    public LinearLayout searchLayout;
    public LinearLayout columnTabBak;
    public LinearLayout columnTab;

    /**
     * Slots are indexed by column number, but only 0, 2, 4 and 5 are bound in onCreateView. Slots
     * 1 and 3 stay null, so every loop over these arrays checks columnLayouts for null before
     * touching the other arrays.
     */
    public LinearLayout[] columnLayouts  = {  null,   null,   null,   null,   null,   null};
    public TextView[] columnNames        = {  null,   null,   null,   null,   null,   null};
    public TextView[] columnSubNames     = {  null,   null,   null,   null,   null,   null};

    /**
     * Same slots for the copy of the tab row, columnTabBak, which the handler shows once the
     * content scrolls past the real row. Clicks and selection are applied to both rows so the two
     * always show the same column.
     */
    public LinearLayout[] columnLayoutsBak  = {  null,   null,   null,   null,   null,   null};
    public TextView[] columnNamesBak        = {  null,   null,   null,   null,   null,   null};
    public TextView[] columnSubNamesBak     = {  null,   null,   null,   null,   null,   null};

    public ShakeAnimAdapter categoryAdapter;
    /**
     * Raw arrays from the category_datas reply. Each region load replaces all of them before
     * fillCategories and fillGoodsColumns read them.
     */
    public JSONArray categoryDatas;
    public JSONArray categoryGoodsDatas;

    public JSONArray prepbuyDatas;
    public JSONArray repurchaseDatas;
    public JSONArray fellowBuyDatas;
    public JSONArray goodsDatas;
    /**
     * Built by fillGoodsColumns with one slot per goodsDatas entry; kept goods are packed from
     * index 0 and the unused tail stays null. Columns 0 and 2 filter this array by label, and
     * fillAllGoods does not replace it.
     */
    public Goods[] goodsItems;

    public SizedItemAdapter prepbuyAdapter;
    public PriceItemAdapter smallGoodsAdapter;
    public PriceItemAdapter hotsaleAdapter;

    public BannerImageAdapter bannerAdapter;

    /**
     * Starts at -1 so that the first selectColumn(0) from onCreateView is not stopped by its
     * equality check.
     */
    public int selectedColumn = -1;

    public BirdScrollView contentScroll;
    public BirdHScrollView hscrollCategory;
    public BirdHScrollView hscrollPrepbuy;
    public BirdHScrollView hscrollNewuser;
    public HzViewIndicator categoryIndicator;
    public HzViewIndicator prepbuyIndicator;

    public LinearLayout indexBar;
    public LinearLayout notifyBar;

    public PriceItemAdapter fallAdapterLeft;
    public PriceItemAdapter fallAdapterRight;

    public JSONArray searchKeys;
    public SearchDialog searchDialog;

    public CouponDialog couponDialog;

    /**
     * Stays 0 until applyRegionData runs for the first time.
     */
    public int regionId = 0;
    /**
     * Defaults only; onCreateView recomputes both from the display metrics whenever
     * app.displayMetrics is set.
     */
    public int bannerHeight = 200;
    public int indexBarHeight = 100;
    /**
     * Set by the first fillCategories, so the three cookery pictures are requested once per
     * fragment instance rather than on every region change.
     */
    public boolean cookeryImagesLoaded = false;

    // 1001: vertical scroll of the content, 1002: horizontal scroll of a strip
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // For the content scroll the offset is stored in app.homeScrollY and MainActivity's
            // refresh is disabled. The copy of the tab row is shown while scrollY is past the real
            // row's top, so the tabs stay reachable after the real row scrolls off, and is hidden
            // again when scrolling back. Visibility is changed only on a transition, not on each
            // message.
            if (message.what == 1001) {
                ScrollEvent event = (ScrollEvent) message.obj;
                if (event.viewId == R.id.home_sv_content) {
                    app.homeScrollY = event.scrollY;
                    ((MainActivity) getActivity()).disableRefresh();
                    int top = columnTab.getTop();
                    if (event.scrollY > top) {
                        if (columnTabBak.getVisibility() == View.GONE) {
                            columnTabBak.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (columnTabBak.getVisibility() == View.VISIBLE) {
                        columnTabBak.setVisibility(View.GONE);
                    }
                }
            }
            else if (message.what == 1002) {
                ScrollEvent event = (ScrollEvent) message.obj;
                HzViewIndicator indicator;
                // The category and pre-buy strips move their own indicator to the new scrollX. The
                // new-user strip also posts 1002 messages, but its id matches neither branch, so
                // they are dropped by the return below.
                if (event.viewId == R.id.home_hsv_category) {
                    indicator = categoryIndicator;
                }
                else if (event.viewId == R.id.home_hsv_prepbuy) {
                    indicator = prepbuyIndicator;
                }
                else {
                    return;
                }
                indicator.setScrollX(event.scrollX);
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    @Override
    public void onPageScrollStateChanged(int position) {
    }
    @Override
    public void onPageSelected(int position) {
    }


    @Override
    public void onEvent(GeoPoint point) {
        // Only the first fix is acted on: app.location is set here, so later events find it
        // non-null. A region with regionType 1 or more is kept, and switchRegion sets 1 after a
        // change of region, so a location never replaces a region the user picked.
        if (app.location == null) {
            app.location = point;

            if ((app.region != null) && (app.region.regionType >= 1)) {
                return;
            }

            requestRegionInfo(new AppUtils.ResultCallback() {

                @Override
                public void onResult(int result, JSONArray datas, JSONObject data) {
                    // The nearby store replaces the region only when none is set or its id
                    // differs, so a repeated result for the same store causes no reload. A null
                    // data, from an empty nearby list, changes nothing.
                    if (data != null) {
                        Store store = new Store(data);
                        if (app.region == null || app.region.id != store.id) {
                            app.region = store;
                            applyRegionData(HomeFragment.this, store);
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up and wired only on the first call; later calls return the same
        // rootView with its state intact.
        if (rootView == null)
        {
            app = (BirdApplication) getActivity().getApplication();
            rootView = inflater.inflate(layout.fg_home, container, false);

            categoryGrid = rootView.findViewById(id.home_gv_category);
            prepbuyGrid = rootView.findViewById(id.home_gv_prepbuy);
            // Each scroll view gets the shared handler and its own view id, which the handler uses
            // to tell the sources apart.
            hscrollNewuser = rootView.findViewById(id.home_hsv_newuser);
            newuserGrid = rootView.findViewById(id.home_gv_newuser);
            hscrollNewuser.viewId = R.id.home_hsv_newuser;
            hscrollNewuser.handler = handler;
            loadingContainer = rootView.findViewById(id.home_rlyo_loading);
            hscrollCategory = rootView.findViewById(id.home_hsv_category);
            hscrollPrepbuy = rootView.findViewById(id.home_hsv_prepbuy);
            contentScroll = rootView.findViewById(id.home_sv_content);
            indexBar = rootView.findViewById(id.home_lyo_index_bar);
            chatPanel = rootView.findViewById(id.home_lyo_chat_panel);
            chatButton = rootView.findViewById(id.home_lyo_chat);
            chatButton.setOnClickListener(this);
            notifyBar = rootView.findViewById(id.home_lyo_notify_bar);
            categoryIndicator = rootView.findViewById(id.home_indi_category);
            prepbuyIndicator = rootView.findViewById(id.home_indi_prepbuy);
            notifyText = rootView.findViewById(id.home_tv_notify);
            couponImage = rootView.findViewById(id.home_img_coupon);
            couponImage.setOnClickListener(this);
            hotsaleTitleLayout = rootView.findViewById(id.home_lyo_hotsale_title);
            hotsaleLayout = rootView.findViewById(id.home_lyo_hotsale);
            hotsaleImage = rootView.findViewById(id.home_img_hotsale);
            hotsaleGoImage = rootView.findViewById(id.home_img_hotsale_go);

            column1List = rootView.findViewById(id.home_lv_column1);
            column2List = rootView.findViewById(id.home_lv_column2);

            regionText = rootView.findViewById(id.home_tv_region);
            regionLayout = rootView.findViewById(id.home_lyo_region);
            regionLayout.setOnClickListener(this);

            loginLayout = rootView.findViewById(id.home_lyo_login);
            loginText = rootView.findViewById(id.home_tv_login);
            loginText.setOnClickListener(this);

            newuserMoreText = rootView.findViewById(id.home_tv_newuser_more);
            newuserMoreText.setOnClickListener(this);
            columnMoreLayout = rootView.findViewById(id.home_lyo_column_more);
            columnMoreLayout.setOnClickListener(this);
            cookeryLeftImage = rootView.findViewById(id.home_img_cookery_left);
            cookeryLeftText = rootView.findViewById(id.home_tv_cookery_left);
            cookeryLeftImage.setOnClickListener(this);
            cookeryRightTopImage = rootView.findViewById(id.home_img_cookery_right_top);
            cookeryRightTopLayout = rootView.findViewById(id.home_lyo_cookery_right_top);
            cookeryRightTopImage.setOnClickListener(this);
            cookeryRightBottomImage = rootView.findViewById(id.home_img_cookery_right_bottom);
            cookeryRightBottomLayout = rootView.findViewById(id.home_lyo_cookery_right_bottom);
            cookeryRightBottomImage.setOnClickListener(this);

            prepbuyEntry = rootView.findViewById(id.home_lyo_prepbuy);
            prepbuyEntry.setOnClickListener(this);
            cookeryEntry = rootView.findViewById(id.home_lyo_cookery);
            cookeryEntry.setOnClickListener(this);

            searchLayout = rootView.findViewById(id.home_lyo_search);
            searchLayout.setOnClickListener(this);

            newuserTitle = rootView.findViewById(id.home_tv_newuser_title);
            puashText =  rootView.findViewById(id.home_tv_puash);
            puashLayout = rootView.findViewById(id.home_lyo_puash);
            hotsaleGrid = rootView.findViewById(id.home_gv_htsale);
            noDataLayout = rootView.findViewById(id.home_lyo_column_nodata);

            // Starts with an empty adapter; applyRegionData later installs bannerAdapter with the
            // region's banner pictures. Pages turn every 8000 ms and the selected indicator line
            // is 10 dp wide.
            bannerView = rootView.findViewById(id.home_banner);
            bannerView.setAdapter(new BannerImageAdapter(null));
            bannerView.setIndicator(new RoundLinesIndicator(rootView.getContext()));
            bannerView.setIndicatorSelectedWidth((int) BannerUtils.dp2px(10));
            bannerView.setDelayTime(8000);
            bannerView.addOnPageChangeListener(this);

            hscrollCategory.viewId = R.id.home_hsv_category;
            hscrollCategory.handler = handler;
            hscrollPrepbuy.viewId = R.id.home_hsv_prepbuy;
            hscrollPrepbuy.handler = handler;
            contentScroll.viewId = R.id.home_sv_content;
            contentScroll.handler = handler;

            columnTabBak = rootView.findViewById(id.home_lyo_column_tab_bak);
            columnTab = rootView.findViewById(id.home_lyo_column_tab);

            columnLayouts[0] = rootView.findViewById(id.home_lyo_column0);
            columnLayouts[2] = rootView.findViewById(id.home_lyo_column2);
            columnLayouts[4] = rootView.findViewById(id.home_lyo_column4);
            columnLayouts[5] = rootView.findViewById(id.home_lyo_column5);
            columnLayoutsBak[0] = rootView.findViewById(id.home_lyo_column0_bak);
            columnLayoutsBak[2] = rootView.findViewById(id.home_lyo_column2_bak);
            columnLayoutsBak[4] = rootView.findViewById(id.home_lyo_column4_bak);
            columnLayoutsBak[5] = rootView.findViewById(id.home_lyo_column5_bak);

            columnNames[0] = rootView.findViewById(id.home_lyo_column_name0);
            columnNames[2] = rootView.findViewById(id.home_lyo_column_name2);
            columnNames[4] = rootView.findViewById(id.home_lyo_column_name4);
            columnNames[5] = rootView.findViewById(id.home_lyo_column_name5);
            columnNamesBak[0] = rootView.findViewById(id.home_lyo_column_name0_bak);
            columnNamesBak[2] = rootView.findViewById(id.home_lyo_column_name2_bak);
            columnNamesBak[4] = rootView.findViewById(id.home_lyo_column_name4_bak);
            columnNamesBak[5] = rootView.findViewById(id.home_lyo_column_name5_bak);

            columnSubNames[0] = rootView.findViewById(id.home_lyo_column_name_sub0);
            columnSubNames[2] = rootView.findViewById(id.home_lyo_column_name_sub2);
            columnSubNames[4] = rootView.findViewById(id.home_lyo_column_name_sub4);
            columnSubNames[5] = rootView.findViewById(id.home_lyo_column_name_sub5);
            columnSubNamesBak[0] = rootView.findViewById(id.home_lyo_column_name_sub0_bak);
            columnSubNamesBak[2] = rootView.findViewById(id.home_lyo_column_name_sub2_bak);
            columnSubNamesBak[4] = rootView.findViewById(id.home_lyo_column_name_sub4_bak);
            columnSubNamesBak[5] = rootView.findViewById(id.home_lyo_column_name_sub5_bak);

            // Listeners go only on bound slots; the copy row is expected to be bound wherever the
            // main row is.
            for (int i = 0; i < 6; i++) {
                if (columnLayouts[i] != null) {
                    columnLayouts[i].setOnClickListener(this);
                    columnLayoutsBak[i].setOnClickListener(this);
                }
            }

            // Clicking column 0 runs selectColumn(0), which with goodsItems still null fills both
            // lists empty and shows noDataLayout. The second click finds selectedColumn already 0
            // and returns at once.
            columnLayouts[0].performClick();
            columnLayoutsBak[0].performClick();

            LinearLayout.LayoutParams param;
            // All sizing below depends on the display metrics; without them the XML values and the
            // field defaults stay in force.
            if (app.displayMetrics != null) {
                param = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
                if (param != null) {
                    // The banner is the screen width less 12 dp and a quarter of that tall: at
                    // 1080 px and density 3, 1080 - 36 = 1044 wide gives a height of 261.
                    int width = (int) (app.displayMetrics.widthPixels - 12 * app.displayMetrics.density);
                    bannerHeight = (int) (width * 0.25);
                    param.height = bannerHeight;
                    bannerView.setLayoutParams(param);
                }

                param = (LinearLayout.LayoutParams)indexBar.getLayoutParams();
                // The index bar is the header height plus 8 dp of top padding, 10 dp of bottom
                // padding and 80 dp of content. With a header of 72 px at density 3: padding 96
                // and 30, height 96 + 30 + 240 = 366. The content scroll is padded by that height
                // so its first item starts below the bar.
                int topPadding = (int)(app.headerHeight + 8 * app.displayMetrics.density);
                int extHeight = (int)(10 * app.displayMetrics.density);
                indexBar.setPadding(0, topPadding, 0, extHeight);
                indexBarHeight = (int)(topPadding + extHeight + 80 * app.displayMetrics.density);
                if (param != null) {
                    // The top margin starts at the full screen height; the global layout listener
                    // below pulls the bar back by its measured Y.
                    param.setMargins(0, app.displayMetrics.heightPixels, 0, 0);
                    param.height = indexBarHeight;
                    indexBar.setLayoutParams(param);
                    contentScroll.setPadding(0, indexBarHeight, 0, 0);
                }

                param = (LinearLayout.LayoutParams)chatPanel.getLayoutParams();
                // Top margin is the screen height less the index bar height less 208 dp; at 2340
                // px, density 3 and bar 366 that is 2340 - 366 - 624 = 1350.
                param.setMargins(0, app.displayMetrics.heightPixels - indexBarHeight
                            - (int)(208 * app.displayMetrics.density), 0, 0);
                chatPanel.setLayoutParams(param);

                // Content and viewport are both the screen width, so the indicators start as if
                // each strip fits exactly; fillCategories and fillGoodsColumns pass the real grid
                // widths later.
                categoryIndicator.updateProgress(app.displayMetrics.widthPixels, app.displayMetrics.widthPixels);
                prepbuyIndicator.updateProgress(app.displayMetrics.widthPixels, app.displayMetrics.widthPixels);

                // The left cookery picture takes 40 percent of the width less 24 dp and is 1.4
                // times as tall. At 1080 px, density 3: (1080 - 72) * 0.4 = 403 wide and 564 tall.
                int leftWidth = (int)((app.displayMetrics.widthPixels - 24 * app.displayMetrics.density) * 0.4);
                param = (LinearLayout.LayoutParams) cookeryLeftImage.getLayoutParams();
                param.height = (int)(leftWidth * 1.4);
                param.width = leftWidth;
                cookeryLeftImage.setLayoutParams(param);
                int leftHeight = param.height;

                param = (LinearLayout.LayoutParams)cookeryLeftText.getLayoutParams();
                // A negative top margin of the picture height less 8 dp pulls the caption up so it
                // sits over the top of the left picture.
                param.setMargins(0, -(int)(leftHeight - 8 * app.displayMetrics.density), 0, 0);
                cookeryLeftText.setLayoutParams(param);

                // The two right pictures share the left height less an 8 dp gap and are 1.5 times
                // the left width less 8 dp wide. From the example above: (564 - 24) / 2 = 270 tall
                // and 604.5 - 24, cast to 580, wide.
                int rightHeight = (int)((leftHeight - 8 * app.displayMetrics.density) / 2);
                param = (LinearLayout.LayoutParams) cookeryRightTopImage.getLayoutParams();
                param.height = rightHeight;
                param.width = (int)(leftWidth * 1.5 - 8 * app.displayMetrics.density);
                cookeryRightTopImage.setLayoutParams(param);

                param = (LinearLayout.LayoutParams) cookeryRightTopLayout.getLayoutParams();
                // Each right caption layout is pulled up over its picture by the picture height
                // less 8 dp, as on the left.
                param.setMargins(0, -(int)(rightHeight - 8 * app.displayMetrics.density), 0, 0);
                cookeryRightTopLayout.setLayoutParams(param);

                param = (LinearLayout.LayoutParams) cookeryRightBottomImage.getLayoutParams();
                param.height = rightHeight;
                param.width = (int)(leftWidth * 1.5 - 8 * app.displayMetrics.density);
                cookeryRightBottomImage.setLayoutParams(param);

                param = (LinearLayout.LayoutParams) cookeryRightBottomLayout.getLayoutParams();
                param.setMargins(0, -(int)(rightHeight - 8 * app.displayMetrics.density), 0, 0);
                cookeryRightBottomLayout.setLayoutParams(param);
            }

            ProfileLoadCallback profileCallback = new ProfileLoadCallback(this);

            // A cached login with a positive uid becomes app.user, and its stored region, when
            // present, is parsed into the app before any request runs. A zero uid or a missing
            // file leaves app.user untouched and only logs.
            JSONObject json = AppUtils.readJsonFromFile(getActivity(), "user_login.json");
            if (json != null) {
                Log.e("FragmentHome", "appLogin cache user=" + json.toString());

                int id = AppUtils.optInt(json, "uid");
                if (id > 0) {
                    app.user = new Member(json);
                    JSONObject region = AppUtils.optJsonObject(json, "region");
                    if (region != null) {
                        app.parseRegion(region);
                    }
                }
                else {
                    Log.e("FragmentHome", "appLogin cache user null(111)");
                }
            }
            else {
                Log.e("FragmentHome", "appLogin cache user null(2222)");
            }

            // With a wechatUser set the app logs in, and the profile callback then runs through
            // LoginCallback. Otherwise the profile callback runs at once with result 0 and no
            // data.
            if (app.wechatUser != null) {
                app.loginApp(getActivity(), app.wechatUser.unionId, app.wechatUser.openId, 0,
                        new LoginCallback(this, profileCallback));
            }
            else {
                profileCallback.onResult(0, null, null);
            }

            // On each global layout the bar's Y is subtracted from its top margin, so the bar set
            // to a margin of screen height ends at Y 0: a bar laid out at Y 2340 with margin 2340
            // gets margin 0. Once Y is 0 the check fails and nothing more changes.
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int pos = (int)indexBar.getY();
                    if (Math.abs(pos) > 0) {
                        LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams)indexBar.getLayoutParams();
                        if (plp != null) {
                            plp.setMargins(0, plp.topMargin - pos, 0, 0);
                            indexBar.setLayoutParams(plp);
                        }
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Posts the region id and the region's three feature flags, also asking for goods (9 per
     * category), branches and search keys. On an empty body the value in rsp.httpCode, plus one,
     * is passed back as the retry count while it is below 64; past that a timeout toast is shown.
     * JSON errors while building the request are only printed.
     */
    public final void requestCategoryData(int regionId, int prepbuy, int repurchase, int fellowbuy, int retryCount) {
        String requestUrl = AppUtils.regionUrl("/category_datas");
        try {
            JSONObject param = new JSONObject();
            param.put("region_id", regionId);
            param.put("prepbuy", prepbuy);
            param.put("repurchase", repurchase);
            param.put("fellowbuy", fellowbuy);
            param.put("goods", 1);
            param.put("goods_count", 9);
            param.put("branch", 1);
            param.put("search_key", 1);

            param.put("flag", 0);

            app.apiClient.postAsync(requestUrl, param, getActivity(), retryCount,
                    new HttpUtils.ResultCallback() {

                @Override
                public void onResult(ApiResponse rsp) {
                    if (rsp.body == null || rsp.body.isEmpty()) {
                        if (rsp.httpCode < 64) {
                            showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                            requestCategoryData(regionId, prepbuy, repurchase, fellowbuy, ++rsp.httpCode);
                        }
                        else {
                            showToast(R.string.data_timeout, Toast.LENGTH_LONG);
                        }
                        return;
                    }

                    // All six arrays replace the previous region's data before any view is filled.
                    categoryDatas = AppUtils.optJsonArray(rsp.json, "datas");
                    prepbuyDatas = AppUtils.optJsonArray(rsp.json, "prepbuy_datas");
                    repurchaseDatas = AppUtils.optJsonArray(rsp.json, "repurchase_datas");
                    fellowBuyDatas = AppUtils.optJsonArray(rsp.json, "fellow_buy_datas");
                    goodsDatas = AppUtils.optJsonArray(rsp.json, "goods");
                    categoryGoodsDatas = AppUtils.optJsonArray(rsp.json, "category_goods");

                    // Goods ids from the five goods arrays are gathered into requestDatas by their
                    // goods_id key, with app.goodsSummaries passed along, so the details can be
                    // fetched in one call before Goods objects are built.
                    JSONArray requestDatas = new JSONArray();
                    AppUtils.collectGoodsIds(prepbuyDatas, requestDatas, app.goodsSummaries, "goods_id");
                    AppUtils.collectGoodsIds(repurchaseDatas, requestDatas, app.goodsSummaries, "goods_id");
                    AppUtils.collectGoodsIds(fellowBuyDatas, requestDatas, app.goodsSummaries, "goods_id");
                    AppUtils.collectGoodsIds(goodsDatas, requestDatas, app.goodsSummaries, "goods_id");
                    AppUtils.collectGoodsIds(categoryGoodsDatas, requestDatas, app.goodsSummaries, "goods_id");

                    // fetchGoodsData returns a count. One or more means the fill waits for its
                    // callback, which moves it to the UI thread; 0, or an empty id list, fills at
                    // once from the summaries already held.
                    int cnt = 0;
                    if (requestDatas.length() >= 1) {
                        cnt = app.fetchGoodsData(1, null, requestDatas, 0,
                                new AppUtils.ResultCallback() {

                            @Override
                            public void onResult(int result, JSONArray datas, JSONObject user) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        fillGoodsColumns(HomeFragment.this);
                                    }
                                });
                            }

                        }, "goods_id", getActivity());
                    }
                    if (cnt < 1) {
                        fillGoodsColumns(HomeFragment.this);
                    }

                    // Categories come from the cached app.goodsTypes when present; otherwise
                    // loadCategoryGoods requests them first. An empty category list shows a toast
                    // and clears categoryDatas.
                    if (categoryDatas != null && categoryDatas.length() >= 1) {
                        if (app.goodsTypes != null) {
                            fillCategories(HomeFragment.this, app.goodsTypes);
                        }
                        else {
                            loadCategoryGoods(HomeFragment.this, 0);
                        }
                    }
                    else {
                        showToast(R.string.category_null, Toast.LENGTH_LONG);
                        categoryDatas = null;
                    }


                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Posts unit 0 to the CDN category endpoint with the caller's retry count; the reply goes to
     * GoodsLoadCallback together with this fragment.
     */
    public static void loadCategoryGoods(HomeFragment instance, int retryCount) {
        String requestUrl = AppUtils.cdnUrl("/goods/category_datas");
        try {
            JSONObject param = new JSONObject();

            param.put("unit", 0);
            instance.app.apiClient.postAsync(requestUrl, param, instance.getActivity(), retryCount,
                    new GoodsLoadCallback(instance));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the category grid from categoryDatas, resolving each category_id in goodsTypesAll.
     * Ids not found there, and branches whose flag is 1 or more, are left out of both lists.
     */
    public static void fillCategories(HomeFragment instance, Category[] goodsTypesAll) {
        LinkedList<CategoryTree> entries = new LinkedList();
        LinkedList<CategoryTree> branches = new LinkedList();

        Category category;
        String url;
        CategoryTree branch;
        int cnt = 0;
        // The lucky (-1) and distribution (-2) entries are prepended to the grid only. They never
        // enter branches, so app.categoryTrees holds real categories only.
        if (instance.app.region.lucky) {
            url = AppUtils.goodsCategoryImageUrl("/icon_category_lucky.png");
            String name = instance.getContext().getResources().getString(R.string.lucky_name);
            branch = new CategoryTree(-1, url, name);
            cnt ++;
            entries.add(branch);
        }

        if (instance.app.region.distributable) {
            url = AppUtils.goodsCategoryImageUrl("/icon_category_distribution.png");
            String name = instance.getContext().getResources().getString(R.string.lucky_distrib);
            branch = new CategoryTree(-2, url, name);
            cnt ++;
            entries.add(branch);
        }

        int category_id;
        for (int i = 0; instance.categoryDatas != null && i < instance.categoryDatas.length(); i++) {
            JSONObject json = AppUtils.optJsonObjectAt(instance.categoryDatas, i);
            category_id = AppUtils.optInt(json, "category_id");
            category = (Category)AppUtils.findGoodsById(goodsTypesAll, category_id);
            if (category != null) {
                branch = new CategoryTree(category, json);
                if (branch.flag < 1) {
                    entries.add(branch);
                    branches.add(branch);
                    cnt ++;
                }
            }
        }

        // Only branches becomes app.categoryTrees; entries, which also holds the special tiles,
        // goes to the adapter alone.
        CategoryTree[] nodes = new CategoryTree[branches.size()];
        for (int i = 0; i < branches.size(); i++) {
            nodes[i] = branches.get(i);
        }
        instance.app.categoryTrees = nodes;

        instance.app.resetCount ++;

        // The adapter is created once; later loads swap its items and notify, keeping the grid's
        // click listener.
        if (instance.categoryAdapter != null) {
            instance.categoryAdapter.items = entries;
            instance.categoryAdapter.notifyDataSetChanged();
        }
        else {
            instance.categoryAdapter = new ShakeAnimAdapter(instance.getActivity(), entries, R.layout.it_category_home);
            instance.categoryGrid.setAdapter(instance.categoryAdapter);
            instance.categoryGrid.setOnItemClickListener(new FragmentItemClickListener(instance));
        }

        Log.e("FragmentHome", "Category count=" + cnt);

        // The grid has two rows, so the column count is cnt halved and rounded up, each column a
        // fifth of the screen. At 1080 px, density 3: 7 entries give 4 columns and 4 * 216 + 18 =
        // 882, so the grid takes the screen width; 13 entries give 7 columns and 1530 px, and the
        // indicator gets 1530 against 1080.
        int columns = cnt / 2 + (cnt % 2 > 0 ? 1 : 0);
        int columnWidth = 0;

        DisplayMetrics dm = instance.app.displayMetrics;
        ViewGroup.LayoutParams params = instance.categoryGrid.getLayoutParams();

        float density = 1.0f;
        if (instance.app != null && instance.app.displayMetrics != null) {
            density = instance.app.displayMetrics.density;
        }

        columnWidth = dm.widthPixels / 5;
        int gridWidth = (int)(columnWidth * columns + density * 6);
        if (params != null) {
            params.width = gridWidth >= dm.widthPixels ? gridWidth : dm.widthPixels;
            instance.categoryGrid.setLayoutParams(params);
            instance.categoryGrid.setColumnWidth(columnWidth);
            instance.categoryGrid.setVerticalSpacing((int)(density * 6));
            instance.categoryGrid.setHorizontalSpacing(0);
            instance.categoryGrid.setStretchMode(GridView.NO_STRETCH);
            instance.categoryGrid.setNumColumns(columns);

            instance.categoryIndicator.updateProgress(params.width, dm.widthPixels);
        }

        // The cookery pictures do not depend on the region, so they are loaded on the first fill
        // only.
        if (!instance.cookeryImagesLoaded) {
            String lurl = AppUtils.cdnUrl("/images/bk_cookery0.jpg");
            instance.cookeryLeftImage.loadImage(lurl, true, 4);

            String rurl = AppUtils.cdnUrl("/images/bk_cookery1.jpg");
            instance.cookeryRightTopImage.loadImage(rurl, true, 4);

            rurl = AppUtils.cdnUrl("/images/bk_cookery2.jpg");
            instance.cookeryRightBottomImage.loadImage(rurl, true, 4);
            instance.cookeryImagesLoaded = true;
        }
    }

    @Override
    public void onHidden() {
        // Resets the tabs to column 0, tells MainActivity onLoadFailed(0), then reloads the
        // current region. The id passed is unchanged, so switchRegion neither sets regionType nor
        // records a use.
        columnLayouts[0].performClick();
        columnLayoutsBak[0].performClick();
        ((MainActivity)getActivity()).onLoadFailed(0);

        if (app.region != null) {
            switchRegion(app.region.id);
        }
    }

    @Override
    public void loadData() {
        // A reload happens only when the app's region differs from the one last applied here. The
        // login prompt shows for guests and hides once a user is set.
        if (app.region != null && regionId != app.region.id) {
            onHidden();
        }
        loginLayout.setVisibility(app.user != null ? View.GONE : View.VISIBLE);
    }

    /**
     * Turns the category reply into views: goodsItems from goodsDatas, the hot-sale block, the
     * pre-buy strip, the small-goods strip with app.cartItems and finally column 0, ending the
     * loading state. Goods with no summary in the app are logged and skipped.
     */
    public static void fillGoodsColumns(HomeFragment instance) {
        String uri;
        JSONObject json;
        LinkedList<Goods> listData;

        if (instance.goodsDatas != null && instance.goodsDatas.length() >= 1) {
            instance.goodsItems = new Goods[instance.goodsDatas.length()];
            GoodsSummary gift;

            Goods goods;
            int id, sellCount;
            int hotsaleFlag = 0;
            int allCnt = 0;
            int percent = 0;

            for (int i = 0; i < instance.goodsDatas.length(); i++) {
                percent = 0;
                json = AppUtils.optJsonObjectAt(instance.goodsDatas, i);
                id = AppUtils.optInt(json, "goods_id");

                sellCount = AppUtils.optInt(json, "buyed");

                gift = instance.app.findGoodsSummary(id);
                if (gift != null) {
                    goods = new Goods(instance.app.goodsUnits, gift, json, id, 0, 0, 0);
                    // Goods with groupId 0 or less are dropped; kept goods are packed from index
                    // 0, leaving null slots at the end that later loops skip.
                    if (goods.groupId > 0) {
                        instance.goodsItems[allCnt] = goods;
                        allCnt ++;
                        // Label 5 marks hot-sale goods: priceMode takes the sold count and rankA
                        // the sold share in percent. 30 sold with 70 in stock gives 30 * 100 / 100
                        // = 30; with nothing sold rankA stays 0.
                        if (goods.label == 5) {
                            goods.priceMode = sellCount;
                            hotsaleFlag = 1;
                            if (sellCount > 0) {
                                percent = (int)(sellCount * 100 / (sellCount + goods.stock));
                            }
                            goods.rankA = percent;
                        }
                    }
                    else {
                        Log.e("FragmentHome", "%%%%%%%%%%%%%%%%%fillAllColumns" + json.toString());
                    }
                }
                else {
                    Log.e("FragmentHome", "!!!!!!!!!!!!!!!!!fillAllColumns");
                }
            }

            // Shown only when at least one label-5 goods was found. At 1080 px, density 3 the
            // picture is 1008 x 322, and the go button is 151 px square, raised 247 px and inset
            // 60 px from the right so it sits over the picture.
            if (hotsaleFlag != 0) {
                uri = AppUtils.cdnUrl("/images/bk_hotsale.png");
                LinearLayout.LayoutParams hotsaleParams = (LinearLayout.LayoutParams) instance.hotsaleImage.getLayoutParams();
                hotsaleParams.width = (int)(instance.app.displayMetrics.widthPixels - 24 * instance.app.displayMetrics.density);
                hotsaleParams.height = (int)(hotsaleParams.width * 0.32);
                int hotsaleWidth = hotsaleParams.width;
                int hotsaleHeight = hotsaleParams.height;
                instance.hotsaleImage.setLayoutParams(hotsaleParams);
                instance.hotsaleImage.loadImage(uri, true, 0);

                hotsaleParams = (LinearLayout.LayoutParams) instance.hotsaleLayout.getLayoutParams();
                instance.hotsaleLayout.setLayoutParams(hotsaleParams);
                instance.hotsaleLayout.setVisibility(View.VISIBLE);
                instance.hotsaleTitleLayout.setVisibility(View.VISIBLE);

                uri = AppUtils.cdnUrl("/images/bk_hotsale_go.png");
                hotsaleParams = (LinearLayout.LayoutParams) instance.hotsaleGoImage.getLayoutParams();
                hotsaleParams.width = (int)(hotsaleWidth * 0.15);
                hotsaleParams.height = hotsaleParams.width;
                hotsaleParams.setMargins(0, -(int)(hotsaleHeight * 0.77),
                                         (int)(hotsaleWidth * 0.06), 0);
                instance.hotsaleGoImage.setLayoutParams(hotsaleParams);
                instance.hotsaleGoImage.loadImage(uri, true, 0);

                // Moves the go button from 13 px above to 13 px below its place every 500 ms,
                // reversing on each repeat without end.
                TranslateAnimation anim = new TranslateAnimation(0f,0f,-13f,13f);
                anim.setInterpolator(new OvershootInterpolator());

                anim.setDuration(500);
                anim.setRepeatCount(TranslateAnimation.INFINITE);
                anim.setRepeatMode(TranslateAnimation.REVERSE);

                instance.hotsaleGoImage.startAnimation(anim);

                // hotsale goods data
                listData = new LinkedList();
                // Takes at most two label-5 goods, in goodsItems order, for the two-column
                // hot-sale grid.
                for (int i = 0; instance.goodsItems != null && i < instance.goodsItems.length; i++) {
                    if (instance.goodsItems[i] != null && instance.goodsItems[i].label == 5) {
                        listData.add(instance.goodsItems[i]);
                        if (listData.size() >= 2) {

                            break;
                        }
                    }
                }

                int columnWidth = 0;
                DisplayMetrics dm = instance.app.displayMetrics;

                float density = dm.density;

                // Two columns in the screen width less 48 dp with 8 dp between: at 1080 px,
                // density 3, (1080 - 144 - 24) / 2 = 456.
                columnWidth = (int) (dm.widthPixels - 48 * density);
                columnWidth = (int)((columnWidth - 8 * density) / 2);

                instance.hotsaleGrid.setColumnWidth(columnWidth);
                instance.hotsaleGrid.setVerticalSpacing(0);
                instance.hotsaleGrid.setHorizontalSpacing((int)(8 * density));
                instance.hotsaleGrid.setStretchMode(GridView.NO_STRETCH);
                instance.hotsaleGrid.setNumColumns(2);

                if (instance.hotsaleAdapter != null) {
                    instance.hotsaleAdapter.items = listData;
                    instance.hotsaleAdapter.notifyDataSetChanged();
                }
                else {
                    instance.hotsaleAdapter = new PriceItemAdapter(instance.getActivity(), listData, false,
                            layout.it_goods_hotsale, layout.it_goods_hotsale, columnWidth, 16,
                            new HotsaleCoverListener(instance));
                    instance.hotsaleGrid.setAdapter(instance.hotsaleAdapter);
                }
            }
            else {
                // Without label-5 goods both the hot-sale block and its title are hidden.
                instance.hotsaleLayout.setVisibility(View.GONE);
                instance.hotsaleTitleLayout.setVisibility(View.GONE);
            }
        }
        else {
            Log.e("FragmentHome", "!!!!!!!!!!!!!!fillAllColumns mDatasColumns null");
            // An empty goods list clears goodsItems, so the strip and column filters below find
            // nothing.
            instance.goodsItems = null;
        }

        // prepbuy
        Goods goods;
        int id, sz = 0;

        listData = new LinkedList();
        for (int i = 0; instance.prepbuyDatas != null && i < instance.prepbuyDatas.length(); i++) {
            json = AppUtils.optJsonObjectAt(instance.prepbuyDatas, i);
            id = AppUtils.optInt(json, "goods_id");
            GoodsSummary gift = instance.app.findGoodsSummary(id);
            if (gift != null) {
                goods = new Goods(instance.app.goodsUnits,
                                  gift, json, id, 0, 0, 0);
                // The reply's price_o becomes the shown price and the summary price moves to
                // prepPrice. rankB is the saving in percent: price_o 1000 and price 800 give 200 *
                // 100 / 1000 = 20, and 0 when price_o is not positive.
                int prepPrice = AppUtils.optInt(json, "price_o");
                int nowPrice = goods.price;
                goods.prepPrice = nowPrice;
                goods.price = prepPrice;
                goods.rankB = prepPrice > 0 ? (prepPrice - nowPrice) * 100 / prepPrice : 0;
                listData.add(goods);
                sz ++;
            }
            else {
                Log.e("FragmentHome", "!!!!!!!!!!!!!!!!!fillPrepbuyDatas");
            }
        }

        DisplayMetrics dm = instance.app.displayMetrics;
        ViewGroup.LayoutParams params = instance.prepbuyGrid.getLayoutParams();
        float density = instance.app.displayMetrics.density;
        int pad = (int)(6 * density);
        // Three tiles per screen width after 24 dp and two gaps. At density 3, pad is 18 and (1080
        // - 72 - 36) / 3 = 324; five goods make 5 * (324 + 18) = 1710 px, wider than the screen,
        // so the strip scrolls, while fewer than three keep the grid at screen width.
        int columnWidth = (int)(dm.widthPixels - 24 * density - 2 * pad) / 3;

        int gridWidth = columnWidth * sz + pad * sz;
        if (params != null) {
            params.width = gridWidth >= dm.widthPixels ? gridWidth : dm.widthPixels;
            instance.prepbuyGrid.setLayoutParams(params);
            instance.prepbuyGrid.setColumnWidth(columnWidth);
            instance.prepbuyGrid.setVerticalSpacing(0);
            instance.prepbuyGrid.setHorizontalSpacing(pad);
            instance.prepbuyGrid.setStretchMode(GridView.NO_STRETCH);
            instance.prepbuyGrid.setNumColumns(sz);

            instance.prepbuyIndicator.updateProgress(params.width, dm.widthPixels);
        }

        if (instance.prepbuyAdapter != null) {
            instance.prepbuyAdapter.items = listData;
            instance.prepbuyAdapter.notifyDataSetChanged();
        }
        else {
            instance.prepbuyAdapter = new SizedItemAdapter(instance.getActivity(), listData,
                                        layout.it_goods_prepbuy, columnWidth,
                                        new ListCoverListener(instance));
            instance.prepbuyGrid.setAdapter(instance.prepbuyAdapter);
        }

        // cart
        instance.app.cartItems = null;
        // app.cartItems is rebuilt on every fill. For a guest, or a user with no purchases, it
        // holds the label-2 goods that the new-user strip also shows; for other users it stays
        // null and the strip shows label-4 goods.
        if (instance.app.user == null || instance.app.user.buyedCount < 1) {
            instance.app.cartItems = new LinkedList();

            for (int i = 0; instance.goodsItems != null && i < instance.goodsItems.length; i++) {
                if (instance.goodsItems[i] != null && instance.goodsItems[i].label == 2) {
                    instance.app.cartItems.add(instance.goodsItems[i]);
                }
            }
            instance.fillSmallGoods(2);
        }
        else {
            instance.fillSmallGoods(4);
        }

        // selectedColumn is set straight to 0 and column 0's label-1 goods are shown, the same as
        // selectColumn(0) would, so a later click on column 0 returns early.
        instance.selectedColumn = 0;
        instance.fillFallColumns(instance.goodsItems, 1);

        instance.setLoading(false);
    }

    /**
     * Columns 0 and 2 filter goodsItems by label index + 1, that is labels 1 and 3; columns 4 and
     * 5 request server lists of type 1 and 2 through requestGoodsData. Re-selecting the current
     * column does nothing, and the selected state is set on both tab rows.
     */
    public final void selectColumn(int index) {
        if (selectedColumn == index) {
            return;
        }

        selectedColumn = index;

        int i;
        for (i = 0; i < 6; i++) {
            if (columnLayouts[i] != null) {
                columnLayouts[i].setSelected(index == i);
                columnNames[i].setSelected(index == i);
                columnSubNames[i].setSelected(index == i);

                columnLayoutsBak[i].setSelected(index == i);
                columnNamesBak[i].setSelected(index == i);
                columnSubNamesBak[i].setSelected(index == i);
            }
        }

        if (selectedColumn < 4) {
            fillFallColumns(goodsItems, selectedColumn + 1);
        }
        else {
            requestGoodsData(selectedColumn - 3, 0, 0);
        }
    }

    /**
     * Fills the small horizontal strip with goodsItems of the given label; type 2 uses the
     * new-user title, any other type the goods_column3 title.
     */
    public final void fillSmallGoods(int type) {
        int cnt = 0;
        Goods goods;
        LinkedList<Goods> listData = new LinkedList();

        String title = "";
        if (type == 2) {
            title = getContext().getResources().getString(R.string.newuser_title);
        }
        else {
            title = getContext().getResources().getString(R.string.goods_column3);
        }
        newuserTitle.setText(title);

        for (int i = 0; goodsItems != null && i < goodsItems.length; i++) {
            if (goodsItems[i] != null && goodsItems[i].label == type) {
                listData.add(goodsItems[i]);
                cnt ++;
            }
        }

        DisplayMetrics dm = app.displayMetrics;
        ViewGroup.LayoutParams params = newuserGrid.getLayoutParams();
        float density = app.displayMetrics.density;
        int pad = (int)(6 * density);
        // Four tiles fit in the screen width less 40 dp: at 1080 px, density 3, that is 960 with
        // tiles of 240, and the grid is 240 + 204 tall. Three goods need 3 * (240 + 18) = 774, so
        // the grid keeps the 960 minimum.
        int gridMinWidth = (int)(dm.widthPixels - 40 * density);
        int columnWidth = gridMinWidth / 4;

        int gridWidth = columnWidth * cnt + pad * cnt;
        if (params != null) {
            params.width = gridWidth >= gridMinWidth ? gridWidth : gridMinWidth;
            params.height = columnWidth + (int)(68 * density);
            newuserGrid.setLayoutParams(params);
            newuserGrid.setColumnWidth(columnWidth);
            newuserGrid.setVerticalSpacing(0);
            newuserGrid.setHorizontalSpacing(pad);
            newuserGrid.setStretchMode(GridView.NO_STRETCH);
            newuserGrid.setNumColumns(cnt);
        }

        if (smallGoodsAdapter != null) {
            smallGoodsAdapter.items = listData;
            smallGoodsAdapter.notifyDataSetChanged();
        }
        else {
            smallGoodsAdapter = new PriceItemAdapter(getActivity(), listData, false,
                    layout.it_goods_small, layout.it_goods_small, columnWidth, 8,
                    new ItemActionAdapter.ItemActionListener() {

                @Override
                public void onItemClick(int position) {
                    // Both handlers read smallGoodsAdapter.items at click time, so positions
                    // follow whatever list the last fill installed.
                    Goods goods = smallGoodsAdapter.items == null ? null :
                            smallGoodsAdapter.items.get(position);
                    openGoodsDetail(goods);
                }

                @Override
                public void onItemRemove(int position) {
                    Goods goods = smallGoodsAdapter.items == null ? null :
                            smallGoodsAdapter.items.get(position);
                    onGoodsBuy(HomeFragment.this, goods);
                }

            });

            newuserGrid.setAdapter(smallGoodsAdapter);
        }
    }

    public static void onGoodsBuy(HomeFragment instance, Goods goods) {
        // Guests are sent to login, and goods with countGrade above 1 open the detail page; the
        // rest go straight to the cart with goods.saleStep, and HomeShopcartResultCallback
        // receives the outcome.
        if (instance.app.user == null) {
            instance.openLogin();
        }
        else if (goods.countGrade > 1) {
            instance.openGoodsDetail(goods);
        }
        else {
            instance.app.addToCart(goods, goods.saleStep,
                    new HomeShopcartResultCallback(instance));
        }
    }

    /**
     * Splits goods alternately between two lists, taking those whose label equals columnType or,
     * for 0 or less, every non-null entry. Five matches give three on the left (1st, 3rd, 5th) and
     * two on the right.
     */
    public final void fillFallColumns(Goods[] goodsAll, int columnType) {
        Goods goods;
        LinkedList<Goods> listDataLeft = new LinkedList();
        LinkedList<Goods> listDataRight = new LinkedList();

        int cntLeft = 0;
        int cntRight = 0;
        int cntAll = 0;

        setLoading(false);

        for (int i = 0; goodsAll != null && i < goodsAll.length; i++) {
            if (goodsAll[i] == null) {
                continue;
            }
            if (columnType <= 0 || goodsAll[i].label == columnType) {
                if (cntAll % 2 > 0) {
                    cntRight += 1;
                    listDataRight.add(goodsAll[i]);
                }
                else {
                    cntLeft += 1;
                    listDataLeft.add(goodsAll[i]);
                }
                cntAll ++;
            }
        }

        DisplayMetrics dm = app.displayMetrics;
        ViewGroup.LayoutParams params = column1List.getLayoutParams();
        float density = app.displayMetrics.density;
        // Both lists get the height of the taller column, each row being the column width plus 102
        // dp. At 1080 px, density 3 the width is 492, and three rows give (492 + 306) * 3 = 2394.
        int columnWidth = (int)(dm.widthPixels - 32 * density) / 2;

        int cnt = (cntLeft > cntRight) ? cntLeft : cntRight;
        int fullHeight = (int)((columnWidth + 102 * density) * cnt);
        if (fallAdapterLeft != null) {
            fallAdapterLeft.items = listDataLeft;
            fallAdapterLeft.notifyDataSetChanged();

            fallAdapterRight.items = listDataRight;
            fallAdapterRight.notifyDataSetChanged();
        }
        else {
            // The left list uses a separate first-item layout, it_goods_fall_first, while the
            // right list uses it_goods_fall for every row; both adapters are created once and
            // refilled later.
            fallAdapterLeft = new PriceItemAdapter(getActivity(), listDataLeft,
                    false, layout.it_goods_fall, layout.it_goods_fall_first, columnWidth,
                       8, new ItemActionAdapter.ItemActionListener() {

                @Override
                public void onItemClick(int position) {
                    Goods goods = fallAdapterLeft.items == null ? null :
                            fallAdapterLeft.items.get(position);
                    openGoodsDetail(goods);
                }

                @Override
                public void onItemRemove(int position) {
                    Goods goods = fallAdapterLeft.items == null ? null :
                            fallAdapterLeft.items.get(position);
                    onGoodsBuy(HomeFragment.this, goods);
                }

            });

            fallAdapterRight = new PriceItemAdapter(getActivity(), listDataRight,
                    false, layout.it_goods_fall, layout.it_goods_fall, columnWidth,
                     8, new ItemActionAdapter.ItemActionListener() {

                @Override
                public void onItemClick(int position) {
                    Goods goods = fallAdapterRight.items == null ? null :
                            fallAdapterRight.items.get(position);
                    openGoodsDetail(goods);
                }

                @Override
                public void onItemRemove(int position) {
                    Goods goods = fallAdapterRight.items == null ? null :
                            fallAdapterRight.items.get(position);
                    onGoodsBuy(HomeFragment.this, goods);
                }

            });

            column1List.setAdapter(fallAdapterLeft);
            column2List.setAdapter(fallAdapterRight);
        }

        if (params != null) {
            params.height = fullHeight;
            column1List.setLayoutParams(params);
            column2List.setLayoutParams(params);
        }

        // The empty view depends on goodsAll itself, not on how many goods matched columnType.
        if (goodsAll == null || goodsAll.length < 1) {
            column1List.setVisibility(View.GONE);
            column2List.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
        else {
            column1List.setVisibility(View.VISIBLE);
            column2List.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        // Each tab and its copy in the sticky row map to the same column. Zone shortcuts open
        // ZonesActivity with type 3 or 4, or the selected column for "more", and cookery entries
        // open the cookery tab with fixed type and index pairs.
        switch (view.getId()) {
            case id.home_lyo_column0:
            case id.home_lyo_column0_bak:
                selectColumn(0);
                break;
            case id.home_lyo_column2:
            case id.home_lyo_column2_bak:
                selectColumn(2);
                break;
            case id.home_lyo_column4:
            case id.home_lyo_column4_bak:
                selectColumn(4);
                break;
            case id.home_lyo_column5:
            case id.home_lyo_column5_bak:
                selectColumn(5);
                break;

            case id.home_tv_newuser_more:
                openZones(3);
                break;
            case id.home_lyo_prepbuy:
                openZones(4);
                break;
            case id.home_lyo_cookery:
                openCookery(0, 0);
                break;
            case id.home_img_cookery_right_top:
                openCookery(0, 5);
                break;
            case id.home_img_cookery_left:
                openCookery(3, 0);
                break;
            case id.home_img_cookery_right_bottom:
                openCookery(4, 1);
                break;
            case id.home_lyo_column_more:
                openZones(selectedColumn);
                break;
            case id.home_lyo_search: {
                // The dialog is built once and kept. Search history is read from goods_search.json
                // only while searchKeys is null, so a missing file is tried again on the next
                // click and a successful read is reused.
                if (searchDialog == null) {
                    searchDialog = new SearchDialog(
                            getContext(), app.headerHeight, new SearchResultHandler(this));
                }

                if (searchKeys == null) {
                    JSONObject json = AppUtils.readJsonFromFile(getActivity(), "goods_search.json");
                    if (json != null)
                        searchKeys = AppUtils.optJsonArray(json, "searched");
                }

                String [] hots = getResources().getStringArray(R.array.goods_hots);
                searchDialog.show(searchKeys, hots, R.string.search_goods_name);
            }
                break;
            case id.home_img_coupon:
                // Claiming a coupon needs a logged-in user; guests are sent to login instead.
                if (app.user != null) {
                    requestCoupon(0);
                }
                else {
                    openLogin();
                }
                break;

            case id.home_lyo_region:
                // Sends the current region, which may be null, under region_data and expects a
                // store back under the same key with request code 1030.
                Intent intent = new Intent(getActivity().getApplicationContext(), RegionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("region_data", app.region);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1030);
                break;
            case id.home_tv_login:
                openLogin();
                break;
            case id.home_lyo_chat:
                // Chat opens with no goods attached; guests go to login.
                if (app.user != null) {
                    intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                    bundle = new Bundle();
                    bundle.putSerializable("goods_data", null);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else {
                    openLogin();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("FragmentHome", "onActivityResult requestCode=" + requestCode);
        int result;
        switch (requestCode) {
            // Request 1030 is the region picker. It switches only when there is no region yet or
            // the returned store id differs from the current region.
            case 1030:
                if (data == null) {
                    break;
                }

                Store store = (Store)data.getSerializableExtra("region_data");
                if (store != null && (app.region == null || store.id != app.region.id)) {
                    Log.e("FragmentHome", "onActivityResult region_id=" + store.id);
                    switchRegion(store.id);
                }
                break;
            // 1036 comes from openGoodsDetail and 1039 from openZones. A returned goods becomes
            // app.currentCartItem, and a positive result switches MainActivity to page 2.
            case 1036:
            case 1039:
                if (data == null) {
                    break;
                }

                result = data.getIntExtra("result", 0);
                Goods goods = (Goods) data.getSerializableExtra("goods");
                if (goods != null) {
                    app.currentCartItem = goods;
                }

                if (result > 0) {
                    ((MainActivity)getActivity()).switchPage(2);
                }
                break;
        }
    }

    /**
     * Does nothing without both a user and a region. Empty replies are retried while the count in
     * rsp.httpCode is below 3, then a parameter error is shown. Result 0 shows the coupon dialog,
     * created once, and hides the coupon button; result 2 reports an earlier claim and anything
     * else a claim error.
     */
    public final void requestCoupon(int retryCount) {
        if (app.user == null || app.region == null) {
            return;
        }

        String requestUrl = AppUtils.miniappUrl("/coupon_get_new");
        try {
            JSONObject param = new JSONObject();
            param.put("uid", app.user.id);
            param.put("region_id", app.region.id);

            app.apiClient.postAsync(requestUrl, param, getActivity(), retryCount,
                    new HttpUtils.ResultCallback() {

                        @Override
                        public void onResult(ApiResponse rsp) {
                            if (rsp.body == null || rsp.body.isEmpty()) {
                                if (rsp.httpCode < 3) {
                                    showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                                    requestCoupon(++rsp.httpCode);
                                }
                                else {
                                    showToast(R.string.api_param_error, Toast.LENGTH_LONG);
                                }
                                return;
                            }

                            if (rsp.result == 0) {
                                if (couponDialog == null) {
                                    couponDialog = new CouponDialog(getContext());
                                }
                                couponDialog.showAtLocation(couponDialog.anchorView, Gravity.CENTER_VERTICAL, 0, 0);
                                couponImage.setVisibility(View.GONE);
                            }
                            else {
                                showToast(rsp.result == 2 ? R.string.coupon_geted_before :
                                                R.string.coupon_geted_error, Toast.LENGTH_LONG);
                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for nearby regions around the last location, or 0, 0 without one. The callback always
     * gets result 0 and the first entry, or null when the list is missing or empty.
     */
    public final void requestRegionInfo(AppUtils.ResultCallback callback) {
        double latitude = 0.0;
        double longitude = 0.0;
        if (app.location != null) {
            latitude = app.location.latitude;
            longitude = app.location.longitude;
        }

        app.fetchNearbyRegions(getActivity(), latitude, longitude, "", 0,
                2, false, new AppUtils.ResultCallback() {

                    @Override
                    public void onResult(int result, JSONArray datas, JSONObject data) {
                        JSONObject json = (datas != null && datas.length() > 0) ?
                                AppUtils.optJsonObjectAt(datas, 0) : null;

                        callback.onResult(0, null, json);
                    }
                });
    }

    public final void openLogin() {
        Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    public final void openCookery(int type, int index) {
        // A new cookery tab reads the index and type when it is created, so both are set before
        // the tab switch; a tab already created is sent to them.
        app.cookeryTypeIndex = index;
        app.cookeryClassifyIndex = type;
        MainActivity main = (MainActivity)getActivity();
        CookeryFragment cookery = (CookeryFragment)main.pages[3];
        main.switchPage(3);
        if (cookery != null && cookery.rootView != null && main.currentPage == 3) {
            cookery.selectClassify(type);
        }
    }

    /**
     * The type is the zone kind (3, 4 or a column number) chosen by the click; the result comes
     * back with request code 1039.
     */
    public final void openZones(int type) {
        Intent intent = new Intent(getActivity().getApplicationContext(), ZonesActivity.class);
        intent.putExtra("type", type);
        startActivityForResult(intent, 1039);
    }

    public final void requestVisit(int retryCount) {
        // The coupon button is hidden first and shown again only when the visit reply has
        // flag_coupon above 0, which also loads its picture. Without a user or region nothing is
        // sent and the button stays hidden. Empty replies retry up to the count 3, like
        // requestCoupon.
        couponImage.setVisibility(View.GONE);
        if (app.user == null || app.region == null) {
            return;
        }

        String requestUrl = AppUtils.miniappUrl("/visit");
        try {
            double latitude = 0.0;
            double longitude = 0.0;
            if (app.location != null) {
                latitude = app.location.latitude;
                longitude = app.location.longitude;
            }

            JSONObject param = new JSONObject();
            param.put("uid", app.user.id);
            param.put("region_id", app.region.id);
            param.put("from_uid", 0);
            param.put("latitude", latitude);
            param.put("longitude", longitude);

            app.apiClient.postAsync(requestUrl, param, getActivity(), retryCount,
                    new HttpUtils.ResultCallback() {

                        @Override
                        public void onResult(ApiResponse rsp) {
                            if (rsp.body == null || rsp.body.isEmpty()) {
                                if (rsp.httpCode < 3) {
                                    showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                                    requestVisit(++rsp.httpCode);
                                }
                                else {
                                    showToast(R.string.api_param_error, Toast.LENGTH_LONG);
                                }
                                return;
                            }

                            int flagCoupon = AppUtils.optInt(rsp.json, "flag_coupon");
                            couponImage.setVisibility(flagCoupon > 0 ? View.VISIBLE : View.GONE);
                            if (flagCoupon > 0) {
                                String url = AppUtils.cdnUrl("/images/coupon_new.png");
                                couponImage.loadImage(url, true, 0);
                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches page 1 of up to 24 goods of the given type for the current region, grouped, with
     * grade_min 1. After 64 empty tries it ends loading, shows an error and empties the columns
     * through fillFallColumns(null, 0). A good reply waits for missing details when fetchGoodsData
     * returns 1 or more, otherwise fills at once.
     */
    public final void requestGoodsData(int unit, int activity, int retryCount) {
        String requestUrl = AppUtils.regionUrl("/goods_datas");
        JSONObject param = new JSONObject();

        try {
            param.put("region_id", app.region.id);
            param.put("page", 1);
            param.put("page_count", 24);
            param.put("activity", activity);

            param.put("group", 1);
            param.put("type", unit);

            param.put("flag", 0);
            param.put("grade_min", 1);

            app.apiClient.postAsync(requestUrl, param, getActivity(), retryCount,
                    new HttpUtils.ResultCallback() {

                @Override
                public void onResult(ApiResponse rsp) {
                    if (rsp.body == null || rsp.body.isEmpty()) {
                        if (rsp.httpCode < 64) {
                            showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                            requestGoodsData(unit, activity, ++rsp.httpCode);
                        }
                        else {
                            setLoading(false);
                            showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                            fillFallColumns(null, 0);
                        }
                        return;
                    }

                    Log.e("FragmentHome", "data=" + rsp.body);

                    JSONArray array = AppUtils.optJsonArray(rsp.json, "datas");
                    int cnt = app.fetchGoodsData(1, array, null, 0,
                            new AppUtils.ResultCallback() {

                        @Override
                        public void onResult(int result, JSONArray datas, JSONObject user) {
                            fillAllGoods(HomeFragment.this, array);
                        }

                    }, "goods_id", getActivity());

                    if (cnt < 1) {
                        fillAllGoods(HomeFragment.this, array);
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh array sized to the reply, taking each goods' label from its own entry; goods
     * with no summary leave null slots at the end. Type 0 then shows every kept goods, and
     * instance.goodsItems stays as it was for columns 0 and 2.
     */
    public static void fillAllGoods(HomeFragment instance, JSONArray array) {
        instance.setLoading(false);

        Goods[] goodsItems;
        int cnt = 0;
        if (array != null && array.length() > 0) {
            cnt = array.length();
        }
        goodsItems = new Goods[cnt];

        Goods goods;
        int id, label, index = 0;
        JSONObject json;

        for (int i = 0; i < cnt; i++) {
            json = AppUtils.optJsonObjectAt(array, i);
            id = AppUtils.optInt(json, "goods_id");
            label = AppUtils.optInt(json, "label");

            GoodsSummary gift = instance.app.findGoodsSummary(id);
            if (gift != null) {
                goods = new Goods(instance.app.goodsUnits, gift, json, id, label, 0, 0);
                goodsItems[index] = goods;
                index ++;
            }
            else {
                Log.e("FragmentHome", "!!!!!!!!fillAllGoodsInfo cdn error, goods_id=" + id);
            }
        }

        instance.fillFallColumns(goodsItems, 0);
    }

    /**
     * Opens the goods page with request code 1036, whose reply onActivityResult handles.
     */
    public final void openGoodsDetail(Goods goods) {
        Intent intent = new Intent(getActivity().getApplicationContext(), GoodsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("goods", goods);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1036);
    }

    /**
     * Loads full data for newRegionId. isRegionChanged is fixed before the request; when true, the
     * parsed region gets regionType 1, which makes onEvent keep it, and its use is recorded. Only
     * result 0 with data applies the region, anything else shows a toast.
     */
    public void switchRegion(int newRegionId) {
        setLoading(true);
        final boolean isRegionChanged = app.region == null ||
                (app.region != null && newRegionId != app.region.id);

        app.fetchRegionData(getActivity(), newRegionId, 0,
                new AppUtils.ResultCallback() {

                    @Override
                    public void onResult(int result, JSONArray datas, JSONObject data) {

                        if (result == 0 && data != null) {
                            app.parseRegion(data);

                            if (isRegionChanged) {
                                app.region.regionType = 1;
                                app.recordRegionUsed(getActivity(), newRegionId, 0, null);
                            }

                            applyRegionData(HomeFragment.this, app.region);
                        }
                        else {
                            showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    /**
     * Shows a store: turns loading on, asks for the visit and coupon state, sets the name and
     * banners and starts requestCategoryData, whose fill ends the loading state. The flag and note
     * are read from app.region, so both callers set app.region to this store first.
     */
    public static void applyRegionData(HomeFragment instance, Store store) {
        instance.setLoading(true);

        instance.requestVisit(0);

        instance.regionText.setText(store.name);
        // loadData compares against this id to decide whether to reload.
        instance.regionId = store.id;

        // The first call replaces the empty adapter from onCreateView with bannerAdapter; later
        // calls only swap its pictures.
        if (instance.bannerAdapter == null) {
            instance.bannerAdapter = new BannerImageAdapter(Picture.fromRegionImages(store.banners));
            instance.bannerView.setAdapter(instance.bannerAdapter);
        }
        else {
            instance.bannerAdapter.setDatas(Picture.fromRegionImages(store.banners));
            instance.bannerAdapter.notifyDataSetChanged();
        }

        instance.requestCategoryData(store.id,
                store.flagPrepbuy, store.flagRepurchase, store.flagFellow, 0);

        if (store.notify != null && store.notify.length() > 0) {
            instance.notifyText.setText(store.notify);
            instance.notifyBar.setVisibility(View.VISIBLE);
        }
        else {
            instance.notifyBar.setVisibility(View.GONE);
        }

        Log.e("FragmentHome", "app.RegionData.flag=" + instance.app.region.flag);
        instance.puashLayout.setVisibility(instance.app.region.flag > 0 ? View.VISIBLE :
                View.GONE);
        // A region flag above 0 shows the push bar with the region note, or the home_paush string
        // when the note is empty.
        if (instance.app.region.flag > 0) {
            String note = instance.app.region.note;
            if (note.length() < 1) {
                note = instance.getResources().getString(R.string.home_paush);
            }
            instance.puashText.setText(note);
        }
    }
}
