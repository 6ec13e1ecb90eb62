/*
 * Tests the category tab through MainActivity. openTab opens the host activity, clicks the second
 * menu item and waits until the goods adapter has rows and loadEnabled is set again. The tests
 * then change category, branch, page, search key, filter chips and cart from the tab. Each change
 * is followed by a wait on loadEnabled before names reads the adapter's goods in order. Failure
 * cases run requests under withServerDown or withAnswers and check that the tab ends its load and
 * still answers clicks. Each test signs in its own user first.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.data.Goods;
import app.net.http.AppUtils;
import app.ui.CategoryFragment;

/** The category tab, hosted by MainActivity and opened through its menu. */
public class CategoryTabTest extends ShopTestBase {
    /** MainActivity as a signed-in user reaches it, switched to the category tab by its menu. */
    static CategoryFragment openTab(BirdApplication app) {
        MainActivity main = open(MainActivity.class, new Intent());
        main.menuItems[1].performClick();
        CategoryFragment fg = (CategoryFragment) main.pages[1];
        // Rows alone do not end the wait. loadEnabled must also be set, so the first load has
        // finished before any test clicks.
        waitFor(() -> fg.goodsAdapter != null && fg.goodsAdapter.getCount() > 0 && fg.loadEnabled);
        return fg;
    }

    /**
     * Joins base names in adapter order with trailing commas, for whole-list comparisons.
     */
    static String names(CategoryFragment fg) {
        StringBuilder b = new StringBuilder();
        for (Goods g : fg.goodsAdapter.items) {
            b.append(g.baseName).append(',');
        }
        return b.toString();
    }

    static View row(CategoryFragment fg, int position, int viewId) {
        // Inflates the row fresh from the adapter, so its controls can be clicked even when the
        // row is not laid out.
        return fg.goodsAdapter.getView(position, null, fg.goodsListView).findViewById(viewId);
    }

    @Test
    public void browseByCategoryBranchAndPages() {
        signIn("cat-browse");
        CategoryFragment fg = openTab(app());
        // The opened tab lists six categories and shows the cover image and three branch views for
        // the first category.
        assertEquals(6, fg.categoryAdapter.getCount());
        assertEquals(View.VISIBLE, fg.coverImage.getVisibility());
        assertEquals(3, fg.branchScrollView.container.getChildCount());
        assertEquals("上海青,菠菜,土豆,胡萝卜,香菇,西红柿,", names(fg));

        // Choosing branch 1 narrows the list to that branch's goods.
        fg.branchScrollView.container.getChildAt(1).performClick();
        waitFor(() -> fg.loadEnabled);
        assertEquals("土豆,胡萝卜,西红柿,", names(fg));

        // Clicking category 1 reloads the goods. categoryIndex tells which category the list now
        // holds.
        fg.categoryListView.performItemClick(fg.categoryListView.getChildAt(1), 1, 1);
        waitFor(() -> fg.categoryIndex == 1 && fg.loadEnabled);
        assertEquals("海南香蕉,红富士苹果,皇冠梨,", names(fg));

        // Paging: a full page asks for the next one when the list stops at its end.
        fg.pageSize = 2;
        // With pageSize 2 the reload fetches two goods, a full page.
        fg.categoryListView.performItemClick(fg.categoryListView.getChildAt(0), 0, 0);
        waitFor(() -> fg.categoryIndex == 0 && fg.loadEnabled);
        assertEquals("上海青,菠菜,", names(fg));
        // An idle scroll state after a full page asks for page 2, whose goods are appended: four
        // names follow the first two.
        fg.goodsListView.onScrollStateChanged(fg.goodsListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> fg.page == 2 && fg.loadEnabled);
        assertEquals("上海青,菠菜,土豆,胡萝卜,", names(fg));
    }

