/*
 * Drives the saved-recipes screen through Robolectric. Each test signs a user in, opens the main
 * activity, reaches the screen through the Me tab's cookery item, and builds the activity from the
 * intent that click started. Recipes are saved with app().addCookery, and the tests then poll the
 * server's /cookerys_datas list until it holds them, because the screen can only show what the
 * server already returns. The checks cover the two-column adapters, filtering by type, putting a
 * recipe on the menu and buying its goods through CookeryPopup, and the loading view while detail
 * requests fail and are retried.
 */
package net.renvodor.masses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.popup.CookeryPopup;

/** My saved recipes (CookeryMysActivity), opened from the Me tab. */
public class CookeryMysActivityTest extends RecipeTestBase {

    /**
     * Page 4 builds its root view asynchronously, so the wait must finish before the cookery item
     * can be found and clicked. A controller is returned rather than a built activity, which lets
     * each caller choose when setup runs; the guest case relies on that to check the redirect that
     * setup causes.
     */
    ActivityController<CookeryMysActivity> open(MainActivity main) {
        main.findViewById(R.id.txv_menu_my).performClick();
        waitFor(() -> main.pages[4] != null && main.pages[4].rootView != null);
        main.pages[4].rootView.findViewById(R.id.my_lyo_item_cookery).performClick();
        return Robolectric.buildActivity(CookeryMysActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void showsSavedRecipesByType() {
        signIn("u-mr1");
        MainActivity main = openMain();
        CookeryMysActivity a = open(main).setup().get();
        // The first instance loads before anything is saved, so once loading ends the empty-data
        // layout must be visible.
        waitFor(() -> a.loadingContainer.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.noDataLayout.getVisibility());
        app().addCookery(3); // saved elsewhere
        app().addCookery(5);
        app().addCookery(7);
        // addCookery answers nobody: wait until the server holds the three
        waitFor(() -> post("/cookerys_datas", "uid", app().user.id).optJSONArray("datas").length() == 3);
        // A new instance is built so that its load sees the three recipes now on the server;
        // instance a is not reloaded.
        CookeryMysActivity b = open(main).setup().get();
        waitFor(() -> b.cookeryDatas.size() == 3);
        // The three recipes are split over the two columns as two and one.
        assertEquals(2, b.column1Adapter.getCount());
        assertEquals(1, b.column2Adapter.getCount());
        // "all" and the types of group 0; type 0 holds 5 and 7
        b.typesScrollView.container.getChildAt(1).performClick();
        assertEquals(2, b.column1Adapter.getCount() + b.column2Adapter.getCount());
        // a guest goes to login
        app().user = null;
        open(main).setup();
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buildsMenuAndBuys() throws Exception {
        signIn("u-mr2");
        app().addCookery(2);
        waitFor(() -> post("/cookerys_datas", "uid", app().user.id).optJSONArray("datas").length() == 1);
        MainActivity main = openMain();
        CookeryMysActivity a = open(main).setup().get();
        waitFor(() -> a.cookeryDatas.size() == 1);
        // Tapping add on the first card puts that recipe on the menu, and the badge shows the
        // count.
        card(a.column1ListView, 0).findViewById(R.id.cookery_tv_add).performClick();
        assertEquals("1", a.menuCountView.getText().toString());
        // Opening the menu fills a.menuDialog. Tapping buy shows the goods panel only after the
        // goods answer arrives. Tapping the cart button then posts the goods, and the wait polls
        // the server cart until it holds the one entry.
        a.menuLayout.performClick();
        CookeryPopup popup = a.menuDialog;
        popup.buyText.performClick();
        waitFor(() -> popup.goodsPanel.getVisibility() == View.VISIBLE);
        popup.shopcartText.performClick();
        waitFor(() -> serverCart().length() == 1);
    }

    @Test
    public void detailsKeepLoadingWhileRetried() {
        signIn("u-mr3");
        app().addCookery(3);
        waitFor(() -> post("/cookerys_datas", "uid", app().user.id).optJSONArray("datas").length() == 1);
        CookeryMysActivity a = open(openMain()).setup().get();
        waitFor(() -> a.cookeryDatas.size() == 1);
        // Only the requests inside this block meet the down server; the list loaded above is not
        // affected.
        withServerDown(() -> {
            a.fetchCookeryDetails(new JSONArray().put(3), 0); // the details again, as a resume asks
            // the first failed answer alone: the retry it sends keeps the loading view
            waitForTaskByTask(() -> ShadowToast.showedToast(app().getString(R.string.server_try_again)));
            assertEquals(View.VISIBLE, a.loadingContainer.getVisibility());
            waitFor(() -> app().getString(R.string.server_data_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, a.loadingContainer.getVisibility());
        });
    }
}
