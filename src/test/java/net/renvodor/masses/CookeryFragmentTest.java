/*
 * Robolectric tests of the recipes tab, driving its group and type filters, paging, search
 * history, difficulty sort, the menu selection and the hand-over to a recipe. Each test signs in
 * and opens the tab through openRecipes on a fresh main activity. Loads are asynchronous and the
 * tab's loading flag marks them, so each tap is followed by a wait on it. names turns a list into
 * its ids so the lists can be compared as strings.
 */
package net.renvodor.masses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.data.Cookery;
import app.net.http.AppUtils;
import app.ui.CookeryFragment;

/** The recipes tab (CookeryFragment). */
public class CookeryFragmentTest extends RecipeTestBase {

    /**
     * Ids each followed by a comma, so recipes 2, 5 and 7 give "2,5,7," and an empty list gives
     * "".
     */
    static String names(java.util.List<Cookery> list) {
        StringBuilder b = new StringBuilder();
        for (Cookery c : list) {
            b.append(c.id).append(',');
        }
        return b.toString();
    }

    @Test
    public void browsesByGroupAndTypeWithPaging() {
        signIn("u-p1");
        CookeryFragment f = openRecipes(openMain());
        // One child per group button.
        assertEquals(9, f.classifyScroll.container.getChildCount());
        assertEquals("2,5,7,", names(f.cookeryList)); // group 0 "类别", type 0
        // the first row of column one has a layout of its own, also when rows are recycled
        View first = f.columnOneAdapter.getView(0, null, f.columnOneList);
        View next = f.columnOneAdapter.getView(1, first, f.columnOneList);
        assertTrue(next.getPaddingTop() < first.getPaddingTop());
        assertEquals(first.getPaddingTop(), f.columnOneAdapter.getView(0, next, f.columnOneList).getPaddingTop());
        // group 3 (cuisine), type 1
        f.classifyScroll.container.getChildAt(3).performClick();
        waitFor(() -> !f.loading);
        f.typesScroll.container.getChildAt(1).performClick();
        waitFor(() -> !f.loading);
        assertEquals("2,3,6,", names(f.cookeryList));
        // pages of two: the end of the scroll asks for the next page while every page came back full
        f.pageCount = 2;
        f.classifyScroll.container.getChildAt(0).performClick();
        waitFor(() -> !f.loading);
        assertEquals("2,5,", names(f.cookeryList));
        f.scrollView.onScrollChanged(0, 10, 0, 0);
        // The scroll's end loads page 2 with the third recipe.
        waitFor(() -> !f.loading && f.cookeryList.size() == 3);
        f.scrollView.onScrollChanged(0, 20, 0, 10);
        // Page 2 came back with 1 of 2, so the next scroll asks for nothing and page stays 2.
        assertEquals(2, f.page);
        assertEquals(View.VISIBLE, f.scrollView.getVisibility());
    }

    @Test
    public void failedLoadLeavesTheTabWorking() {
        signIn("u-p1f");
        CookeryFragment f = openRecipes(openMain());
        withServerDown(() -> {
            f.typesScroll.container.getChildAt(1).performClick();
            waitFor(() -> !f.loading); // the load ends after three tries
        });
        f.typesScroll.container.getChildAt(2).performClick(); // the server answers again
        waitFor(() -> !f.loading);
        assertEquals("1,", names(f.cookeryList)); // group 0, type 2
    }

    @Test
    public void searchesAndKeepsHistory() {
        signIn("u-p2");
        CookeryFragment f = openRecipes(openMain());
        f.searchLayout.performClick();
        assertTrue(f.searchDialog.isShowing());
        f.searchDialog.keyInput.setText("青菜");
        f.searchDialog.searchButton.performClick();
        waitFor(() -> !f.loading);
        assertFalse(f.searchDialog.isShowing());
        assertEquals("5,", names(f.cookeryList));
        // The search term is kept in cookery_search.json under "searched" and shows first in the
        // history the next time the dialog opens.
        assertEquals("[\"青菜\"]", AppUtils.readJsonFromFile(app(), "cookery_search.json").optJSONArray("searched").toString());
        // nothing found shows the empty sign
        f.searchLayout.performClick();
        assertEquals("青菜", ((TextView) f.searchDialog.historyItems.getChildAt(0)).getText().toString());
        f.searchDialog.keyInput.setText("火锅");
        f.searchDialog.searchButton.performClick();
        waitFor(() -> !f.loading);
        assertEquals(View.VISIBLE, f.noDataLayout.getVisibility());
    }

    @Test
    public void sortsByDifficultyAndAddsToMenu() {
        signIn("u-p3");
        CookeryFragment f = openRecipes(openMain()); // 2 (level 0), 5 (0), 7 (1)
        f.levelText.performClick();
        // The cards alternate between the columns: sorted 2,5,7 puts 2 and 7 in column one and 5
        // in column two.
        assertEquals("2,7,5,", names(f.columnOneAdapter.items) + names(f.columnTwoAdapter.items));
        f.levelText.performClick(); // hard first
        // Hard first gives 7,2,5, split as 7 and 5 in column one and 2 in column two.
        assertEquals("7,5,2,", names(f.columnOneAdapter.items) + names(f.columnTwoAdapter.items));
        f.levelText.performClick(); // loaded order again
        assertEquals(2, f.columnOneAdapter.items.get(0).id);
        // Add buttons on the cards
        card(f.columnOneList, 0).findViewById(R.id.cookery_tv_add).performClick();
        card(f.columnTwoList, 0).findViewById(R.id.cookery_tv_add).performClick();
        card(f.columnOneList, 0).findViewById(R.id.cookery_tv_add).performClick();
        // The third tap repeats the first card, yet the count stays at two, so a recipe is kept
        // once.
        assertEquals(2, f.selectedItems.size());
        assertEquals("2", f.selectedCountText.getText().toString());
        assertEquals(app().getString(R.string.cookery_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestGoesToLoginForMenuAndSecondColumn() {
        signIn("u-p5");
        MainActivity main = openMain();
        CookeryFragment f = openRecipes(main);
        app().user = null; // signed out
        card(f.columnTwoList, 0).findViewById(R.id.cookery_tv_add).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        f.menuLayout.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The menu popup is never created for a guest.
        assertNull(f.menuPopup);
    }

    @Test
    public void opensRecipeAndItsCartResultOpensCartTab() {
        signIn("u-p6");
        MainActivity main = openMain();
        CookeryFragment f = openRecipes(main);
        f.columnTwoList.performItemClick(card(f.columnTwoList, 0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Row 0 of column two is recipe 5, passed as the serializable "cookery" extra.
        assertEquals(5, ((Cookery) started.intent.getSerializableExtra("cookery")).id);
        CookeryActivity detail = Robolectric.buildActivity(CookeryActivity.class, started.intent).setup().get();
        detail.findViewById(R.id.cookery_lyo_shopcart).performClick();
        assertTrue(detail.isFinishing());
        Intent result = shadowOf(detail).getResultIntent();
        // The finishing recipe's result is handed to main as the system would deliver it; main
        // then switches to page 2.
        shadowOf(main).receiveResult(started.intent, shadowOf(detail).getResultCode(), result);
        waitFor(() -> main.currentPage == 2);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }
}