    @Test
    public void failuresAndGapsLeaveTheTabWorking() throws Exception {
        signIn("cat-fail");
        CategoryFragment fg = openTab(app());
        // goods that keep failing: loading ends, and the categories answer clicks again
        withServerDown(() -> {
            fg.categoryListView.performItemClick(fg.categoryListView.getChildAt(1), 1, 1);
            waitFor(() -> app().getString(R.string.server_data_error).equals(ShadowToast.getTextOfLatestToast()));
        });
        // loadEnabled is set again after the failures, so the next category click loads normally.
        assertTrue(fg.loadEnabled);
        fg.categoryListView.performItemClick(fg.categoryListView.getChildAt(2), 2, 2);
        waitFor(() -> fg.categoryIndex == 2 && fg.loadEnabled);

        // a page that names goods the catalog doesn't know lists the others only
        JSONArray rows = post("/goods_datas", "region_id", app().region.id, "page", 1, "page_count", 16).getJSONArray("datas");
        int known = rows.length();
        rows.put(new JSONObject().put("goods_id", 999).put("rcggid", 9999));
        fg.handleGoodsResponse(new JSONObject().put("datas", rows));
        // pendingGoodsArray going null is taken as the sign that the reply has been handled.
        waitFor(() -> fg.pendingGoodsArray == null);
        // Only the known rows are listed, and the last of them still shows its sale button.
        assertEquals(known, fg.goodsAdapter.getCount());
        assertEquals(View.VISIBLE, row(fg, known - 1, R.id.goods_sale_button).getVisibility());

        // a reply for the store's categories without its list
        withAnswers("{\"result\":1}", () -> {
            // A reply with result 1 and no datas list leads requestRegionCategories to toast
            // category_null.
            fg.requestRegionCategories(app().region.id, 0);
            waitFor(() -> app().getString(R.string.category_null).equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void categoryWithoutItsGoodsTypeIsLeftOut() throws Exception {
        signIn("cat-types");
        CategoryFragment fg = openTab(app());
        MainActivity main = (MainActivity) fg.getActivity();
        app.ui.HomeFragment home = (app.ui.HomeFragment) main.pages[0];
        waitFor(() -> home.categoryAdapter != null); // the home strip's categories have come
        // the store's categories, with one the catalog has no goods type for, built as the tab does
        // once the goods types come
        fg.regionCategories = post("/category_datas", "region_id", app().region.id, "goods", 0, "branch", 1, "flag", 0)
                .getJSONArray("datas").put(new JSONObject().put("id", 299).put("category_id", 99).put("name", "新品"));
        // resetCount is read before the rebuild, so the wait can see that requestCategoryDatas has
        // run and changed it.
        int version = app().resetCount;
        CategoryFragment.requestCategoryDatas(fg, 0);
        waitFor(() -> app().resetCount != version && fg.categoryIndex == 0 && fg.loadEnabled);
        app().pendingCategoryId = 299; // a pending category the tab does not list
        // Switching to home and back makes the tab act on the pending category. The test expects
        // both 299 and the added 新品 entry to stay out, leaving six categories listed and drawn.
        main.menuItems[0].performClick();
        main.menuItems[1].performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(6, fg.categoryAdapter.getCount());
        assertEquals(6, fg.categoryListView.getChildCount());
    }

    @Test
    public void searchFromHomeBeforeTheCategoriesCame() {
        signIn("cat-early");
        MainActivity main = open(MainActivity.class, new Intent());
        app().categoryTrees = null; // the home tab's categories have not come yet
        app().pendingSearch = "苹果"; // as the home tab's search leaves it
        main.menuItems[1].performClick();
        CategoryFragment fg = (CategoryFragment) main.pages[1];
        // With no category trees, the pending search from home still runs and lists only 红富士苹果.
        waitFor(() -> fg.goodsAdapter != null && names(fg).equals("红富士苹果,"));
    }

    @Test
    public void searchFromTheTabAndEmptyKey() {
        signIn("cat-search");
        CategoryFragment fg = openTab(app());
        fg.searchView.performClick();
        assertTrue(fg.searchDialog.isShowing());
        assertEquals(app().getString(R.string.search_goods_name), fg.searchDialog.keyInput.getHint().toString());
        fg.searchDialog.keyInput.setText("苹果");
        fg.searchDialog.searchButton.performClick();
        waitFor(() -> fg.loadEnabled && names(fg).equals("红富士苹果,"));
        assertEquals("红富士苹果 四个装", fg.goodsAdapter.items.get(0).name); // the row's title
        waitMillis(500); // the key is in the goods' title: no stock request goes out
        // No /goods_request_add call carries this user's uid.
        assertFalse(server.calls().stream().anyMatch(c -> c.optString("call").equals("/goods_request_add")
                && c.optInt("uid") == app().user.id));
        // Search results belong to no category, so the index is -1 and the branch row is hidden.
        assertEquals(-1, fg.categoryIndex);
        assertEquals(View.GONE, fg.branchScrollView.getVisibility());
        // The key is kept in the goods_search.json file.
        assertTrue(AppUtils.readJsonFromFile(app(), "goods_search.json").toString().contains("苹果"));

        fg.searchView.performClick();
        // Pressing search again without typing a key gives the search_key_none toast.
        fg.searchDialog.searchButton.performClick();
        assertEquals(app().getString(R.string.search_key_none), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchNotFoundAsksTheShopToStockIt() {
        signIn("cat-request");
        CategoryFragment fg = openTab(app());
        // A key that finds nothing leaves the list empty, and a request naming the key reaches the
        // server.
        fg.searchGoods("榴莲");
        waitFor(() -> fg.loadEnabled);
        assertEquals(0, fg.goodsAdapter.getCount());
        waitFor(() -> server.calls().toString().contains("\"name\":\"榴莲\""));

        // Without a user, the same search leads to LoginActivity instead.
        app().user = null;
        fg.searchGoods("榴莲");
        waitFor(() -> fg.loadEnabled);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(fg.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addListedItemToCartOrChooseItsGrade() {
        signIn("cat-cart");
        CategoryFragment fg = openTab(app());
        MainActivity main = (MainActivity) fg.getActivity();
        assertEquals(View.INVISIBLE, main.cartBadge.getVisibility());
        // The sale button on row 0 adds to the cart at once. The shopcart_data_ok toast and the
        // now visible cart badge show it.
        row(fg, 0, R.id.goods_sale_button).performClick();
        waitFor(() -> app().getString(R.string.shopcart_data_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.cartBadge.getVisibility());

        // 土豆 has two grades: the detail screen opens to choose one.
        row(fg, 2, R.id.goods_sale_button).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), detail.getComponent().getClassName());

        // Without a user the sale button opens LoginActivity.
        app().user = null;
        row(fg, 0, R.id.goods_sale_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openListedItem() {
        signIn("cat-open");
        CategoryFragment fg = openTab(app());
        // Tapping row 1's image opens GoodsActivity with that row's Goods, id 102.
        row(fg, 1, R.id.goods_img_icon).performClick();
        Intent detail = shadowOf(fg.getActivity()).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(102, ((Goods) detail.getSerializableExtra("goods")).id);
    }

    @Test
    public void filterChipsKeepTheirState() {
        signIn("cat-filter");
        CategoryFragment fg = openTab(app());
        int green = app().getResources().getColor(R.color.cr_green);
        // priceFilter cycles through three states. The first click gives state 1 with the down
        // arrow green, the second turns the up arrow green while the arrows differ, and the third
        // returns to state 0.
        fg.priceFilter.performClick();
        assertEquals(1, fg.priceFilter.state);
        assertEquals(green, fg.priceDownArrow.color);
        fg.priceFilter.performClick();
        assertEquals(green, fg.priceUpArrow.color);
        assertTrue(fg.priceUpArrow.color != fg.priceDownArrow.color);
        fg.priceFilter.performClick();
        assertEquals(0, fg.priceFilter.state);
        // newFilter and specialFilter exclude each other: turning one on sets the other to 0, and
        // a second click turns it off again.
        fg.newFilter.performClick();
        assertEquals(1, fg.newFilter.state);
        fg.specialFilter.performClick();
        assertEquals(0, fg.newFilter.state);
        assertEquals(1, fg.specialFilter.state);
        fg.specialFilter.performClick();
        assertEquals(0, fg.specialFilter.state);
    }
}
