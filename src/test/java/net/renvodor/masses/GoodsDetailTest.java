/*
 * Checks GoodsActivity as it is opened from a row of the category tab. openGoods signs in, opens
 * the tab, picks a category when the index is not 0, taps a row's icon and builds the activity
 * from the started intent. It then waits until a grade is selected, which marks the detail as
 * loaded. The tests cover the detail's contents, choosing a grade and its stock, the buy popup's
 * quantity limits and cart add, buy now, behaviour while the server is down, sharing, customer
 * service and leaving. returnToTab hands the finished detail's result code and intent back to
 * MainActivity, so tests can check which page it switches to.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.utils.ILog;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.data.Goods;
import app.data.GoodsSummary;
import app.ui.CategoryFragment;

/** The goods detail screen, opened from a row of the category tab. */
public class GoodsDetailTest extends HomeTestBase {
    /**
     * Both values are kept so that returnToTab can deliver the detail's result against the intent
     * that started it.
     */
    CategoryFragment tab;
    Intent started;

    /** Opens the category tab, its category at catIndex and the detail of the row at position. */
    GoodsActivity openGoods(String user, int catIndex, int position) {
        signIn(user);
        tab = CategoryTabTest.openTab(app());
        // Category 0 is the one the tab shows when it opens, so only other indexes are clicked.
        // The wait covers that category's goods load.
        if (catIndex > 0) {
            tab.categoryListView.performItemClick(tab.categoryListView.getChildAt(catIndex), catIndex, catIndex);
            waitFor(() -> tab.categoryIndex == catIndex && tab.loadEnabled);
        }
        CategoryTabTest.row(tab, position, R.id.goods_img_icon).performClick();
        started = shadowOf(tab.getActivity()).getNextStartedActivity();
        GoodsActivity ga = Robolectric.buildActivity(GoodsActivity.class, started).setup().get();
        waitFor(() -> ga.selectedGrade != null);
        return ga;
    }

    /** The detail's result as the category tab receives it. */
    MainActivity returnToTab(GoodsActivity ga) {
        waitFor(ga::isFinishing);
        MainActivity main = (MainActivity) tab.getActivity();
        // The result code and intent are delivered to main as the answer to the exact intent that
        // started the detail.
        shadowOf(main).receiveResult(started, shadowOf(ga).getResultCode(), shadowOf(ga).getResultIntent());
        return main;
    }

    String nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void detailShowsGradesGiftsServicesAndRecipes() {
        // Row 0 of category 3 has one grade, gifts, services and a recipe. The wait for the recipe
        // section makes sure its answer is in before anything is asserted.
        GoodsActivity ga = openGoods("goods-detail", 3, 0);
        waitFor(() -> ga.lyoCookerys.getVisibility() == View.VISIBLE);
        assertEquals("鲈鱼 一条约1斤", ga.tvTopName.getText().toString());
        assertEquals("25", ga.tvPriceUnit.getText().toString());
        assertEquals(1, ga.bannerAdapter.getRealCount());
        assertEquals(1, ga.gradeLayout.getChildCount());
        assertEquals("珠三角养殖鲈鱼，鲜活配送。", ga.tvContent.getText().toString().trim());
        assertEquals(View.VISIBLE, ga.lyoGifts.getVisibility());
        assertEquals(1, ga.giftAdapter.getCount());
        assertEquals(View.VISIBLE, ga.lyoProcesses.getVisibility());
        assertEquals(1, ga.processeAdapter.getCount());
        assertEquals(1, ga.cookeryAdapter.getCount());
        assertEquals(View.GONE, ga.imgState.getVisibility());
    }

