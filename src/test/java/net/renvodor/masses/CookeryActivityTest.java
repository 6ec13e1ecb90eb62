/*
 * Robolectric tests of the recipe screen: each test signs in, opens the recipes tab on a main
 * activity and taps a card, then drives the CookeryActivity started for result. openRecipe sets
 * main and the app's WeChat profile that saving a recipe needs, and returns once the steps have
 * loaded. The saved state lives on the server, so tests reopen the screen from the same intent and
 * poll cookerys_data through waitForServerSaved. Empty answers and a downed server check that
 * loads are asked again and that the screen gives up with an error.
 */
package net.renvodor.masses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.data.WechatUser;
import app.popup.CookeryPopup;
import app.ui.CookeryFragment;

/** A recipe (CookeryActivity) opened from the recipes tab. */
public class CookeryActivityTest extends RecipeTestBase {

    /**
     * Set by openRecipe, and each test uses the one its own openRecipe call built.
     */
    MainActivity main;

    /** Signs in as the WeChat login does (profile and member), opens the tab and a card there. */
    CookeryActivity openRecipe(String unionid, boolean columnOne, int position) throws Exception {
        signIn(unionid);
        main = openMain();
        // set after the home tab's start, so that its own login can't answer after the test signs out
        app().wechatUser = new WechatUser(new JSONObject().put("unionid", unionid).put("openid", "openid-" + unionid));
        CookeryFragment f = openRecipes(main);
        // Picks the first or the second card column; position is the row within that column.
        android.widget.ListView column = columnOne ? f.columnOneList : f.columnTwoList;
        column.performItemClick(card(column, position), position, position);
        // The recipe is built from the intent the main activity started for result, as the app
        // would launch it.
        CookeryActivity a = Robolectric.buildActivity(CookeryActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // steps is set only when the steps load has finished, so the returned screen is fully
        // loaded.
        waitFor(() -> a.steps != null);
        return a;
    }

    @Test
    public void readsRecipeWithIngredientsAndSteps() throws Exception {
        CookeryActivity a = openRecipe("u-ck1", true, 0); // 清炒上海青
        assertEquals("清炒上海青", a.nameView.getText().toString());
        assertEquals("简单清炒，保留蔬菜原味。", a.contentView.getText().toString().trim());
        assertTrue(a.levelView.getText().toString().startsWith(a.getString(R.string.cookery_level)));
        assertEquals(1, a.goodsAdapter.getCount());
        assertEquals(2, a.steps.size());
        assertEquals("1: 洗菜", a.stepTitleView.getText().toString());
        // The rate is the shown step over all steps: step 1 of 2 is 50%, and turning to index 1
        // gives 100%.
        assertEquals("50%", a.stepRateView.getText().toString());
        a.onPageSelected(1); // the steps banner turns
        assertEquals("100%", a.stepRateView.getText().toString());
        // Not saved yet, so the button offers saving.
        assertEquals(a.getString(R.string.cookery_subscript), a.subscriptView.getText().toString());
        a.naviBackLayout.performClick();
        assertTrue(a.isFinishing());
        // a guest is sent to login by the saved-state check
        app().user = null;
        while (shadowOf(a).getNextStartedActivity() != null) ; // only what b starts counts
        CookeryActivity b = Robolectric.buildActivity(CookeryActivity.class, a.getIntent()).setup().get();
        // Waits until b's asynchronous check has started something, then checks that it is the
        // login.
        waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits until the server holds the recipe as saved or not (cookerys_data). */
    static void waitForServerSaved(CookeryActivity a, boolean saved) {
        // The recipe counts as saved when the data object holds a cookery_id above zero; that is
        // compared with the state the caller expects.
        waitFor(() -> post("/cookerys_data", "cookery_id", a.cookery.id, "uid", app().user.id)
                .optJSONObject("data").optInt("cookery_id") > 0 == saved);
    }

    @Test
    public void savesAndUnsaves() throws Exception {
        CookeryActivity a = openRecipe("u-ck2", true, 0);
        a.subscriptView.performClick();
        assertEquals(a.getString(R.string.cookery_subscripted), a.subscriptView.getText().toString());
        waitForServerSaved(a, true); // the button's post does not wait for its answer
        // the server holds it: a new visit shows it saved
        CookeryActivity b = Robolectric.buildActivity(CookeryActivity.class, a.getIntent()).setup().get();
        waitFor(() -> b.subscriptView.getText().toString().equals(a.getString(R.string.cookery_subscripted)));
        b.subscriptView.performClick();
        assertEquals(a.getString(R.string.cookery_subscript), b.subscriptView.getText().toString());
        waitForServerSaved(a, false);
        CookeryActivity c = Robolectric.buildActivity(CookeryActivity.class, a.getIntent()).setup().get();
        waitFor(() -> c.steps != null);
        assertEquals(a.getString(R.string.cookery_subscript), c.subscriptView.getText().toString());
        // without a WeChat profile the login opens
        app().wechatUser = null;
        c.subscriptView.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buysThisRecipesIngredients() throws Exception {
        CookeryActivity a = openRecipe("u-ck3", true, 1); // 麻婆豆腐
        a.buyNowView.performClick();
        CookeryPopup popup = a.purchaseHelper;
        assertTrue(popup.isShowing());
        popup.buyText.performClick();
        waitFor(() -> popup.goodsPanel.getVisibility() == View.VISIBLE);
        // a goods with several grades (土猪五花肉) opens its own page
        int opened = 0;
        for (int i = 0; i < popup.goodsAdapter.getCount(); i++) {
            // Status 10 marks the goods with several grades. Exactly one such goods must open
            // GoodsActivity, and the other goods open nothing.
            if (popup.goodsAdapter.items.get(i).status == 10) {
                popup.goodsGrid.performItemClick(popup.goodsAdapter.getView(i, null, popup.goodsGrid), i, i);
                assertEquals(GoodsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
                opened++;
            }
        }
        assertEquals(1, opened);
        // The cart button closes the popup, and the goods reach the server cart after it.
        popup.shopcartText.performClick();
        assertFalse(popup.isShowing());
        waitFor(() -> serverCart().length() > 0);
    }

    @Test
    public void emptyAnswersForStepsAndSavedStateAreAskedAgain() throws Exception {
        CookeryActivity a = openRecipe("u-ck1e", true, 0);
        // Both loads are asked four times under empty answers, and the screen stays open instead
        // of closing with an error.
        withEmptyAnswers(() -> {
            CookeryActivity.loadSteps(a, a.cookery.id, 0);
            waitForCalls(4, "/cookery_steps_datas");
            answered.clear();
            CookeryActivity.loadCookeryStatus(a, a.cookery.id, 0);
            waitForCalls(4, "/cookerys_data");
        });
        assertFalse(a.isFinishing());
    }

    @Test
    public void recipeThatCannotLoadClosesWithAnError() throws Exception {
        CookeryActivity a = openRecipe("u-ck1b", true, 0);
        withServerDown(() -> {
            // With the server down the screen closes only after its tries run out, showing
            // server_data_error.
            CookeryActivity b = Robolectric.buildActivity(CookeryActivity.class, a.getIntent()).setup().get();
            waitFor(b::isFinishing); // after three tries
            assertEquals(a.getString(R.string.server_data_error), ShadowToast.getTextOfLatestToast());
        });
    }
}
