/*
 * Exercises the menu popup of the recipes tab. openMenu puts the first card of each column on the
 * menu and opens the popup; showGoods taps buy and waits for the goods panel, which appears only
 * after the goods request answers. The tests check the bounds of the people count, removing a
 * recipe (which also updates the fragment's selection), and putting goods into the server cart.
 * They also call requestGoods directly with a hand-built menu list and id array to see how the
 * popup treats an answer with goods that are not on the menu, and an answer with no list at all.
 */
package net.renvodor.masses;

import static org.junit.Assert.*;

import android.view.View;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.data.GoodsSummary;
import app.popup.CookeryPopup;
import app.ui.CookeryFragment;

/** The menu popup (CookeryPopup) opened from the recipes tab. */
public class CookeryPopupTest extends RecipeTestBase {

    /** Recipes 2 and 5 on the menu, then the menu opened. */
    CookeryPopup openMenu(CookeryFragment f) {
        // Both recipes must be added before menuLayout is clicked, because the popup reads the
        // selection when it opens; that is why its count is 2 right away.
        card(f.columnOneList, 0).findViewById(R.id.cookery_tv_add).performClick();
        card(f.columnTwoList, 0).findViewById(R.id.cookery_tv_add).performClick();
        f.menuLayout.performClick();
        assertTrue(f.menuPopup.isShowing());
        return f.menuPopup;
    }

    void showGoods(CookeryPopup popup) {
        popup.buyText.performClick();
        waitFor(() -> popup.goodsPanel.getVisibility() == View.VISIBLE);
    }

    @Test
    public void buysIngredientsForThePeople() throws Exception {
        signIn("u-q1");
        CookeryPopup popup = openMenu(openRecipes(openMain()));
        // countText counts recipes on the menu, not goods or people.
        assertEquals("2", popup.countText.getText().toString());
        // The people count moves in steps of one and one tap gives 4, so it starts at 3 (see
        // changesPeopleRemovesRecipeAndCloses).
        popup.peopleAddText.performClick(); // 4 people
        showGoods(popup);
        // recipe 2: 上海青 101; recipe 5: 香菇 105, 上海青 101
        assertEquals(2, popup.goodsAdapter.getCount());
        assertEquals("2", popup.selCountText.getText().toString());
        popup.shopcartText.performClick();
        // The success toast and the closed popup are checked without a wait, so both happen on the
        // click itself. The cart entries reach the server later, which is what the wait below
        // polls for.
        assertEquals(app().getString(R.string.shopcart_data_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
        waitFor(() -> serverCart().length() == 2);
        JSONArray cart = serverCart();
        // The order of the server cart is not assumed, so the loop finds goods 101 by its id
        // before checking its count.
        for (int i = 0; i < cart.length(); i++) {
            if (cart.getJSONObject(i).getInt("goods_id") == 101) {
                assertEquals(2.0, cart.getJSONObject(i).getDouble("count"), 0); // ceil(0.3 × 4)
            }
        }
        // the bought recipes are saved for the user
        waitFor(() -> post("/cookerys_datas", "uid", app().user.id, "region_id", app().region.id).optJSONArray("datas").length() == 2);
    }

    @Test
    public void nothingSelectedBuysNothing() throws Exception {
        signIn("u-q1b");
        CookeryPopup popup = openMenu(openRecipes(openMain()));
        showGoods(popup);
        // Each tap passes the adapter's own view for that position, so every goods toggles from
        // selected to unselected.
        for (int i = 0; i < popup.goodsAdapter.getCount(); i++) { // tap each goods off
            popup.goodsGrid.performItemClick(popup.goodsAdapter.getView(i, null, popup.goodsGrid), i, i);
        }
        assertEquals("0", popup.selCountText.getText().toString());
        // With nothing selected, the cart tap only shows the none toast: the popup stays open and
        // the server cart stays empty.
        popup.shopcartText.performClick();
        assertEquals(app().getString(R.string.cookery_goods_none), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        assertEquals(0, serverCart().length());
    }

    @Test
    public void changesPeopleRemovesRecipeAndCloses() {
        signIn("u-q2");
        CookeryFragment f = openRecipes(openMain());
        CookeryPopup popup = openMenu(f);
        popup.peopleAddText.performClick();
        assertEquals("4" + app().getString(R.string.sys_man), popup.peopleCountText.getText().toString());
        // Three minus taps go 4, 3, 2, 1. The fourth tap below is refused, leaving the count at 1
        // and showing the minimum toast.
        for (int i = 0; i < 3; i++) {
            popup.peopleMinusText.performClick();
        }
        assertEquals(1, popup.peopleCount);
        popup.peopleMinusText.performClick();
        assertEquals(1, popup.peopleCount);
        assertEquals(app().getString(R.string.cookery_people_min), ShadowToast.getTextOfLatestToast());
        // remove recipe 2 from the menu
        popup.cookeryAdapter.getView(0, null, popup.cookeryGrid).findViewById(R.id.cookery_tv_remove).performClick();
        assertEquals("1", popup.countText.getText().toString());
        assertEquals("1", f.selectedCountText.getText().toString());
        assertEquals(5, f.selectedItems.get(0).id);
        popup.hideText.performClick();
        assertFalse(popup.isShowing());
    }

    /** Recipe 5's 香菇 (105) as the menu's only goods. */
    static LinkedList<GoodsSummary> mushroomOnly() throws Exception {
        // The JSON carries only id, name and type, which is all requestGoods needs to know which
        // goods belong to the menu.
        LinkedList<GoodsSummary> sumarys = new LinkedList<>();
        sumarys.add(new GoodsSummary(new JSONObject("{\"id\":105,\"name\":\"香菇\",\"type\":0}")));
        return sumarys;
    }

    @Test
    public void goodsAnswerWithGoodsOffTheMenuListsTheMenusOwn() throws Exception {
        signIn("u-q3");
        CookeryPopup popup = openMenu(openRecipes(openMain()));
        // The id array names 101 and 105 while the menu list holds only 105. The panel must list
        // 105 alone and select it, so goods in the answer that are not on the menu are dropped.
        popup.requestGoods(0, mushroomOnly(), new JSONArray().put(101).put(105)); // 101 answers too
        waitFor(() -> popup.goodsPanel.getVisibility() == View.VISIBLE);
        assertEquals(1, popup.goodsAdapter.getCount());
        assertEquals("1", popup.selCountText.getText().toString());
    }

    @Test
    public void goodsAnswerWithoutAListLeavesTheMenu() throws Exception {
        signIn("u-q4");
        CookeryPopup popup = openMenu(openRecipes(openMain()));
        LinkedList<GoodsSummary> menu = mushroomOnly();
        // withAnswers replaces the server's reply with a result that has no list. answered fills
        // once the reply is in, and the half-second wait gives the popup time to handle it. After
        // that the popup must stay open with its goods panel still hidden.
        withAnswers("{\"result\":1}", () -> {
            popup.requestGoods(0, menu, new JSONArray().put(105));
            waitFor(() -> !answered.isEmpty());
            waitMillis(500); // the answer is handled
        });
        assertTrue(popup.isShowing());
        assertEquals(View.GONE, popup.goodsPanel.getVisibility());
    }
}