    @Test
    public void goodsWithoutGradeCloses() throws Exception {
        signIn("goods-nograde");
        // This Goods is built from a bare summary. Opening it must end with the no-grade toast and
        // the activity finishing.
        Goods gift = new Goods(new GoodsSummary(new JSONObject("{\"id\":903,\"name\":\"姜葱一份\",\"icon\":\"g903.jpg\"}")));
        GoodsActivity ga = open(GoodsActivity.class, new Intent().putExtra("goods", gift));
        waitFor(ga::isFinishing);
        assertEquals(app().getString(R.string.goods_no_grade), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailClosesWhenTheServerDoesNotAnswer() throws Exception {
        signIn("goods-down");
        afterSplash();
        Intent open = new Intent(app(), GoodsActivity.class)
                .putExtra("goods", new Goods(new GoodsSummary(new JSONObject("{\"id\":101,\"name\":\"上海青\"}"))));
        withServerFailing(() -> {
            ShadowToast.reset();
            // The activity is built inside withServerFailing, so every detail request fails and
            // the activity finishes with the data-error toast.
            GoodsActivity ga = Robolectric.buildActivity(GoodsActivity.class, open).setup().get();
            waitFor(ga::isFinishing); // after the code's three tries
            assertEquals(app().getString(R.string.server_data_error), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void chooseGradeShowsItsStock() {
        // Row 1 of category 2 has two grades, and the second is out of stock. Selecting it marks
        // it selected and shows the state image, and add-to-cart then toasts that it is empty
        // without ever creating buyPopup.
        GoodsActivity ga = openGoods("goods-grade", 2, 1);
        assertEquals(2, ga.gradeLayout.getChildCount());
        assertEquals(View.GONE, ga.imgState.getVisibility());
        TextView second = (TextView) ga.gradeLayout.getChildAt(1);
        second.performClick();
        assertEquals("土鸡蛋 三十枚装", ga.selectedGrade.name);
        assertTrue(second.isSelected());
        assertEquals(View.VISIBLE, ga.imgState.getVisibility());
        ga.tvShopcartAdd.performClick();
        assertEquals(app().getString(R.string.goods_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ga.buyPopup);
    }

    @Test
    public void addChosenGradeWithQuantity() {
        GoodsActivity ga = openGoods("goods-buy", 3, 0);
        // At ¥25.8 each, two adds make 3 × 25.8 = 77.4. A third add is refused at the limit of 3.
        // Minus taps go 3, 2, 1, and the third is refused at the minimum of 1.
        ga.tvShopcartAdd.performClick();
        assertTrue(ga.buyPopup.isShowing());
        assertEquals("¥25.8", ga.buyPopup.priceView.getText().toString());
        ga.buyPopup.addView.performClick();
        ga.buyPopup.addView.performClick();
        assertEquals("¥77.4", ga.buyPopup.priceView.getText().toString());
        ga.buyPopup.addView.performClick();
        assertEquals("每单限购3.0条", ShadowToast.getTextOfLatestToast());
        ga.buyPopup.descView.performClick();
        ga.buyPopup.descView.performClick();
        ga.buyPopup.descView.performClick();
        assertEquals("最少购买1.0条", ShadowToast.getTextOfLatestToast());
        ga.buyPopup.shopcartAddView.performClick();
        waitFor(() -> !ga.buyPopup.isShowing());
        assertEquals(app().getString(R.string.shopcart_data_ok), ShadowToast.getTextOfLatestToast());

        // Once signed out, the same add button sends the user to login.
        app().user = null;
        ga.tvShopcartAdd.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(ga));
    }

    @Test
    public void addingThatFailsSaysSoAndStays() {
        GoodsActivity ga = openGoods("goods-buy-down", 3, 0);
        ga.tvShopcartAdd.performClick();
        ShadowToast.reset();
        // showedToast is used rather than the latest toast because failed pictures also show
        // toasts. A failed add must never show the success toast, and the popup must stay open.
        withServerDown(() -> {
            ga.buyPopup.shopcartAddView.performClick();
            waitFor(() -> ShadowToast.showedToast(app().getString(R.string.shopcart_data_error))); // pictures that fail have toasts of their own
        });
        assertFalse(ShadowToast.showedToast(app().getString(R.string.shopcart_data_ok)));
        assertTrue(ga.buyPopup.isShowing());
        ShadowToast.reset();
        // Buy now fails the same way and must not finish the detail.
        withServerDown(() -> { // buy now
            ga.tvBuyNow.performClick();
            waitFor(() -> ShadowToast.showedToast(app().getString(R.string.shopcart_data_error)));
        });
        assertFalse(ga.isFinishing());
    }

    @Test
    public void buyNowOpensTheCartWithOnlyThatItemChecked() {
        signIn("goods-now");
        // Another goods is put in the cart first, so the cart ends up with two items. Buy now
        // finishes the detail, its result switches main to page 2, and only items of the bought
        // grade's group are expanded.
        app.ui.HomeFragment home = home(); // buy now from a home card: the cart opens with it checked
        Goods other = home.fallAdapterRight.items.get(0);
        // added starts at −1, so the wait passes only once the callback reports 0.
        int[] added = {-1};
        app().addToCart(other, other.saleStep, (r, a, o) -> added[0] = r); // already in the cart
        waitFor(() -> added[0] == 0);
        tapCard(home.fallAdapterLeft, 0, R.id.goods_img_icon);
        started = next();
        GoodsActivity ga = Robolectric.buildActivity(GoodsActivity.class, started).setup().get();
        waitFor(() -> ga.selectedGrade != null);
        ga.tvBuyNow.performClick();
        waitFor(ga::isFinishing);
        shadowOf(main).receiveResult(started, shadowOf(ga).getResultCode(), shadowOf(ga).getResultIntent());
        assertEquals(2, main.currentPage);
        app.ui.ShopcartFragment cart = (app.ui.ShopcartFragment) main.pages[2];
        waitFor(() -> cart.cartAdapter != null && cart.cartAdapter.items.size() == 2);
        for (Goods g : cart.cartAdapter.items) {
            assertEquals(g.groupId == ga.selectedGrade.groupId, g.expanded);
        }
    }

    @Test
    public void cartButtonsBeforeTheGradesLoad() {
        signIn("goods-early");
        tab = CategoryTabTest.openTab(app());
        CategoryTabTest.row(tab, 0, R.id.goods_img_icon).performClick();
        Intent intent = shadowOf(tab.getActivity()).getNextStartedActivity();
        // With the server down the grades never arrive, so both buttons do nothing: no popup is
        // created and the result stays canceled.
        withServerDown(() -> { // the grades are still on their way
            GoodsActivity early = Robolectric.buildActivity(GoodsActivity.class, intent).setup().get();
            early.tvShopcartAdd.performClick();
            early.tvBuyNow.performClick();
            assertNull(early.buyPopup);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(early).getResultCode()); // not sent to the cart (the failed grades may close it)
        });
        // A detail that loads normally is then used to check that a signed-out buy now sends the
        // user to login.
        GoodsActivity ga = openGoods("goods-early", 0, 0);
        app().user = null;
        ga.tvBuyNow.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(ga));
    }

    @Test
    public void goToTheCart() {
        // As a guest, the cart button goes to login. Once signed in, it finishes the detail with a
        // result that switches main to page 2.
        GoodsActivity ga = openGoods("goods-cart", 0, 1);
        app().user = null;
        ga.lyoShopcart.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(ga));
        signIn("goods-cart");
        ga.lyoShopcart.performClick();
        assertEquals(2, returnToTab(ga).currentPage);
    }

    @Test
    public void shareToWeChat() throws Exception {
        GoodsActivity ga = openGoods("goods-share", 0, 0);
        List<String> sdk = new ArrayList<>();
        // The WeChat SDK's error log is routed into a list, because a sendReq failure entry shows
        // that the request reached the SDK. The logger is set back to null right after.
        Log.setLogImpl(new ILog() {
            public void v(String tag, String msg) {}
            public void d(String tag, String msg) {}
            public void i(String tag, String msg) {}
            public void w(String tag, String msg) {}
            public void e(String tag, String msg) {
                sdk.add(msg);
            }
        });
        ga.lyoShare.performClick();
        // WeChat is not installed: the SDK refuses the request the app hands it.
        waitFor(() -> sdk.toString().contains("sendReq failed"));
        Log.setLogImpl(null);
        assertTrue(ShadowLog.getLogsForTag("GoodsActivity").toString()
                .contains("share_data=" + app().region.id + "|101|1001|" + app().user.id));
        withServerDown(() -> { // no cover picture: nothing is shared
            ga.lyoShare.performClick();
            waitFor(() -> app().getString(R.string.distrib_share_cover_fail).equals(ShadowToast.getTextOfLatestToast()));
        });

        app().user = null;
        ga.lyoShare.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(ga));
    }

    @Test
    public void askCustomerServiceAboutTheGoods() {
        GoodsActivity ga = openGoods("goods-chat", 0, 0);
        // The chat intent must carry the whole goods as its goods_data extra, checked here by its
        // id.
        ga.lyoService.performClick();
        Intent chat = shadowOf(ga).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(101, ((Goods) chat.getSerializableExtra("goods_data")).id);

        app().user = null;
        ga.lyoService.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(ga));
    }

    @Test
    public void leaveWithoutResult() {
        GoodsActivity ga = openGoods("goods-leave", 0, 0);
        // Back finishes the detail with a canceled result, and main stays on the category tab,
        // page 1.
        ga.rlyoNaviBack.performClick();
        MainActivity main = returnToTab(ga);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ga).getResultCode());
        assertEquals(1, main.currentPage);
    }
}
