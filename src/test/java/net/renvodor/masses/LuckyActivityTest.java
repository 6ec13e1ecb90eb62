/*
 * Tests LuckyActivity, which lists a user's lucky-draw prizes by tab, against the test server.
 * prizesShowByTab first makes fresh users draw until one wins goods, then opens the screen for
 * that user and walks its tabs. The other tests check the screen with a failing server and with an
 * answer holding no prizes. A prize's shown name is the entry of R.array.lucky_type at the draw's
 * result index.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My lucky-draw prizes by tab, opened from the Me screen with the user's id. */
public class LuckyActivityTest extends ShopTestBase {
    @Test
    public void prizesShowByTab() {
        int result = 0;
        // Each pass signs in a new user, "lk1-0", "lk1-1" and so on, whose draw of the day is
        // still open. The loop ends only once a draw returns 4 or more, the results that win
        // goods.
        for (int n = 0; result < 4; n++) { // today's draw of a new user until it wins goods
            int uid = signIn("lk1-" + n).id;
            result = post("/lucky_result_add", "uid", uid, "region_id", app().region.id, "position", 1)
                    .optJSONObject("data").optInt("result");
        }
        // The uid is that of the last user signed in, whose draw won.
        LuckyActivity a = open(LuckyActivity.class, new Intent().putExtra("uid", app().user.id));
        waitFor(() -> a.adapter != null);
        assertEquals(1, a.adapter.getCount());
        View row = a.adapter.getView(0, null, a.ordersList);
        // The row's name is the lucky_type entry at the winning result.
        String prize = app().getResources().getStringArray(R.array.lucky_type)[result];
        assertEquals(prize, ((TextView) row.findViewById(R.id.lucky_tv_name)).getText().toString());
        assertEquals("待发放", ((TextView) row.findViewById(R.id.lucky_tv_state)).getText().toString());
        // The not-exchanged tab still shows the one prize; the delivered tab shows none and the
        // empty layout.
        a.tvFlagNotExch.performClick();
        waitFor(() -> a.items.size() == 1 && a.emptyLayout.getVisibility() == View.GONE);
        a.tvFlagDeliver.performClick();
        assertEquals(0, a.ordersList.getCount()); // the list is told of the cleared rows before the answer comes
        waitFor(() -> a.emptyLayout.getVisibility() == View.VISIBLE);
        assertEquals(0, a.adapter.getCount());
    }

    @Test
    public void serverDownShowsNoPrizesAndAnError() {
        signIn("lk1b");
        withServerFailing(() -> {
            ShadowToast.reset();
            LuckyActivity a = open(LuckyActivity.class, new Intent());
            waitFor(() -> a.adapter != null); // after three tries
            assertEquals(View.VISIBLE, a.emptyLayout.getVisibility());
            assertEquals(app().getString(R.string.server_data_error), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void answerWithoutPrizeNamesShowsNoPrizes() {
        signIn("lk1c");
        // A valid answer with an empty datas list leaves the list empty.
        withAnswers("{\"result\":0,\"datas\":[]}", () -> {
            LuckyActivity a = open(LuckyActivity.class, new Intent());
            waitFor(() -> a.adapter != null);
            assertEquals(View.VISIBLE, a.emptyLayout.getVisibility());
        });
    }
}
