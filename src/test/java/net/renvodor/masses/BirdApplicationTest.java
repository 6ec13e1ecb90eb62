/*
 * Checks BirdApplication as Robolectric builds it from the manifest. The tests cover its API
 * client and fixed tables, how its login, region and goods requests repeat under withEmptyAnswers,
 * and the height applyItemLayout gives a view without layout params.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

/** The application class named by the manifest starts and loads its fixed tables. */
public class BirdApplicationTest extends ShopTestBase {
    @Test
    public void applicationFromManifestLoadsItsTables() {
        BirdApplication app = app();
        assertNotNull(app.apiClient);
        assertEquals(27, app.goodsUnits.length);
        assertEquals(8, app.freshnessTypes.length);
        assertEquals(9, app.cookeryGroups.length);
        for (int i = 0; i < app.cookeryGroups.length; i++) {
            assertNotNull(app.cookeryItems[i]);
        }
    }

    @Test
    public void emptyAnswersAreRetriedThenFail() {
        withEmptyAnswers(() -> {
            int[] got = {0};
            app().loginApp(null, "u-empty", "o-empty", 0, (code, a, o) -> got[0] = code);
            // The test expects /login_app to be called four times before the callback's code is
            // checked.
            waitForCalls(4, "/login_app");
            waitFor(() -> got[0] == 44); // not the empty reply's own code
            // answered is cleared before each request, so the next waitForCalls counts only that
            // request's calls.
            answered.clear();
            app().fetchRegionData(null, 0, 0, (code, a, o) -> got[0] = code);
            waitForCalls(65, "/region_data");
            answered.clear();
            app().fetchGoodsData(1, null, new org.json.JSONArray().put(999999), 0, null, null, null);
            waitForCalls(65, "/goods_datas");
        });
    }

    @Test
    public void itemLayoutOfAViewWithoutLayoutParams() {
        afterSplash();
        View bar = new View(app());
        int height = app().applyItemLayout(bar, 0);
        // The expected height is 32 dp scaled by the display density, plus the view's top and
        // bottom padding. At density 2.0 with no padding that is 64.
        assertEquals((int) (32 * app().displayMetrics.density) + bar.getPaddingTop() + bar.getPaddingBottom(), height);
    }
}
