/*
 * Shows a two-pane goods browser: a category list on the left, a branch strip and filter bar
 * above, and a paged goods list. Categories come from app.categoryTrees, or are fetched per region
 * and matched against app.goodsTypes in buildBranches before showCategories fills the list.
 * Selecting a category, whether by a tap or by a delayed synthetic click posted through uiHandler,
 * resets branches and filters and calls requestGoods; search takes the same response path through
 * handleGoodsResponse into refreshGoodsList. The loadEnabled flag, cleared while a request runs
 * and restored after it, gates category taps and further pages, and page, categoryId and branchId
 * are shared fields that requestGoods reads.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DebugLog;

import java.util.Arrays;
import java.util.LinkedList;

import app.adapter.holder.CategoryHolder;
import app.data.ApiResponse;
import app.data.Category;
import app.data.CategoryTree;
import app.data.Goods;
import app.data.GoodsSummary;
import app.data.ScrollEvent;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseFragment;
import app.popup.SearchDialog;
import app.ui.adapter.ActionItemAdapter;
import app.ui.adapter.ItemActionAdapter;
import app.ui.adapter.SelectableListAdapter;

import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.GoodsActivity;
import net.renvodor.masses.LoginActivity;
import net.renvodor.masses.MainActivity;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;
import net.renvodor.masses.widget.BirdListView;
import net.renvodor.masses.widget.ItemHorizontalScrollView;
import net.renvodor.masses.widget.StateTextView;
import net.renvodor.masses.widget.TriangleView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryFragment extends BaseFragment implements View.OnClickListener {
    public LinearLayout searchLayout;
    public TextView searchView;
    public BirdImageView coverImage;
    public BirdListView categoryListView;
    public ItemHorizontalScrollView branchScrollView;
    public BirdListView goodsListView;

    public LinearLayout filterLayout;
    public StateTextView priceFilter;
    public StateTextView specialFilter;
    public StateTextView newFilter;
    public StateTextView recommendFilter;
    public TriangleView priceUpArrow;
    public TriangleView priceDownArrow;

    public int filterType = 0; // 0 none, 1 new, 2 commend, 3 special, 4 and 5 price
    /**
     * Page is 1-based and is reset to 1 on every category or branch change; pageSize is both the
     * page_count sent and the unit that the paging check in uiHandler divides by.
     */
    public int page = 1;
    public int pageSize = 16;

    public SelectableListAdapter categoryAdapter;

    /**
     * Category whose branches fill the branch strip; the branch click handler indexes its branches
     * array by the tapped position. It is null while search results are shown.
     */
    public CategoryTree selectedCategory;

    /**
     * Position and id of the selected branch; branchId 0 is sent when no branch is chosen or the
     * category has none.
     */
    public int branchIndex = 0;
    public int branchId = 0;
    /**
     * Sent as category_id; selectCategory sets it from the tree's parentId and leaves it at 0 in
     * search mode.
     */
    public int categoryId = 0;
    public int activityId = 0;

    public String searchKey = "";
    /**
     * -1 means no category is selected, as after a search; paging in uiHandler runs only when it
     * is above -1, and refreshGoodsList sends add-requests only while it is negative.
     */
    public int categoryIndex = -1;
    /**
     * Cleared while a goods request is in flight and set again by setLoading(false, ...); category
     * taps and loading more pages are ignored while it is false.
     */
    public boolean loadEnabled = true;

    public ActionItemAdapter goodsAdapter;
    public SearchDialog searchDialog;

    /**
     * Value of app.resetCount that the list was last drawn for; loadData redraws only when the two
     * differ.
     */
    public int lastCategoryVersion = 0;

    public JSONArray regionCategories;
    /**
     * Past search keys, read from the "searched" array of goods_search.json on the first search
     * tap.
     */
    public JSONArray searchKeys;

    /**
     * Goods rows of the latest response, held until refreshGoodsList turns them into Goods and
     * clears the field.
     */
    public JSONArray pendingGoodsArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are found and listeners attached only on the first call; later calls return the
        // same rootView and do not run loadData again.
        if (rootView == null) {
            app = (BirdApplication) getActivity().getApplication();
            rootView = inflater.inflate(R.layout.fg_category, container, false);
            loadingView = rootView.findViewById(R.id.category_loading);
            loadingContainer = rootView.findViewById(R.id.category_rlyo_loading);
            searchLayout = rootView.findViewById(R.id.category_lyo_search);
            searchView = rootView.findViewById(R.id.category_tv_search);
            searchView.setOnClickListener(this);

            coverImage = rootView.findViewById(R.id.category_img_category_cover);
            branchScrollView = rootView.findViewById(R.id.category_ihv_branch);
            categoryListView = rootView.findViewById(R.id.category_lv_category);
            goodsListView = rootView.findViewById(R.id.category_lv_goods);

            filterLayout = rootView.findViewById(R.id.category_lyo_filt);
            priceFilter = rootView.findViewById(R.id.category_stv_filt_price);
            priceFilter.setOnClickListener(this);
            specialFilter = rootView.findViewById(R.id.category_stv_filt_specail);
            specialFilter.setOnClickListener(this);
            recommendFilter = rootView.findViewById(R.id.category_stv_filt_commend);
            recommendFilter.setOnClickListener(this);
            newFilter = rootView.findViewById(R.id.category_stv_filt_new);
            newFilter.setOnClickListener(this);
            priceDownArrow = rootView.findViewById(R.id.category_arrow_filt_price_down);
            priceUpArrow = rootView.findViewById(R.id.category_arrow_filt_price_up);

            app.applyItemLayout(searchLayout, 40);


            branchScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // A tap on the branch that is already selected does nothing; a new branch
                    // restarts from page 1 at the top of the list.
                    if (branchIndex != position) {
                        goodsListView.smoothScrollToPosition(0);
                        page = 1;
                        branchIndex = position;

                        branchId = 0;
                        // branchId stays 0 when the category or its branch array is missing, or
                        // when the slot is null.
                        if (selectedCategory != null && selectedCategory.branches != null) {
                            if (selectedCategory.branches[position] != null)
                                branchId = selectedCategory.branches[position].id;
                        }

                        // From the seventh branch on, the strip scrolls so the tapped item sits
                        // two places in: a tap on index 7 scrolls to item 5.
                        if (branchIndex >= 6)
                            branchScrollView.scrollToItem(branchIndex - 2);

                        // Plain list request: no id list, type 0, label 0, first try.
                        requestGoods(null, 0, 0, 0);
                    }
                }
            });


            // set loading view's position
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loadingContainer.getLayoutParams();
            if (lp != null) {
                // A negative top margin of 60% of the screen height pulls the loading container up
                // over the content; at 2000 px high the margin is -1200.
                int loadingHeight = (int) (app.displayMetrics.heightPixels * 0.6);
                lp.setMargins(0, -loadingHeight, 0, 0);
                loadingContainer.setLayoutParams(lp);
            }
            loadData();
        }
        return rootView;
    }

    @Override
    public void loadData() {

        DebugLog.logAppendInt(DebugLog.builder("onShow (),item="), categoryIndex, "FragmentCategory");
        CategoryTree[] categorys = app.categoryTrees;
        // With no categories yet, they are fetched for the region, and buildBranches draws them
        // when the data arrives.
        if (categorys == null || categorys.length < 1) {

            DebugLog.logAppendInt(DebugLog.builder("onShow,getRegionCategorys="), app.region.id, "FragmentCategory");
            requestRegionCategories(app.region.id, 0);
        } else {
            // Categories already exist, so they are redrawn only if they were rebuilt since this
            // fragment last drew them.
            if (lastCategoryVersion != app.resetCount) {
                Log.e("FragmentCategory", "update Category");
                lastCategoryVersion = app.resetCount;
                showCategories(categorys);
            }
        }

        // -16 means no pending category to open
        if (app.pendingCategoryId != -16) {
            // pendingCategoryId carries a category id to open, not a pixel offset.
            DebugLog.logAppendInt(DebugLog.builder("Category Click app.CategoryTempId="), app.pendingCategoryId, "FragmentCategory");
            int categoryId = app.pendingCategoryId;
            int position = -1;
            // Linear search for the index of the pending id; position stays -1 if the id is absent
            // or the trees are null.
            for (int i = 0; app.categoryTrees != null && i < app.categoryTrees.length; i++) {
                if (app.categoryTrees[i].id == categoryId) {
                    position = i;
                    break;
                }
            }
            // The pending id is cleared only once it is found in categoryTrees. If categories are not
            // loaded yet it stays set, and a later loadData opens it.
            if (position >= 0) {
                app.pendingCategoryId = -16;
                // The 200 ms delay gives smoothScrollToPosition time to run before uiHandler makes
                // the synthetic click.
                scrollToCategory(position, 200);
            }
        } else {
            // With no pending category, a pending search runs once and is cleared; otherwise the
            // first category is opened if none is selected yet.
            if (app.pendingSearch.length() > 0) {
                searchGoods(app.pendingSearch);
                app.pendingSearch = "";
            } else {
                if (categoryIndex == -1) {
                    scrollToCategory(0, 500);
                }
            }
        }
    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onClick(View v) {
        // Each filter tap toggles its own type, and a tap on a filter that is already active
        // returns filterType to 0.
        switch (v.getId()) {

            case R.id.category_tv_search:
                // search goods
                if (searchDialog == null)
                    searchDialog = new SearchDialog(getContext(), app.headerHeight, new SearchKeyListener(this));

                if (searchKeys == null) {
                    JSONObject searchData = AppUtils.readJsonFromFile(getActivity(), "goods_search.json");
                    if (searchData != null) {
                        searchKeys = AppUtils.optJsonArray(searchData, "searched");
                    }
                }
                String[] hotSearch = getResources().getStringArray(R.array.goods_hots);
                searchDialog.show(searchKeys, hotSearch, R.string.search_goods_name);
                break;

            case R.id.category_stv_filt_new:
                if (filterType == 1)
                    filterType = 0;
                else
                    filterType = 1;

                updateFilterState();
                break;
            case R.id.category_stv_filt_specail:
                if (filterType == 3)
                    filterType = 0;
                else
                    filterType = 3;

                updateFilterState();
                break;
            case R.id.category_stv_filt_commend:
                if (filterType == 2)
                    filterType = 0;
                else
                    filterType = 2;

                updateFilterState();
                break;
            // Price cycles through three states: 4, then 5, then off. From 1, 2 or 3 a tap goes
            // straight to 4.
            case R.id.category_stv_filt_price:
                if (filterType == 4)
                    filterType = 5;
                else if (filterType == 5)
                    filterType = 0;
                else
                    filterType = 4;

                updateFilterState();
                break;
        }


    }

    /**
     * Mirrors filterType onto the views: each text view shows state 1 only for its own type, and
     * price covers both 4 and 5. The down arrow is colored for 4 and the up arrow for 5, so at
     * most one arrow is green. It changes only the views and the list scroll position.
     */
    public final void updateFilterState() {
        newFilter.setState(filterType == 1 ? 1 : 0);
        specialFilter.setState(filterType == 3 ? 1 : 0);
        recommendFilter.setState(filterType == 2 ? 1 : 0);
        priceFilter.setState((filterType == 4 || filterType == 5) ? 1 : 0);

        int activeColor = getActivity().getResources().getColor(R.color.cr_green);
        int unactiveColor = getActivity().getResources().getColor(R.color.cr_gray_border);
        priceDownArrow.setBkColor(filterType == 4 ? activeColor : unactiveColor);
        priceUpArrow.setBkColor(filterType == 5 ? activeColor : unactiveColor);
        goodsListView.smoothScrollToPosition(0);

    }

    /**
     * tryCount is passed on to postAsync; retries come back through this method with a higher
     * value.
     */
    public final void requestRegionCategories(int regionId, final int tryCount) {
        String url = AppUtils.regionUrl("/category_datas");
        try {
            JSONObject data = new JSONObject();
            data.put("region_id", regionId);
            data.put("goods", 0);
            data.put("branch", 1);
            data.put("flag", 0);

            app.apiClient.postAsync(url, data, getActivity(), tryCount, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // A non-empty body is read through response.json; an empty data array shows a
                    // toast and is not retried.
                    if (response.body != null && !response.body.isEmpty()) {
                        regionCategories = AppUtils.optJsonArray(response.json, "datas");
                        Log.e("FragmentCategory", DebugLog.builder("mDatasRegionCategroys len=").append(regionCategories != null ? regionCategories.length() : 0).toString());
                        if (regionCategories != null && regionCategories.length() >= 1) {
                            // Region entries refer to categories by id, so the goods category list
                            // must be present; when app.goodsTypes is null it is fetched first
                            // through requestCategoryDatas.
                            Category[] categoryGoods = app.goodsTypes;
                            if (categoryGoods != null) {
                                buildBranches(CategoryFragment.this, regionCategories, categoryGoods);
                            } else {
                                requestCategoryDatas(CategoryFragment.this, 0);
                            }
                        } else {
                            showToast(R.string.category_null, Toast.LENGTH_LONG);
                        }
                    } else {
                        // Empty body: below 64 it shows a short toast and re-sends with tryCount
                        // set to httpCode plus one; at 64 or above it stops with a long timeout
                        // toast.
                        if (response.httpCode < 64) {
                            showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                            requestRegionCategories(regionId, ++response.httpCode);
                        } else
                            showToast(R.string.data_timeout, Toast.LENGTH_LONG);

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the current page, category, branch and activity from fields, so callers set those
     * first; goodsIds, type and label are sent as ids, type and label.
     */
    public final void requestGoods(JSONArray goodsIds, int type, int label, int tryCount) {
        String url = AppUtils.regionUrl("/goods_datas");
        // Disables category taps and paging until the response is handled.
        setLoading(true, 0);
        JSONObject data = new JSONObject();
        try {
            data.put("region_id", app.region.id);
            data.put("page", page);
            data.put("page_count", pageSize);
            data.put("category_id", categoryId);
            data.put("category_branch", branchId);

            data.put("activity", activityId);
            data.put("group", 1);

            data.put("ids", goodsIds);
            data.put("type", type);
            data.put("label", label);

            data.put("flag", 0);
            data.put("grade_min", 1);

            app.apiClient.postAsync(url, data, getActivity(), tryCount, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if (response.body != null && !response.body.isEmpty()) {
                        DebugLog.logAppendString(DebugLog.builder("data="), response.body, "FragmentCategory");
                        // Parsing and the list refresh go through handleGoodsResponse, which
                        // search shares.
                        handleGoodsResponse(response.json);
                    } else {
                        // On the final failure loading is cleared so category clicks and paging
                        // work again.
                        if (response.httpCode < 64) {
                            showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                            requestGoods(goodsIds, type, label, ++response.httpCode);
                        } else {
                            showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                            setLoading(false, 0);
                        }

                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns pendingGoodsArray into Goods using summaries cached in app, then replaces the list for
     * page 1 or appends to it for later pages. With an empty result in search mode (categoryIndex
     * -1 and a key), the key is reported through requestAddGoods. The adapter and its callbacks
     * are made on the first call and reused after.
     */
    public final void refreshGoodsList() {
        // Taps and paging come back 800 ms later, from a background thread.
        setLoading(false, 800);

        // goods.length might be zero.
        int goodsLen = 0;
        if (pendingGoodsArray != null && pendingGoodsArray.length() > 0) {
            goodsLen = pendingGoodsArray.length();
        } else {
            if (categoryIndex <= -1 && searchKey.length() > 0) {
                DebugLog.logAppendString(DebugLog.builder("none, request add key="), searchKey, "FragmentCategory");
                requestAddGoods(searchKey);
            }
        }
        // -- refresh list
        Goods[] goods = new Goods[goodsLen];
        int filledCount = 0;
        // Rows whose goods_id has no summary are skipped, so filledCount can be less than
        // goodsLen: with 16 rows and 2 missing, 14 items are added and the last two slots stay
        // null.
        for (int i = 0; i < goodsLen; i++) {
            JSONObject goodsJs = AppUtils.optJsonObjectAt(pendingGoodsArray, i);
            int goodsId = AppUtils.optInt(goodsJs, "goods_id");
            int label = AppUtils.optInt(goodsJs, "label");
            GoodsSummary summary = app.findGoodsSummary(goodsId);
            if (summary != null) {
                goods[filledCount] = new Goods(app.goodsUnits, summary, goodsJs,
                        goodsId, label, 0, 0);

                // Only the first filled item is checked in search mode: if its name does not
                // contain the key, the key is reported as a goods request.
                if (filledCount <= 0 && categoryIndex < 0 && searchKey.length() > 0) { // prevent repeating
                    DebugLog.logAppendString(DebugLog.builder("first request add key="), searchKey, "FragmentCategory");
                    if (goods[0].name.indexOf(searchKey) < 0) {
                        requestAddGoods(searchKey);
                    }
                }
                filledCount++;
            } else {
                // cdn 404 errors might occur.
                DebugLog.logInt("!!!!!!!!fillAllGoodsInfo cdn error, goods_id=", goodsId, "FragmentCategory");
            }
        }
        // The key and the rows are consumed here, so a later page or refresh does not repeat the
        // add-request.
        searchKey = "";
        pendingGoodsArray = null;

        LinkedList<Goods> items;
        // Page 2 and later append to the adapter's current items; page 1 starts a new list.
        if (page > 1) {
            items = goodsAdapter.items;
            if (items == null)
                items = new LinkedList<Goods>();
        } else {
            items = new LinkedList<Goods>();
        }
        // Only the filled slots are added; goods without a cached summary leave none.
        for (int i = 0; i < filledCount; i++) {
            items.add(goods[i]);
        }

        if (goodsAdapter != null) {
            goodsAdapter.items = items;
            goodsAdapter.notifyDataSetChanged();
        } else {
            goodsAdapter = new ActionItemAdapter(getActivity(), items, R.layout.it_goods_list,
                    new ItemActionAdapter.ItemActionListener() {
                        @Override
                        public void onItemRemove(int position) {
                            // Without a user, the cart button opens login instead.
                            if (app.user == null) {
                                // log in
                                startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
                            } else {
                                // add to ShopCart
                                LinkedList<Goods> items = goodsAdapter.items;
                                Goods goods = items != null ? items.get(position) : null;
                                if (goods != null) {
                                    // Goods with countGrade above 1 open the detail page rather
                                    // than going straight to the cart; others are added as one
                                    // saleStep.
                                    if (goods.countGrade > 1) {
                                        showGoodsDetail(CategoryFragment.this, position);
                                    } else {
                                        app.addToCart(goods, goods.saleStep, new AppUtils.ResultCallback() {
                                            @Override
                                            public void onResult(int code, JSONArray datas, JSONObject cart) {
                                                // Code 0 is success: a toast plus showCartBadge(1)
                                                // on MainActivity.
                                                if (code == 0) {
                                                    showToast(R.string.shopcart_data_ok, Toast.LENGTH_LONG);
                                                    ((MainActivity) getActivity()).showCartBadge(1);
                                                } else {
                                                    showToast(R.string.shopcart_data_error, Toast.LENGTH_LONG);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        @Override
                        public void onItemClick(int position) {
                            showGoodsDetail(CategoryFragment.this, position);
                        }
                    });

            goodsListView.setAdapter(goodsAdapter);
            // Set load More listener
            goodsListView.viewId = R.id.category_lv_goods;
            goodsListView.handler = uiHandler;
        }
    }

    /**
     * Opens GoodsActivity for the item at position, with the Goods as a serializable extra;
     * request code 1036 is matched in onActivityResult.
     */
    public static void showGoodsDetail(CategoryFragment fragment, int position) {
        LinkedList<Goods> items = fragment.goodsAdapter.items;
        Goods goods = items != null ? items.get(position) : null;
        if (goods != null) {
            Intent intent = new Intent(fragment.getActivity().getApplicationContext(), GoodsActivity.class);
            Bundle data = new Bundle();
            data.putSerializable("goods", goods);
            intent.putExtras(data);
            fragment.startActivityForResult(intent, 1036);
        }
    }

    /**
     * Reports a search key with no matching goods and does not wait for a reply: no activity,
     * first try, no callback. It needs a logged-in user, since the user id is sent; without one it
     * opens login and sends nothing.
     */
    public final void requestAddGoods(String key) {
        if (app.user == null) {
            startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
            return;
        }
        // The trimmed key is stored, while the untrimmed key is what is posted as name.
        searchKey = key.trim();
        String url = AppUtils.regionUrl("/goods_request_add");
        JSONObject data = new JSONObject();
        try {
            data.put("region_id", app.region.id);
            data.put("name", key);
            data.put("uid", app.user.id);

            app.apiClient.postAsync(url, data, null, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the goods category list from the CDN path; the response goes to ProductLoadCallback
     * with this fragment.
     */
    public static void requestCategoryDatas(final CategoryFragment fg, final int tryCount){
        String url = AppUtils.cdnUrl("/goods/category_datas");
        try {
            JSONObject data=new JSONObject();
            data.put("unit", 0);

            fg.app.apiClient.postAsync(url, data, fg.getActivity(), tryCount, new ProductLoadCallback(fg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Pairs each region entry with its category from categoryGoods by category_id and builds a
     * CategoryTree from both. The trees replace app.categoryTrees, and resetCount is raised and
     * copied into this fragment's lastCategoryVersion so loadData does not draw them a second
     * time.
     */
    public static void buildBranches(CategoryFragment fg,JSONArray regionCategories,Category[] categoryGoods){
        int length = regionCategories != null && regionCategories.length() > 0 ?
                regionCategories.length() : 0;
        CategoryTree[] categorys = new CategoryTree[length];
        int index = 0;
        for (int i = 0; regionCategories != null && i < regionCategories.length(); i++) {
            JSONObject catJs = AppUtils.optJsonObjectAt(regionCategories, i);
            Category cat = (Category) AppUtils.findGoodsById(categoryGoods,
                    AppUtils.optInt(catJs, "category_id"));
            // Region entries with no matching category are skipped, and the array is cut to the
            // entries kept, so it holds no null slots.
            if (cat != null) {
                categorys[index++] = new CategoryTree(cat, catJs);
            }
        }
        // Example: 5 region entries with 2 unmatched ids leave index at 3, so the array goes from
        // 5 slots to 3.
        categorys = Arrays.copyOf(categorys, index);
        fg.app.categoryTrees = categorys;
        fg.lastCategoryVersion = (++fg.app.resetCount);
        //show categoryListView
        fg.showCategories(categorys);
    }

    /**
     * The rows are stored first, since refreshGoodsList reads pendingGoodsArray rather than an
     * argument.
     */
    public void handleGoodsResponse(JSONObject jsonObject){
        pendingGoodsArray = AppUtils.optJsonArray(jsonObject, "datas");
        int state = app.fetchGoodsData(1, pendingGoodsArray,
                null, 0, new AppUtils.ResultCallback() {
                    @Override
                    public void onResult(int code, JSONArray datas, JSONObject object) {
                        refreshGoodsList();
                    }
                }, "goods_id", getActivity());

        // A state below 1 refreshes at once; otherwise the refresh waits for the fetchGoodsData
        // callback.
        if (1 > state)
            refreshGoodsList();// show directly
    }


    public final void requestSearch(final String searchKey, final int tryCount) {

        // The trimmed key is kept in the field so refreshGoodsList can report it when nothing
        // matches.
        this.searchKey = searchKey.trim();

        String url = AppUtils.regionUrl("/goods_search");
        setLoading(true, 0);
        JSONObject data = new JSONObject();
        try {
            data.put("region_id", app.region.id);
            data.put("key", this.searchKey);

            app.apiClient.postAsync(url, data, getActivity(), tryCount, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    DebugLog.logAppendString(DebugLog.builder("searchRegionGoods datas="), response.body, "FragmentCategory");
                    if (response.body != null && !response.body.isEmpty()) {
                        handleGoodsResponse(response.json);
                    } else {
                        if (response.httpCode < 64) {
                            showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                            // The retry passes the original argument, which is trimmed again on
                            // re-entry.
                            requestSearch(searchKey, ++response.httpCode);
                        } else {
                            showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                            setLoading(false, 0);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or blank keys only show a toast. Otherwise the category selection is cleared first
     * (index -1 hides the cover and branch strip and turns off paging), and then the search
     * request is sent.
     */
    public void searchGoods(String key) {
        if (key == null)
            showToast(R.string.search_key_none, Toast.LENGTH_LONG);
        else {
            key = key.trim();
            if (key.length() < 1)
                showToast(R.string.search_key_none, Toast.LENGTH_LONG);
            else {
                Log.e("FragmentCategory", "searchGoods key=" + key);
                scrollToCategory(-1, 0);
                requestSearch(key, 0);
            }
        }
    }
    /**
     * Walks the list's visible children until getChildAt returns null, setting every name view to
     * state 0, then sets the tapped row to state 1. Only visible rows are touched; the adapter's
     * selectedPosition covers rows drawn later.
     */
    public final void highlightCategory(View cv, int position) {
        int i = 0;
        while (true) {
            View child = categoryListView.getChildAt(i++);
            if (child != null) {
                CategoryHolder holder = (CategoryHolder) child.getTag();
                if (holder != null) {
                    holder.nameView.setState(0);
                }
            } else {
                break;
            }
        }
        if (cv != null) {
            CategoryHolder holder = (CategoryHolder) cv.getTag();
            if (holder != null) {
                holder.nameView.setState(1);
            }
        }
        //check select state; the categories may not be shown yet (a pending search on first display)
        if (categoryAdapter != null)
            categoryAdapter.selectedPosition = position;
    }

    /**
     * A negative position clears the selection at once. Otherwise the list scrolls, and a worker
     * thread waits delayTime ms, then posts message 801 with the position to uiHandler, which
     * clicks the row on the UI thread.
     */
    public final void scrollToCategory(int position, int delayTime) {
        if (position < 0) {
            highlightCategory(null, position);
            selectCategory(position);
        } else {
            categoryListView.smoothScrollToPosition(position);
            // click the item once the list has scrolled to it
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delayTime);
                        Message msg = Message.obtain();
                        msg.obj = position;
                        msg.what = 801;
                        uiHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Resets categoryId, page and scroll and hides the cover, then either clears the branches for
     * a negative index or loads the category at index from app.categoryTrees. index must be below
     * the length of the trees.
     */
    public final void selectCategory(final int index){
        categoryIndex = index;
        categoryId = 0;
        page = 1;
        goodsListView.smoothScrollToPosition(0);
        coverImage.setVisibility(View.GONE);
        int categoryPos = index;
        CategoryTree category = null;
        if (index < 0 || categoryPos < 0) {
            // showBranches(null) sends no goods request.
            showBranches(null);
        } else {
            CategoryTree[] categorys = app.categoryTrees;
            category = categorys != null ? categorys[categoryPos] : null;
            if (category != null) {
                // The category_id sent with goods requests is the tree's parentId.
                categoryId = category.parentId;
                coverImage.loadImage(category.coverUrl, true, 0);
                showBranches(category);
                coverImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the branch strip and every branch and filter selection, fills the strip from
     * tree.branches, selects the first branch or -1, and hides the strip when there are none. A
     * goods request is sent only for a non-null tree, and it uses the reset branchId of 0.
     */
    public final void showBranches(CategoryTree tree){ // display next branch
        branchScrollView.ensureContainer();
        branchScrollView.container.removeAllViews();
        branchScrollView.smoothScrollTo(0, 0);
        branchIndex = 0;
        branchId = 0;
        filterType = 0;
        updateFilterState();

        int branchCount = 0;
        selectedCategory = tree;
        while (tree != null && tree.branches != null && branchCount < tree.branches.length) {
            branchScrollView.addItem(tree.branches[branchCount++]);
        }
        // selection
        branchScrollView.setSelected(branchCount > 0 ? 0 : -1);
        branchScrollView.setVisibility(branchCount <= 0 ? View.GONE : View.VISIBLE);
        if (tree != null) {
            requestGoods(null, 0, 0, 0);
        }
    }


    /**
     * Copies items into a new list for the adapter; the first call also sizes the views and
     * attaches the tap listener, and later calls swap in the data.
     */
    public final void showCategories(CategoryTree[] items) {
        LinkedList<CategoryTree> datas = new LinkedList<CategoryTree>();
        for (int i = 0; i < items.length; i++) {
            datas.add(items[i]);
        }
        if (categoryAdapter == null) {
            DisplayMetrics dm = app.displayMetrics;
            ViewGroup.LayoutParams lp = categoryListView.getLayoutParams();
            if (lp != null) {
                // The category list takes a quarter of the screen width, and the cover is that
                // quarter high and the rest wide: at 1080 px wide the list is 270 px and the cover
                // 810 by 270.
                lp.width = (int) (dm.widthPixels * 0.25);
                categoryListView.setLayoutParams(lp);

                lp = coverImage.getLayoutParams();
                lp.height = (int) (dm.widthPixels * 0.25);
                lp.width = dm.widthPixels - lp.height;
                coverImage.setLayoutParams(lp);
            }
            categoryAdapter = new SelectableListAdapter(getActivity(), datas, R.layout.it_category);
            categoryListView.setAdapter(categoryAdapter);
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    // Taps are ignored while loading; a tap on the row already selected only
                    // re-highlights it.
                    if (loadEnabled) {
                        highlightCategory(view, position);
                        if (categoryIndex != position) {
                            selectCategory(position);
                        } else {
                            DebugLog.logInt("Category Click same=", position, "FragmentCategory");
                        }
                    }
                }
            });
        } else {
            categoryAdapter.items = datas;
            categoryAdapter.notifyDataSetChanged();
        }
        // Resetting to -1 makes the delayed click on row 0 count as a change, so selectCategory
        // runs even if row 0 was selected before the redraw.
        categoryIndex = -1;
        scrollToCategory(0, 500);
    }


    /**
     * Turning loading on disables taps at once; turning it off re-enables them at once or, with a
     * positive delay, from a background thread after that many ms.
     */
    public void setLoading(boolean loading, final int delayTime) {
        super.setLoading(loading);
        if (loading)
            loadEnabled = false;
        else {
            if (delayTime > 0) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(delayTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadEnabled = true;
                    }
                }.start();
            } else
                loadEnabled = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1036 is the request code from showGoodsDetail; a positive result extra switches
        // MainActivity to page 2.
        if (requestCode == 1036) {
            // return from GoodsActivity
            if (data != null) {
                int action = data.getIntExtra("result", 0);
                if (action > 0) {
                    ((MainActivity) getActivity()).switchPage(2);
                }
            }
        }
    }
    /**
     * Handles the two message codes used here on the main thread: 801 from scrollToCategory, and
     * 1003 carrying a ScrollEvent.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 801:
                    int index = (Integer) message.obj;
                    int first = categoryListView.getFirstVisiblePosition();
                    // Children are indexed from the first visible row, so a row scrolled off
                    // screen gives null and no click is made.
                    View view = categoryListView.getChildAt(index - first);
                    if (view != null) {
                        // performItemClick goes through the listener set in showCategories, with
                        // its loadEnabled and same-row checks.
                        categoryListView.performItemClick(view,
                                index, categoryListView.getItemIdAtPosition(index));
                    }
                    break;
                case 1003:
                    ScrollEvent event=(ScrollEvent) message.obj;
                    // More pages load only at the end of the list, in category mode and when not
                    // already loading.
                    if (event.reachedEnd && categoryIndex > -1 && loadEnabled) {
                        LinkedList<Goods> items = goodsAdapter.items;
                        int datasLen = items != null ? items.size() : 0;
                        DebugLog.logInt("getMoreDatas,allen=", datasLen, "FragmentCategory");
                        // A full last page means more may exist: 32 items with pageSize 16 leave
                        // remainder 0 and request page 3; 20 items leave 4 and stop.
                        if (datasLen >= 1 && (datasLen % pageSize) <= 0) {
                            page++;
                            requestGoods(null, 0, 0, 0);
                        }
                    }
                    break;
            }
        }
    };

}
