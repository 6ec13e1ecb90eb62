/*
 * Drives the home tab of MainActivity under Robolectric, reached either through home() or by
 * building MainActivity right after afterSplash(), then clicks its views and checks adapters,
 * texts and started intents. categoryPosition and tapCategory turn a strip id into a grid position
 * and click it; the tests show that id -1 opens the lucky draw popup and id -2 the distribution
 * entry. Most data arrives asynchronously, so each check first polls with waitFor. next() takes
 * the started intents one at a time in order, so each test must take the intent a click produced
 * before the next click.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.adapter.holder.CategoryIconHolder;
import app.data.Goods;
import app.data.Store;
import app.data.WechatUser;
import app.net.http.AppUtils;
import app.ui.CategoryFragment;
import app.ui.CookeryFragment;
import app.ui.HomeFragment;

/** The home tab in MainActivity, as a user reaches it after the splash screen. */
public class HomeFragmentTest extends HomeTestBase {
    /**
     * Scans the adapter from position 0 and returns the first position whose item id matches. It
     * throws an AssertionError rather than returning -1, so an entry missing from this store's
     * strip fails the test here instead of clicking a wrong position.
     */
    int categoryPosition(HomeFragment home, long id) {
        for (int i = 0; i < home.categoryAdapter.getCount(); i++) {
            if (home.categoryAdapter.getItemId(i) == id) {
                return i;
            }
        }
        throw new AssertionError("no strip entry " + id);
    }

    /**
     * Passes a null view with the found position and the same id, so the grid's item-click
     * listener gets the position and id a real tap would give.
     */
    void tapCategory(HomeFragment home, long id) {
        int i = categoryPosition(home, id);
        home.categoryGrid.performItemClick(null, i, id);
    }

    @Test
    public void guestGetsNearestStoreAndItsHomePage() {
        // Only create() is run, not the full setup, so the first check sees the screen before any
        // data has loaded.
        afterSplash();
        main = Robolectric.buildActivity(MainActivity.class).create().get();
        HomeFragment home = (HomeFragment) main.pages[0];
        // Right after create the no-data layout is showing; further down it must be gone once
        // goods have arrived.
        assertEquals(View.VISIBLE, home.noDataLayout.getVisibility());
        // Both the left goods column and the category strip are filled asynchronously; this waits
        // for both before reading any adapter.
        waitFor(() -> home.fallAdapterLeft.items.size() > 0 && home.categoryAdapter != null);
        // no fix: region_nearby at 0,0 gives the nearest store
        assertEquals("南山科技园店", home.regionText.getText().toString());
        // getRealCount is the number of banners the server sent, two for this store.
        assertEquals(2, home.bannerAdapter.getRealCount());
        assertEquals("科技园店新开业，新人领券立减10元", home.notifyText.getText().toString());
        assertEquals(View.VISIBLE, home.notifyBar.getVisibility());
        // 6 categories, the lucky draw and the distribution entries
        assertEquals(8, home.categoryAdapter.getCount());
        assertEquals(2, home.hotsaleAdapter.getCount());
        assertTrue(home.prepbuyAdapter.getCount() > 0);
        assertEquals(text(R.string.newuser_title), home.newuserTitle.getText().toString());
        // The small goods row holds only goods with label 2, and the first column tab shows only
        // goods with label 1.
        for (Goods g : home.smallGoodsAdapter.items) {
            assertEquals(2, g.label);
        }
        for (Goods g : home.fallAdapterLeft.items) {
            assertEquals(1, g.label);
        }
        assertEquals(View.GONE, home.noDataLayout.getVisibility());
        // No user is signed in, so the login bar stays visible.
        assertEquals(View.VISIBLE, home.loginLayout.getVisibility());
    }

    @Test
    public void emptyAnswersForTheGoodsCategoriesAreRetried() {
        HomeFragment home = home();
        // Every server answer is empty, so loadCategoryGoods, started at try 0, keeps asking
        // /category_datas. The test passes once 65 such calls have been counted, which shows the
        // loader retries rather than stopping at the first empty answer.
        withEmptyAnswers(() -> {
            HomeFragment.loadCategoryGoods(home, 0);
            waitForCalls(65, "/category_datas");
        });
    }

    @Test
    public void firstLocationFixSwitchesToNearestStore() throws Exception {
        HomeFragment home = home();
        // A fix at these coordinates is nearest to store id 1, so the home page switches from the
        // store it chose with no fix.
        deliverFix(main.locationClient, 22.5431, 114.0579);
        waitFor(() -> "福田中心店".equals(home.regionText.getText().toString()));
        assertEquals(1, app().region.id);
    }

