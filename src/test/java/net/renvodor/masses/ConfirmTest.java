/*
 * Robolectric tests that drive the order confirmation screen against the test server, from a
 * filled cart to a placed or abandoned order. checkout must run first in every test: it fills the
 * cart, checks out and sets confirm, which placeOrder and every assertion then read. Server
 * answers arrive asynchronously, so the tests wait on screen state with waitFor, not on calls.
 * withEmptyAnswers and withAnswers replace the server's answers for one block, and waitForCalls
 * counts the calls made to a path. WeChat payment is driven by calling submitOrder directly and
 * handing a PayResp to WXPayEntryActivity.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import app.net.http.AppUtils;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import net.renvodor.masses.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** ConfirmActivity, opened from the cart's check out. */
public class ConfirmTest extends CartTestBase {
    /**
     * Set by checkout for the test that called it and null before that, so helpers and assertions
     * must run after checkout.
     */
    ConfirmActivity confirm;

    /** Fills the cart, optionally takes the new-user coupons, checks out and opens the confirm screen. */
    void checkout(String user, int goodsId, int rcggid, double count, boolean coupons) throws Exception {
        prepare(user, goodsId, rcggid, count);
        if (coupons) {
            // Runs before the cart opens so that the coupon list the confirm screen loads already
            // holds the new-user coupons.
            call(AppUtils.miniappUrl("/coupon_get_new"), new JSONObject().put("uid", app().user.id).put("region_id", app().region.id));
        }
        open();
        cart.buyView.performClick();
        // Accepts the first dialog after the buy button. A second dialog, titled
        // confirm_confirm_again, appears only in some cases, so its title is checked before it is
        // accepted too.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        if (str(R.string.confirm_confirm_again).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())) {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // Built from the intent the main activity started, so the screen gets the same extras the
        // cart passed to it.
        confirm = Robolectric.buildActivity(ConfirmActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The screen counts as ready only when both the balance and the coupon name have arrived,
        // because later assertions read both.
        waitFor(() -> confirm.yuanboBalance > 0 && confirm.couponNameText.length() > 0);
    }

    /**
     * Takes the first entry of order_datas as the user's latest order, so it depends on the server
     * listing the newest order first.
     */
    JSONObject lastOrder() throws Exception {
        JSONArray orders = call(AppUtils.tradeUrl("/order_datas"), new JSONObject().put("uid", app().user.id)).getJSONArray("datas");
        return orders.getJSONObject(0);
    }

    /**
     * Taps confirm and waits for the success pane; the loading overlay must already be hidden by
     * then.
     */
    void placeOrder() {
        confirm.confirmLayout.performClick();
        waitFor(() -> confirm.finishLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, confirm.loadingContainer.getVisibility());
    }

    @Test
    public void reviewOrderBeforePaying() throws Exception {
        checkout("k1", 101, 1001, 3, false);
        assertEquals("张三", confirm.addressNameText.getText().toString());
        assertEquals(confirm.date.label + confirm.time.label, confirm.expressDateText.getText().toString());
        // Three items: 10.5 goods plus 4 express makes 14.5, and no coupon is taken in this test.
        assertEquals("合计：¥14.5", confirm.countInfoText.getText().toString());
        assertEquals("¥10.5", confirm.goodsFeeText.getText().toString());
        assertEquals("¥4", confirm.expressFeeText.getText().toString());
        assertEquals("可用余额：¥50", confirm.payTipsTexts[2].getText().toString());
        assertEquals(str(R.string.coupon_no), confirm.couponNameText.getText().toString());
        // The pay countdown text is checked only by its prefix, so a tick passing between load and
        // check does not break the test.
        waitFor(() -> confirm.confirmTimesText.getText().toString().startsWith("请在29"));
        for (int i = 0; i < 300; i++) {
            confirm.initData(); // the app timer's ticks: after 300 s the screen closes with code 0
        }
        assertTrue(confirm.isFinishing());
        assertEquals(0, shadowOf(confirm).getResultIntent().getIntExtra("code", -1));
    }

    @Test
    public void emptyAnswersToTheLockPlaceNoOrder() throws Exception {
        checkout("k1e", 101, 1001, 1, false);
        // payLayouts[1] is cash on delivery: cashOnDeliveryWithMessage finds pay_type 1 on the
        // order after this same tap.
        confirm.payLayouts[1].performClick();
        withEmptyAnswers(() -> {
            confirm.confirmLayout.performClick();
            // The lock is asked four times, and no order follows from the empty answers, so the
            // success pane stays hidden.
            waitForCalls(4, "/order_goods_lock");
        });
        assertEquals(View.GONE, confirm.finishLayout.getVisibility());
    }

    @Test
    public void useOrDropCoupon() throws Exception {
        checkout("k2", 101, 1001, 2, true);
        // of the new-user coupons only the 5 yuan one has no minimum above the goods' 7 yuan
        assertEquals("¥5元 (新人券)", confirm.couponNameText.getText().toString());
        // Two items are 7 yuan plus 4 express, 11 in all; the 5 yuan coupon leaves 6.
        assertEquals("已优惠5元，合计：¥6", confirm.countInfoText.getText().toString());
        confirm.couponsLayout.performClick();
        confirm.couponDialog.noSelText.performClick();
        assertEquals(str(R.string.coupon_notused), confirm.couponNameText.getText().toString());
        // With the coupon dropped, the total goes back to the full 11.
        assertEquals("合计：¥11", confirm.countInfoText.getText().toString());
    }

    @Test
    public void emptyAnswersToUnlockPaymentAndCouponAreRetried() throws Exception {
        checkout("k1f", 101, 1001, 2, true);
        // A one-element array, so the callbacks in the lambdas can write the code the test waits
        // on.
        int[] got = {0};
        withEmptyAnswers(() -> {
            ConfirmActivity.unlockGoods(confirm, 0, "t1f", (code, a, o) -> got[0] = code);
            waitForCalls(4, "/order_goods_unlock");
            waitFor(() -> got[0] == 44);
            // Cleared so the next waitForCalls counts only the calls to the next path.
            answered.clear();
            // This callback adds 1 to its code, so 45 can come only from requestPayment and not
            // from the unlock callback's earlier 44.
            ConfirmActivity.requestPayment(confirm, 0, 600, (code, a, o) -> got[0] = code + 1);
            waitForCalls(4, "/order_payment");
            waitFor(() -> got[0] == 45);
            answered.clear();
            // updateCoupon takes no callback, so only its four calls are checked.
            ConfirmActivity.updateCoupon(confirm, 0, confirm.selectedCoupon.id);
            waitForCalls(4, "/coupon_update");
        });
    }

    @Test
    public void couponOnATotalWithCents() throws Exception {
        checkout("k2b", 101, 1001, 3, true);
        // Three items make 14.5; the 5 yuan coupon leaves 9.5.
        assertEquals("已优惠5元，合计：¥9.5", confirm.countInfoText.getText().toString());
    }

    @Test
    public void couponsAnsweredWithoutTheirTypes() throws Exception {
        checkout("k2c", 101, 1001, 2, false);
        app().couponTypes = null; // no type table kept yet
        // The coupon arrives with a numeric type but no type table is kept, and loadCoupons must
        // still pick it.
        withAnswers("{\"result\":0,\"datas\":[{\"id\":1,\"denom\":5,\"type\":1}]}", () -> {
            // Emptied so that the wait below ends only when loadCoupons writes the name again.
            confirm.couponNameText.setText("");
            confirm.loadCoupons(confirm, 0, 700);
            waitFor(() -> confirm.couponNameText.length() > 0);
        });
        assertEquals(5, confirm.selectedCoupon.denom);
    }

    @Test
    public void choosePayTypeBalanceTooLow() throws Exception {
        checkout("k3", 501, 5001, 1, false); // 69.80 + 4 is more than the 50 balance
        confirm.payLayouts[2].performClick();
        assertEquals(str(R.string.confirm_yuanbo_less), toast());
        // The too-low balance leaves payType at 0; the pay type that follows is still accepted.
        assertEquals(0, confirm.payType);
        confirm.payLayouts[1].performClick();
        assertEquals(1, confirm.payType);
    }

    @Test
    public void payWithWeChat() throws Exception {
        checkout("k5", 101, 1001, 2, true);
        confirm.confirmLayout.performClick();
        // With WeChat missing, the first tap only shows this toast and places no order.
        assertEquals(str(R.string.wpay_not_install), toast());
        // WeChat is not on this machine: what onClick goes on with when it is there
        confirm.setLoadingVisible(true);
        // The pay fee is in cents: totalFee less the coupon's denom times 100, so a 5 yuan coupon
        // takes off 500.
        confirm.submitOrder(confirm.address.zone.id, confirm.selectedCoupon.id, confirm.totalFee - confirm.selectedCoupon.denom * 100,
                app().user.id + "1234");
        // order_goods_lock, order_add, order_payment, then the PayReq goes to the SDK
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("sendReq")));
        // WeChat's part: it hands the pay result to WXPayEntryActivity
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // A fresh WXPayEntryActivity receives the success result; after it the confirm screen asks
        // the server whether the order was paid.
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
        // the billing stand-in answers unpaid: the screen keeps checking
        waitFor(() -> confirm.payCheckRetries >= 1);
        assertEquals(View.GONE, confirm.finishLayout.getVisibility());
        // Flag 0 is unpaid; after markPaid the next check finds flag 1, shows the success pane and
        // the server cart is empty.
        assertEquals(0, lastOrder().getInt("flag"));
        assertTrue(server.markPaid(confirm.orderNum));
        waitFor(() -> confirm.finishLayout.getVisibility() == View.VISIBLE);
        assertEquals(1, lastOrder().getInt("flag"));
        assertEquals(0, serverCart().length());
        // the server's settlement of the paid order used its coupon
        JSONObject used = call(AppUtils.miniappUrl("/coupon_datas"), new JSONObject().put("uid", app().user.id).put("flag", 1));
        // The used coupon listed by coupon_datas with flag 1 is the one recorded on the order.
        assertEquals(lastOrder().getInt("coupon_id"), used.getJSONArray("datas").getJSONObject(0).getInt("id"));
    }

    @Test
    public void cashOnDeliveryWithMessage() throws Exception {
        checkout("k6", 101, 1001, 2, true);
        confirm.payLayouts[1].performClick();
        confirm.messageEdit.setText("祝你生日快乐，天天开心，万事如意");
        placeOrder();
        JSONObject order = lastOrder();
        assertEquals(1, order.getInt("pay_type"));
        // The message is stored cut to its first 12 characters: the typed text has 16, ending in
        // 万事如意.
        assertEquals("祝你生日快乐，天天开心，", order.getString("message"));
        // 11 yuan less the 5 yuan coupon is 6 yuan, stored as 600 cents.
        assertEquals(600, order.getInt("pay_fee"));
        assertEquals(0, serverCart().length());
        JSONObject coupons = call(AppUtils.miniappUrl("/coupon_datas"), new JSONObject().put("uid", app().user.id).put("flag", 1));
        assertEquals(5, coupons.getJSONArray("datas").getJSONObject(0).getInt("denom"));
        // "back to the home page" on the success pane: the cart hands over to the home tab
        confirm.okHomeText.performClick();
        // The result is handed to the cart by hand, with request code 1031, as the cart would
        // receive it; the home tab is page 0.
        cart.onActivityResult(1031, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        assertEquals(0, main.currentPage);
    }

    @Test
    public void cancelledWeChatPayLeadsToUnpaidOrders() throws Exception {
        checkout("k5c", 101, 1001, 2, false);
        confirm.setLoadingVisible(true); // onClick's path once WeChat is there, as in payWithWeChat
        // Coupon id 0 and the full totalFee: this order is placed without a coupon.
        confirm.submitOrder(confirm.address.zone.id, 0, confirm.totalFee, app().user.id + "1234");
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("sendReq")));
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
        waitFor(() -> str(R.string.wpay_fail_user_ccanel).equals(toast()));
        waitFor(confirm::isFinishing); // the screen closes 5 s later with code 1
        cart.onActivityResult(1031, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        Intent orders = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), orders.getComponent().getClassName());
        // After the cancelled payment the cart opens OrderActivity with type 0, and the order
        // stays unpaid with flag 0.
        assertEquals(0, orders.getIntExtra("type", -1));
        assertEquals(0, lastOrder().getInt("flag"));
    }

    @Test
    public void payWithBalance() throws Exception {
        checkout("k7", 101, 1001, 2, true);
        confirm.payLayouts[2].performClick();
        // balance pay drops the coupon
        assertEquals(str(R.string.confirm_yuanbo_coupon), confirm.couponNameText.getText().toString());
        // The dropped coupon leaves the full 11 yuan.
        assertEquals("合计：¥11", confirm.countInfoText.getText().toString());
        placeOrder();
        assertEquals(2, lastOrder().getInt("pay_type"));
        assertEquals(0, lastOrder().getInt("coupon_id"));
        assertEquals(0, serverCart().length());
        JSONObject balance = call(AppUtils.miniappUrl("/user_yuanbo_region_data"), new JSONObject().put("uid", app().user.id));
        // 50 yuan is 5000 cents; less the 1100 paid it leaves 3900.
        assertEquals(3900, balance.getJSONObject("data").getInt("value"));
        // Back after the order closes the screen.
        confirm.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void guestIsSentToLogin() throws Exception {
        checkout("k6g", 101, 1001, 2, false);
        confirm.payLayouts[1].performClick();
        int uid = app().user.id;
        app().user = null; // logged out meanwhile
        confirm.confirmLayout.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        // Nothing was ordered under the user id saved before the logout.
        assertEquals(0, call(AppUtils.tradeUrl("/order_datas"), new JSONObject().put("uid", uid)).getJSONArray("datas").length());
    }

    @Test
    public void leaveBackToCart() throws Exception {
        checkout("k8", 101, 1001, 2, false);
        confirm.navigateBackLayout.performClick();
        assertTrue(confirm.isFinishing());
        Intent result = shadowOf(confirm).getResultIntent();
        assertEquals(0, result.getIntExtra("code", -1));
        // Cleared so the wait below can tell when the cart has reloaded after the result; it
        // reloads with its one remaining line.
        cart.cartAdapter = null;
        cart.onActivityResult(1031, Activity.RESULT_OK, result);
        waitFor(() -> cart.cartAdapter != null && cart.cartAdapter.getCount() == 1);
    }
}
