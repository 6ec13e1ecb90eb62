/*
 * Checks DistribActivity, the earnings screen: the balance, the referral count, the history loaded
 * page by page, the coupon-exchange popup, the invitation QR code, the WeChat share, the rules
 * page and the cash-out limit. open signs in, builds the activity with that user's id and waits
 * for the adapter, which appears once the first history page is in. Server state is set up by
 * direct posts before the screen opens. The tests then drive the screen by clicks, by direct calls
 * to loadHistory, and by sending the handler's scroll message.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.data.ScrollEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** My distribution earnings, opened from the Me screen with the user's id. */
public class DistribActivityTest extends ShopTestBase {
    DistribActivity open(String unionid) {
        // The user is signed in here so that the intent can carry their id;
        // historyAskedAsAGuestLoadsOnceSignedIn signs out only after this returns.
        Intent intent = new Intent(app(), DistribActivity.class).putExtra("uid", signIn(unionid).id);
        DistribActivity a = Robolectric.buildActivity(DistribActivity.class, intent).setup().get();
        waitFor(() -> a.adapter != null);
        return a;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void earningsAndHistoryShowPageByPage() {
        int uid = signIn("db1").id;
        // Each post spends one unit of the balance. The new user's 50 (see the exchange test,
        // where 50 − 2 = 48) minus 32 leaves the 18 asserted below, and the history has 33 rows:
        // the 32 exchanges plus the starting reward.
        for (int i = 0; i < 32; i++) {
            post("/user_exchange_coupon", "region_id", app().region.id, "uid", uid, "type", 1, "count", 1);
        }
        DistribActivity a = open("db1");
        assertEquals("18", a.moneyUnitText.getText().toString());
        assertEquals("已推荐0人", a.countText.getText().toString());
        assertEquals(View.GONE, a.noDataLayout.getVisibility());
        // The first page holds 32 rows. Message 1003, carrying a ScrollEvent whose last flag is
        // true, makes the handler fetch the next page, which brings in the 33rd row: the reward of
        // 50.
        assertEquals(32, a.adapter.getCount());
        a.messageHandler.sendMessage(Message.obtain(null, 1003, new ScrollEvent(0, 0, 0, 0, 0, true)));
        waitFor(() -> a.adapter.getCount() == 33);
        View row = a.adapter.getView(32, null, a.historyList);
        assertEquals("50", text(row, R.id.distrib_tv_value));
        assertEquals("推荐奖励", text(row, R.id.distrib_tv_type));
        // an exchange reloads the history from its first page
        a.couponLayout.performClick();
        a.couponPopup.mWloTypes.findViewById(R.id.popcpex_tv_item_1y).performClick();
        a.couponPopup.mBtnExch.performClick();
        waitFor(() -> "17".contentEquals(a.moneyUnitText.getText()) && !a.loading);
        assertEquals(32, a.adapter.getCount());
        assertEquals("-1", text(a.adapter.getView(0, null, a.historyList), R.id.distrib_tv_value));
    }

    @Test
    public void historyAskedAsAGuestLoadsOnceSignedIn() {
        DistribActivity a = open("db1b");
        app().user = null; // signed out meanwhile
        // Without a user, loadHistory starts login instead of loading. Once the user is signed in
        // again, the same call loads and clears loading.
        a.loadHistory(0);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        signIn("db1b");
        a.loadHistory(0);
        waitFor(() -> !a.loading);
    }

    @Test
    public void exchangeForCouponsLowersBalanceAndAddsCoupons() {
        DistribActivity a = open("db2");
        a.couponLayout.performClick();
        a.couponPopup.mBtnExch.performClick();
        assertEquals("请选择优惠券面额", ShadowToast.getTextOfLatestToast());
        a.couponPopup.mWloTypes.findViewById(R.id.popcpex_tv_item_5y).performClick();
        // The count starts at 1. Ten taps would reach 11, but 11 × 5 = 55 exceeds the balance of
        // 50, so the last tap is refused with the balance toast and the count stays at 10.
        for (int i = 0; i < 10; i++) {
            a.couponPopup.mBtnCountAdd.performClick();
        }
        assertEquals("10张", a.couponPopup.mTvCount.getText().toString()); // 10 × 5 years: the whole balance
        assertEquals("余额不足，无法兑换", ShadowToast.getTextOfLatestToast());
        a.couponPopup.mWloTypes.findViewById(R.id.popcpex_tv_item_1y).performClick();
        // After the switch to the 1 type the count shows 1, and minus does not go below it. One
        // add makes 2, and the exchange of 2 × 1 leaves 50 − 2 = 48, with the −2 row first in a
        // two-row history.
        a.couponPopup.mBtnCountDesc.performClick(); // not below one
        assertEquals("1张", a.couponPopup.mTvCount.getText().toString());
        a.couponPopup.mBtnCountAdd.performClick();
        a.couponPopup.mBtnExch.performClick();
        waitFor(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()) && "48".contentEquals(a.moneyUnitText.getText()));
        waitFor(() -> a.adapter.getCount() == 2);
        View row = a.adapter.getView(0, null, a.historyList);
        assertEquals("-2", text(row, R.id.distrib_tv_value));
        assertEquals("兑换优惠券", text(row, R.id.distrib_tv_type));

        // No uid extra is given here; the two coupons from the exchange must still be listed for
        // the signed-in user.
        CouponActivity c = open(CouponActivity.class, new Intent());
        waitFor(() -> c.couponAdapter != null);
        assertEquals(2, c.couponAdapter.getCount());
    }

    @Test
    public void qrCodeShowsTheInvitationImage() {
        DistribActivity a = open("db3");
        a.qrcodeLayout.performClick();
        waitFor(() -> a.qrCodeDialog != null);
        assertTrue(a.qrCodeDialog.isShowing());
        // The QR image url ends with a file name built from the region id and the user id.
        assertTrue(a.qrCodeDialog.image.url.endsWith("/wxacode/r" + app().region.id + "_u" + app().user.id + ".png"));
    }

    @Test
    public void shareReachesTheWeChatSdk() {
        DistribActivity a = open("db4");
        ShadowLog.clear();
        a.shareText.performClick();
        // The share counts as done once any log line mentions sendReq. The activity's first log
        // line must carry the share data as the user id and region id joined by a bar.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("sendReq")));
        assertTrue(ShadowLog.getLogsForTag("DistribActivity").get(0).msg.contains("share_data=" + app().user.id + "|" + app().region.id));
    }

    @Test
    public void shareWithoutItsCoverSaysSo() {
        DistribActivity a = open("db4b");
        // With the server down, fetching the share cover fails, and the failure toast is the only
        // outcome.
        withServerDown(() -> {
            a.shareText.performClick();
            waitFor(() -> "获取分享图片失败".equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void rulesOpenInWebview() {
        DistribActivity a = open("db5");
        a.rulerLayout.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        WebviewActivity w = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        assertEquals("推荐规则", w.titleView.getText().toString());
        assertTrue(shadowOf(w.webView).getLastLoadedUrl().endsWith("/distribution_ruler"));
    }

    @Test
    public void cashOutNeedsOneHundredYuan() {
        DistribActivity a = open("db6");
        a.cashoutText.performClick();
        assertEquals("余额满100元才可提现", ShadowToast.getTextOfLatestToast());
        // Setting the field directly above the threshold makes the same tap show the
        // contact-service toast instead of the too-low toast.
        a.balance = 10000;
        a.cashoutText.performClick();
        assertEquals("提现请联系客服办理", ShadowToast.getTextOfLatestToast());
    }
}