    @Test
    public void cachedLoginIsResumedAtStart() throws Exception {
        signIn("home-h1");
        int uid = app().user.id;
        // the server now has store 1 as the member's store, the cache still says store 2
        final boolean[] done = {false};
        // Records store 1 as the member's store on the server; the callback sets done, and the
        // wait below keeps the test from going on before the server holds it.
        app().recordRegionUsed(null, 1, 0, (i, a, o) -> done[0] = true);
        waitFor(() -> done[0]);
        // User and region are cleared, so the only login left is the cached WeChat identity set
        // below.
        app().user = null;
        app().region = null;
        // as SplashActivity does with auth_login.json
        app().wechatUser = new WechatUser(new JSONObject("{\"unionid\":\"home-h1\",\"openid\":\"openid-home-h1\"}"));
        HomeFragment home = home();
        // By the time home() returns, the login has been resumed from the cached unionid and gives
        // the same user id as before.
        assertEquals(uid, app().user.id);
        // The store comes from the server's record, not from the cache, so the name of store 1
        // shows.
        waitFor(() -> "福田中心店".equals(home.regionText.getText().toString()));
        assertEquals(View.GONE, home.loginLayout.getVisibility());
    }

    @Test
    public void columnTabsFilterOrLoadGoods() {
        HomeFragment home = home();
        // Column tab 2 filters the loaded goods locally, keeping only goods with label 3, so no
        // wait is needed.
        home.columnLayouts[2].performClick();
        for (Goods g : home.fallAdapterLeft.items) {
            assertEquals(3, g.label);
        }
        // Clicking the backup row's tab 4 also selects tab 4 in the main row; the two rows stay in
        // step.
        home.columnLayoutsBak[4].performClick();
        assertTrue(home.columnLayouts[4].isSelected());
        // column 4 loads the goods of freshness type 1 from the server
        waitFor(() -> home.fallAdapterLeft.items.get(0).id == 101);
        // The ids of the goods with freshness type 1 in the test server's data.
        List<Integer> typeOne = Arrays.asList(101, 102, 106, 301, 302);
        for (Goods g : home.fallAdapterRight.items) {
            assertTrue(typeOne.contains(g.id));
        }
        assertEquals(View.GONE, home.noDataLayout.getVisibility());
    }

