/*
 * Opens CouponActivity with the user's id and checks its list per tab against coupons set up on
 * the server. signInWithAUsedCoupon posts to the coupon endpoints directly, so that the not-used
 * tab and the used tab each hold one coupon. The tests then check switching between tabs, a tab
 * switch that overtakes an earlier answer, the redirect of a guest to login, and what the screen
 * shows after failed requests.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My coupons by tab, opened from the Me screen with the user's id. */
public class CouponActivityTest extends ShopTestBase {
    CouponActivity open(int uid) {
        return open(CouponActivity.class, new Intent().putExtra("uid", uid));
    }

    /** Signs in, takes the new-user coupons and uses the first of them; returns the user's id. */
    int signInWithAUsedCoupon(String unionid) {
        int uid = signIn(unionid).id, region = app().region.id;
        post("/coupon_get_new", "region_id", region, "uid", uid);
        // Flag 0 asks for unused coupons. The first one's id is then updated to flag 1, which
        // moves it to the used tab and leaves one unused.
        JSONArray got = post("/coupon_datas", "region_id", region, "uid", uid, "flag", 0).optJSONArray("datas");
        post("/coupon_update", "region_id", region, "uid", uid, "coupon_id", got.optJSONObject(0).optInt("id"), "flag", 1);
        return uid;
    }

    @Test
    public void couponsShowByTab() {
        int uid = signInWithAUsedCoupon("cp1");
        CouponActivity a = open(uid);
        // couponAdapter stays null until the first answer is handled, so a non-null adapter marks
        // the end of the first load.
        waitFor(() -> a.couponAdapter != null);
        assertEquals(1, a.couponAdapter.getCount());
        View row = a.couponAdapter.getView(0, null, a.couponListView);
        assertEquals("新人券", ((TextView) row.findViewById(R.id.coupon_tv_type)).getText().toString());
        a.usedFlagView.performClick();
        // Both conditions are needed: the previous tab also had one coupon, so the count alone
        // could match before the used tab's answer arrives.
        waitFor(() -> a.couponAdapter.getCount() == 1 && a.noDataLayout.getVisibility() == View.GONE);
        a.timeoutFlagView.performClick();
        waitFor(() -> a.noDataLayout.getVisibility() == View.VISIBLE);
        assertEquals(0, a.couponAdapter.getCount());
    }

    @Test
    public void switchingTabsBeforeTheAnswerShowsOnlyTheLastTab() throws Exception {
        int uid = signInWithAUsedCoupon("cp1c");
        CouponActivity a = open(uid);
        waitFor(() -> a.couponAdapter != null);
        a.usedFlagView.performClick();
        // Two requests are now in flight. The wait, the pause and the looper idle let both answers
        // be handled, so the check proves that the used tab's answer cannot replace the not-used
        // list, whichever answer comes last.
        a.notUsedFlagView.performClick(); // and back before the used tab's answer came
        waitFor(() -> a.loadingContainer.getVisibility() == View.GONE);
        waitMillis(300); // both answers are in
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.couponAdapter.getCount());
        assertEquals(0, a.couponAdapter.items.get(0).flag);
    }

    @Test
    public void guestIsSentToLogin() {
        app().user = null;
        CouponActivity a = open(0);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDownShowsNoCouponsAndAnError() {
        int uid = signIn("cp1b").id;
        // Every try fails inside withServerFailing. The toasts are reset so that the latest toast
        // comes from this load, and the adapter appears only after the tries give up, together
        // with the empty layout and the data-error toast.
        withServerFailing(() -> {
            ShadowToast.reset();
            CouponActivity a = open(uid);
            waitFor(() -> a.couponAdapter != null); // after three tries
            assertEquals(View.VISIBLE, a.noDataLayout.getVisibility());
            assertEquals(app().getString(R.string.server_data_error), ShadowToast.getTextOfLatestToast());
        });
    }
}