    @Test
    public void goodsCardOpensDetailAndBuyAddsToCart() {
        signIn("home-h6");
        HomeFragment home = home();
        Goods goods = home.fallAdapterLeft.items.get(0);
        // The card image opens GoodsActivity with the tapped goods serialised under "goods".
        tapCard(home.fallAdapterLeft, 0, R.id.goods_img_icon);
        Intent intent = next();
        assertEquals(GoodsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(goods.id, ((Goods) intent.getSerializableExtra("goods")).id);

        // Finds the first card whose countGrade is 1 or less. The loop has no bound, so if no such
        // goods were loaded, get() would throw IndexOutOfBoundsException.
        int i = 0;
        while (home.fallAdapterLeft.items.get(i).countGrade > 1) {
            i++;
        }
        tapCard(home.fallAdapterLeft, i, R.id.goods_sale_button);
        waitFor(() -> text(R.string.shopcart_data_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changingStoreReloadsHome() throws Exception {
        signIn("home-h7");
        HomeFragment home = home();
        // The region bar starts RegionActivity with the current Store under "region_data".
        home.regionLayout.performClick();
        Intent intent = next();
        assertEquals(RegionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app().region.id, ((Store) intent.getSerializableExtra("region_data")).id);

        Store store = new Store(new JSONObject("{\"id\":3,\"name\":\"罗湖东门店\"}"));
        // Hands store 3 back to MainActivity as RegionActivity's result; the Store holds only id
        // and name.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("region_data", store));
        // Both the new name and the end of loading are awaited, since the home page reloads for
        // the new store.
        waitFor(() -> "罗湖东门店".equals(home.regionText.getText().toString()) && !home.loading);
        // regionType is not in the Store that was passed back; the value 1 comes from the server's
        // data for store 3, loaded after the switch.
        assertEquals(1, app().region.regionType);
        // store 3 is paused: its note shows
        assertEquals(View.VISIBLE, home.puashLayout.getVisibility());
        assertEquals("门店装修，暂停接单，敬请谅解", home.puashText.getText().toString());
        // it has no lucky draw or distribution: the strip holds its categories only
        waitFor(() -> home.categoryAdapter.getCount() > 0 && home.categoryAdapter.getItemId(0) > 0);
        // and the lucky draw's bobbing stops on the entry that now shows a category
        waitFor(() -> home.categoryGrid.getChildCount() > 0
                && ((CategoryIconHolder) home.categoryGrid.getChildAt(0).getTag()).nameView.getText().toString()
                        .equals(home.categoryAdapter.items.get(0).name));
        assertNull(((CategoryIconHolder) home.categoryGrid.getChildAt(0).getTag()).iconView.getAnimation());
    }

    @Test
    public void storePickedBeforeAnyStoreWasSet() throws Exception {
        afterSplash();
        // The same start as guestGetsNearestStoreAndItsHomePage, but every request fails;
        // waitMillis gives the start loads time to fail while the server is still down.
        withServerDown(() -> { // no store comes: no fix, no cached login, no server
            main = Robolectric.buildActivity(MainActivity.class).create().get();
            waitMillis(2000);
        });
        // With no store from any source, the region stays null.
        assertNull(app().region);
        HomeFragment home = (HomeFragment) main.pages[0];
        home.regionLayout.performClick();
        Intent intent = next();
        Store store = new Store(new JSONObject("{\"id\":3,\"name\":\"罗湖东门店\"}"));
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("region_data", store));
        waitFor(() -> "罗湖东门店".equals(home.regionText.getText().toString()) && !home.loading);
        // The picked store becomes the app's region even though none was set before.
        assertEquals(3, app().region.id);
    }

    @Test
    public void searchFromHomeShowsResultsInCategoryTab() {
        HomeFragment home = home();
        // Clicking the search bar opens the dialog with one hot-search item per entry of
        // R.array.goods_hots.
        home.searchLayout.performClick();
        assertTrue(home.searchDialog.isShowing());
        assertEquals(app().getResources().getStringArray(R.array.goods_hots).length, home.searchDialog.hotItems.getChildCount());
        home.searchDialog.keyInput.setText("苹果");
        home.searchDialog.searchButton.performClick();
        // The search term is saved in goods_search.json under "searched" before the results load.
        assertEquals("[\"苹果\"]", AppUtils.readJsonFromFile(main, "goods_search.json").optJSONArray("searched").toString());
        // The search switches MainActivity to page 1, the category tab, which shows the results;
        // goods 202 comes first.
        assertEquals(1, main.currentPage);
        CategoryFragment category = (CategoryFragment) main.pages[1];
        waitFor(() -> category.goodsAdapter != null && category.goodsAdapter.items.size() > 0);
        assertEquals(202, category.goodsAdapter.items.get(0).id);

        // Back on the home tab, the dialog opened again lists the single saved term, and clearing
        // it empties the saved list.
        main.menuItems[0].performClick();
        home.searchLayout.performClick();
        assertEquals(1, home.searchDialog.historyItems.getChildCount());
        home.searchDialog.clearButton.performClick();
        assertEquals(0, AppUtils.readJsonFromFile(main, "goods_search.json").optJSONArray("searched").length());
    }

    @Test
    public void newUserCouponIsClaimedOnce() {
        signIn("home-h9");
        HomeFragment home = home();
        // The coupon image shows for this new user only after the server answers.
        waitFor(() -> home.couponImage.getVisibility() == View.VISIBLE);
        home.couponImage.performClick();
        waitFor(() -> home.couponDialog != null && home.couponDialog.isShowing());
        // Opening the coupon dialog hides the image.
        assertEquals(View.GONE, home.couponImage.getVisibility());
        // A second claim, made directly from try 0, is refused with the already-claimed toast.
        home.requestCoupon(0);
        waitFor(() -> text(R.string.coupon_geted_before).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void categoryStripOpensCategoryTab() {
        HomeFragment home = home();
        // The id is taken from position 2 and looked up again by tapCategory, so the click uses
        // the adapter's own id.
        long id = home.categoryAdapter.getItemId(2);
        tapCategory(home, id);
        assertEquals(1, main.currentPage);
        CategoryFragment category = (CategoryFragment) main.pages[1];
        // The category tab loads, then selects the category whose id the strip passed.
        waitFor(() -> category.selectedCategory != null);
        assertEquals(id, category.selectedCategory.id);
    }

    @Test
    public void dailyLuckyDrawIsPlayedOnce() {
        signIn("home-h11");
        HomeFragment home = home();
        tapCategory(home, -1);
        assertTrue(home.luckyPopup.isShowing());
        // Picks the second card; the popup's ranking is set once the server has answered.
        home.luckyPopup.item2Layout.performClick();
        waitFor(() -> home.luckyPopup.ranking != null);
        // ranking.result is an index into R.array.lucky_type, so the toast names the prize drawn.
        String prize = app().getResources().getStringArray(R.array.lucky_type)[home.luckyPopup.ranking.result];
        assertEquals(text(R.string.lucky_todayed) + " 【" + prize + "】", ShadowToast.getTextOfLatestToast());
        // The unpicked first card shows the not-selected text.
        assertEquals(text(R.string.lucky_item_nosel), home.luckyPopup.item1Text.getText().toString());

        // later the same day: the popup shows today's result without a pick
        HomeFragment again = home();
        tapCategory(again, -1);
        waitFor(() -> again.luckyPopup.ranking != null);
        // On the second opening, card 2 shows today's prize and the title says today's draw is
        // done.
        assertEquals(prize, again.luckyPopup.item2Text.getText().toString());
        assertEquals(text(R.string.lucky_todayed), again.luckyPopup.titleView.getText().toString());
    }

    @Test
    public void stripOpensDistributionZonesRecipesAndChat() {
        signIn("home-h12");
        HomeFragment home = home();
        // The distribution entry starts DistribActivity with the signed-in user's id under "uid".
        tapCategory(home, -2);
        Intent intent = next();
        assertEquals(DistribActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app().user.id, intent.getIntExtra("uid", 0));

        // Each entry starts ZonesActivity with its own type: 4 for pre-buy, 3 for new users, 0 for
        // the column list.
        home.prepbuyEntry.performClick();
        intent = next();
        assertEquals(ZonesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("type", -1));
        home.newuserMoreText.performClick();
        assertEquals(3, next().getIntExtra("type", -1));
        home.columnMoreLayout.performClick();
        assertEquals(0, next().getIntExtra("type", -1));

        // The chat button starts ChatActivity with the key "goods_data" present but holding null,
        // since no goods is in view.
        home.chatButton.performClick();
        intent = next();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getExtras().containsKey("goods_data"));
        assertNull(intent.getSerializableExtra("goods_data"));

        // The left recipe tile switches to page 3 with classify index 3 and type index 0.
        home.cookeryLeftImage.performClick();
        assertEquals(3, main.currentPage);
        CookeryFragment cookery = (CookeryFragment) main.pages[3];
        waitFor(() -> cookery.getView() != null);
        assertEquals(3, cookery.classifyIndex);
        assertEquals(0, cookery.typeIndex);
    }

    @Test
    public void recipeTilesShowTheirThemeEachTime() {
        HomeFragment home = home();
        home.cookeryRightBottomImage.performClick(); // 人群, 女性
        CookeryFragment cookery = (CookeryFragment) main.pages[3];
        // Waits for the cookery view and for its load to finish before reading the indexes.
        waitFor(() -> cookery.getView() != null && !cookery.loading);
        assertEquals(4, cookery.classifyIndex);
        assertEquals(1, cookery.typeIndex);
        main.menuItems[0].performClick();
        home.cookeryRightTopImage.performClick(); // 类别, 煲汤
        waitFor(() -> !cookery.loading);
        assertEquals(0, cookery.classifyIndex);
        assertEquals(5, cookery.typeIndex);
        // the user's own choice stays over a plain tab switch
        cookery.typesScroll.container.getChildAt(2).performClick();
        // Switching to home and back to the cookery tab does not bring back the tile's theme; the
        // type the user picked, 2, remains.
        main.menuItems[0].performClick();
        main.menuItems[3].performClick();
        assertEquals(0, cookery.classifyIndex);
        assertEquals(2, cookery.typeIndex);
    }

    @Test
    public void guestIsSentToLogin() {
        HomeFragment home = home();
        // The login text and the chat entry both send a guest to LoginActivity.
        int[] views = {R.id.home_tv_login, R.id.home_lyo_chat};
        for (int v : views) {
            home.rootView.findViewById(v).performClick();
            assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        }
        // The distribution entry and a card's buy button do too, each starting one LoginActivity
        // that next() takes.
        tapCategory(home, -2);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        tapCard(home.fallAdapterLeft, 0, R.id.goods_sale_button);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }
}
