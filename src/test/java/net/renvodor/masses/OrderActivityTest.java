/*
 * Exercises OrderActivity, the member's list of orders, against the server. Each test signs in and
 * places orders through the same calls the checkout makes, then may move them to another state. It
 * then opens the list on one status tab and presses a row's buttons. Helpers wrap the server calls
 * (placeOrder, setFlag, serverOrders), open the list and wait until every order has a row, and
 * play WeChat's side of a payment. Server state is read back with serverOrders to show that an
 * action reached the server and not just the screen. Failure tests wrap their steps in
 * withServerFailing, withServerDown, withEmptyAnswers or withAnswers, so only those steps see the
 * bad answers.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.adapter.holder.OrderViewHolder;
import app.net.http.AppUtils;

import com.tencent.mm.opensdk.modelpay.PayResp;

import net.renvodor.masses.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** OrderActivity: my orders by status and what each row's buttons do. */
public class OrderActivityTest extends ShopTestBase {

    /** Places an order with the calls ConfirmActivity makes: order_goods_lock, then order_add with its keys. */
    JSONObject placeOrder(int payType, int addressType, int buyType) throws Exception {
        // Each order locks its goods under a temp id and then adds the order with that same id;
        // System.nanoTime gives every order a new id, so two orders in one test never share a
        // lock.
        BirdApplication app = app();
        String temp = "t" + System.nanoTime();
        // One item at 350 plus an express fee of 500 makes the total and pay fee of 850 in the
        // smallest currency unit, which the list shows as 8.5 (850 / 100).
        JSONArray goods = new JSONArray().put(new JSONObject().put("region_id", app.region.id).put("goods_id", 101)
                .put("rcggid", 1001).put("count", 1).put("price", 350).put("supplier_id", 0).put("express_fee", 0));
        call(AppUtils.regionUrl("/order_goods_lock"), new JSONObject().put("region_id", app.region.id).put("uid", app.user.id)
                .put("datas", goods).put("daytype", 0).put("temp_id", temp));
        JSONObject datas = new JSONObject().put("goods", goods).put("processe", new JSONArray()).put("gifts", new JSONArray())
                .put("express_fee_total", 500).put("express_fee", 500).put("total_fee", 850).put("pay_fee", 850)
                .put("processe_fee", 0).put("land_fee", 0).put("buy_type", buyType).put("express_fee_get", 0);
        // In the tests below, payType 0 gives an unpaid order listed on tab 0 and payType 1 one
        // listed on the confirm tab. addressType 1 is the pickup case used for navigation, and
        // buyType 1 gives the group-buy state. The address coordinates are the ones the navigation
        // links carry.
        return call(AppUtils.tradeUrl("/order_add"), new JSONObject().put("region_id", app.region.id).put("uid", app.user.id)
                .put("datas", datas).put("form_id", "").put("temp_id", temp).put("message", "放门口").put("pay_type", payType)
                .put("expresser_id", 0).put("pay_merchant", app.region.id).put("area_id", 11).put("coupon_id", 0)
                .put("express_time", new JSONObject().put("year", 2026).put("month", 5).put("day", 1).put("hour", 9).put("minute", 30))
                .put("address", new JSONObject().put("type", addressType).put("consignee", "王小明").put("address", "福华三路88号")
                        .put("phone", "13800000000").put("latitude", 22.5425).put("longitude", 114.059)));
    }

    /** Sets an order's state with the call the app makes for it (order_update). */
    void setFlag(JSONObject order, int flag) throws Exception {
        // Goes straight to the server, so an open list shows the new flag only after it reloads.
        call(AppUtils.tradeUrl("/order_update"), new JSONObject().put("order_id", order.getInt("order_id")).put("flag", flag)
                .put("uid", app().user.id));
    }

    /** Opens my orders on a tab, as Me's order entries do (extra "type"). */
    OrderActivity open(int type) {
        // The wait ends only when the adapter exists and the list has one child per order, so
        // callers can read rows right away.
        OrderActivity a = open(OrderActivity.class, new Intent().putExtra("type", type));
        waitFor(() -> a.ordersAdapter != null && a.ordersList.getChildCount() == a.orders.size());
        return a;
    }

    OrderViewHolder row(OrderActivity a) {
        // Idling first lets the list lay out any change made since the last wait; the first row's
        // holder is kept in its view's tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (OrderViewHolder) a.ordersList.getChildAt(0).getTag();
    }

    void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** WeChat's part: it hands the pay result to WXPayEntryActivity. */
    void wechatPayResult(int errCode) {
        // A new WXPayEntryActivity is built and handed the response directly, as WeChat would
        // deliver it; the tests below use errCode 0 for a success and -2 for a cancel.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
    }

    String str(int id) {
        return app().getString(id);
    }

    /** My orders with this flag on the server (-1: all). */
    JSONArray serverOrders(int flag) throws Exception {
        // Asks only for the first page of 16, which is enough for the few orders a test places.
        return call(AppUtils.tradeUrl("/order_datas"), new JSONObject().put("region_id", app().region.id)
                .put("uid", app().user.id).put("page", 1).put("page_count", 16).put("fellow", 1).put("flag", flag)).getJSONArray("datas");
    }

    @Test
    public void listsMyOrdersByStatus() throws Exception {
        signIn("o1");
        JSONObject unpaid = placeOrder(0, 0, 0);
        placeOrder(1, 0, 0);
        OrderActivity a = open(0);
        assertEquals(1, a.orders.size());
        OrderViewHolder h = row(a);
        assertEquals(str(R.string.order_num) + unpaid.getString("order_num"), h.orderNumText.getText().toString());
        assertEquals(str(R.string.order_flag_notpay), h.flagText.getText().toString());
        // The 850 in the smallest unit shows as 8.5 for both the total and the amount paid.
        assertEquals("共1件商品 合计¥8.5 实付¥8.5", h.payInfoText.getText().toString());
        assertEquals(1, h.goodsScroll.container.getChildCount());
        // The confirm tab reloads from the server, and the wait also needs the order's items to be
        // filled before the row is read.
        a.confirmTab.performClick();
        waitFor(() -> a.orders.size() == 1 && a.orders.get(0).flag == 1 && a.orders.get(0).items != null);
        assertEquals(str(R.string.order_flag_confirm), row(a).flagText.getText().toString());
        a.allTab.performClick();
        waitFor(() -> a.orders.size() == 2);
    }

    @Test
    public void withoutSignInOpensLogin() {
        // No sign-in is made, so the activity is built directly instead of with open(), since no
        // rows are expected; the login screen is started at once.
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("type", 0)).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countsDownTheTimeToPay() throws Exception {
        signIn("o2");
        placeOrder(0, 0, 0);
        OrderActivity a = open(0);
        // An order placed moments ago still has most of its time to pay left, hence the bound of
        // more than 1700 seconds.
        int left = a.orders.get(0).remainSeconds;
        assertTrue(left > 1700);
        // Each initData call counts one second off; for left = 1799 the row then shows 1798 % 60 =
        // 58 as "58".
        app().currentActivity.initData(); // the app timer's one-second tick
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(left - 1, a.orders.get(0).remainSeconds);
        assertEquals(AppUtils.padTwoDigits((left - 1) % 60), row(a).secondText.getText().toString());
        // the last second runs out: the order is timed out
        a.orders.get(0).remainSeconds = 1;
        // Starting from 1, one more tick brings the count to zero, which moves the order to flag 4
        // and the timeout label.
        app().currentActivity.initData();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, a.orders.get(0).flag);
        assertEquals(str(R.string.order_flag_timeout), row(a).flagText.getText().toString());
    }

    @Test
    public void serverThatDoesNotAnswerIsTriedThreeTimes() throws Exception {
        signIn("o1r");
        // With every call failing, the list load is retried three times, each retry showing a
        // toast, and then gives up with the data error toast.
        withServerFailing(() -> { // every call fails with an empty body
            ShadowToast.reset();
            OrderActivity a = open(OrderActivity.class, new Intent().putExtra("type", 0));
            waitFor(() -> str(R.string.server_data_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(4, ShadowToast.shownToastCount()); // three times server_try_again, then the error
            // After the last try the empty-list view is shown.
            assertEquals(android.view.View.VISIBLE, a.noDataLayout.getVisibility());
        });
    }

    @Test
    public void answerWithoutOrdersShowsNone() throws Exception {
        signIn("o1e");
        // A successful result with no datas is treated as having no orders rather than as an
        // error.
        withAnswers("{\"result\":0}", () -> {
            OrderActivity a = open(OrderActivity.class, new Intent().putExtra("type", 0));
            waitFor(() -> a.ordersAdapter != null);
            assertEquals(android.view.View.VISIBLE, a.noDataLayout.getVisibility());
        });
    }

    @Test
    public void aTabLeftBeforeItsAnswerAddsNoOrders() throws Exception {
        signIn("o1s");
        placeOrder(1, 0, 0);
        setFlag(placeOrder(1, 0, 0), 2);
        OrderActivity a = open(0);
        a.confirmTab.performClick(); // and on before its answer comes, and back
        a.commentTab.performClick();
        a.confirmTab.performClick();
        waitFor(() -> a.orders.size() > 0 && a.orders.get(0).items != null);
        waitMillis(1000); // the earlier answers are in too
        // Only the confirm tab's one order with flag 1 remains, so the answers for tabs left
        // earlier, such as the comment tab's flag-2 order, were dropped.
        assertEquals(1, a.orders.size());
        assertEquals(1, a.orders.get(0).flag);
    }

    @Test
    public void emptyAnswersToPayAndItsCheckAreRetried() throws Exception {
        signIn("o3e");
        placeOrder(0, 0, 0);
        OrderActivity a = open(0);
        // A one-element array lets the lambda store the callback's code.
        int[] got = {0};
        withEmptyAnswers(() -> {
            OrderActivity.startPay(a, a.orders.get(0), 0, (code, x, o) -> got[0] = code);
            // The first call and three retries make four calls to order_payment before the failure
            // code reaches the callback.
            waitForCalls(4, "/order_payment");
            waitFor(() -> got[0] == 44);
            // Clearing the record of answered calls lets the next wait count only the pay check's
            // calls.
            answered.clear();
            a.checkPay(a.orders.get(0), 0, 0);
            waitForCalls(4, "/order_pay_check");
            waitFor(() -> str(R.string.data_timeout).equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals(0, a.payCheckCount); // tried again, not taken for an unpaid answer
    }

    @Test
    public void paysAnUnpaidOrder() throws Exception {
        signIn("o3");
        JSONObject placed = placeOrder(0, 0, 0);
        OrderActivity a = open(0);
        // The status code is set away from -8 first, so the wait below sees it change when the pay
        // request goes out.
        app().statusCode = 1;
        row(a).payNowButton.performClick();
        waitFor(() -> app().statusCode == -8); // the pay request went to WeChat
        wechatPayResult(0); // paid, says WeChat; the billing stand-in still answers unpaid
        // The first checks still find the order unpaid, so the row keeps flag 0; once the server
        // marks it paid, a later check succeeds and the row moves to flag 1.
        waitFor(() -> a.payCheckCount >= 1);
        assertEquals(0, a.orders.get(0).flag);
        server.markPaid(placed.getString("order_num"));
        waitFor(() -> str(R.string.confirm_pay_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, a.orders.get(0).flag);
        assertEquals(str(R.string.order_flag_confirm), row(a).flagText.getText().toString());
    }

    @Test
    public void cancelledPayShowsItsToast() throws Exception {
        signIn("o3b");
        placeOrder(0, 0, 0);
        OrderActivity a = open(0);
        app().statusCode = 1;
        row(a).payNowButton.performClick();
        waitFor(() -> app().statusCode == -8);
        wechatPayResult(-2); // the user cancelled
        waitFor(() -> str(R.string.wpay_fail_user_ccanel).equals(ShadowToast.getTextOfLatestToast()));
        // A cancel leaves the order unpaid.
        assertEquals(0, a.orders.get(0).flag);
    }

    @Test
    public void cancelsAnUnpaidOrder() throws Exception {
        signIn("o4");
        placeOrder(0, 0, 0);
        OrderActivity a = open(0);
        row(a).cancelButton.performClick();
        confirmDialog();
        waitFor(() -> a.orders.isEmpty());
        // The cancelled order is kept on the server under flag 5 rather than deleted.
        assertEquals(1, serverOrders(5).length());
    }

    @Test
    public void cancelWithTheServerDownStopsAfterThreeTries() throws Exception {
        signIn("o4r");
        placeOrder(0, 0, 0);
        placeOrder(0, 0, 0);
        OrderActivity a = open(0);
        withServerFailing(() -> { // a row cancelled each time
            ShadowToast.reset();
            int before = a.orders.size();
            row(a).cancelButton.performClick();
            confirmDialog();
            waitFor(() -> a.orders.size() == before - 1); // unlock, then the order update, each tried three times
            assertEquals(6, ShadowToast.shownToastCount());
        });
    }

    @Test
    public void cancelNoticeOfAPaidOrderNamesItsCourier() throws Exception {
        signIn("o4n");
        placeOrder(1, 0, 0);
        OrderActivity a = open(1);
        app().checkoutGoods = new JSONArray(); // the goods of a checkout
        app.data.Order paid = a.orders.get(0);
        // Called directly with a paid order from tab 1, without going through a row's button.
        OrderActivity.notifyCancel(a, paid, 0);
        JSONObject[] sent = {null};
        // The one-element array carries the matched call out of the lambda; the wait ends on the
        // first order_cancel_notify call made for this user.
        waitFor(() -> (sent[0] = server.calls().stream().filter(c -> "/order_cancel_notify".equals(c.optString("call"))
                && c.optInt("uid") == paid.uid).findFirst().orElse(null)) != null);
        assertEquals(paid.expresserId, sent[0].optInt("expresser_id"));
    }

    @Test
    public void confirmsTheGoodsArrived() throws Exception {
        signIn("o5");
        placeOrder(1, 0, 0);
        OrderActivity a = open(1);
        row(a).receiveButton.performClick();
        confirmDialog();
        // Confirming moves the order to flag 2, the state awaiting a comment, and the server
        // agrees.
        waitFor(() -> a.orders.get(0).flag == 2);
        assertEquals(str(R.string.order_flag_commend), row(a).flagText.getText().toString());
        assertEquals(1, serverOrders(2).length());
    }

    @Test
    public void ratesAnOrder() throws Exception {
        signIn("o6");
        setFlag(placeOrder(1, 0, 0), 2);
        OrderActivity a = open(2);
        row(a).commentButton.performClick();
        // The form must be open before its buttons can be used.
        assertTrue(a.commentForm.isShowing());
        a.commentForm.okButton.performClick();
        // A submit with no ratings is refused with a prompt to rate the goods' quality first.
        assertEquals("请为商品品质打分", ShadowToast.getTextOfLatestToast());
        // Quality, courier and service each get one rating; the index picks which view in its row
        // is clicked.
        a.commentForm.qualityViews[4].performClick();
        a.commentForm.expresserViews[3].performClick();
        a.commentForm.serviceViews[4].performClick();
        a.commentForm.msgInput.setText("很新鲜");
        a.commentForm.okButton.performClick();
        confirmDialog();
        waitFor(() -> str(R.string.order_comment_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(str(R.string.order_flag_finish), row(a).flagText.getText().toString());
        // The rated order now sits under flag 3 on the server with its comment field set to 1.
        assertEquals(1, serverOrders(3).getJSONObject(0).getInt("comment"));
    }

    @Test
    public void deletesAnOrder() throws Exception {
        signIn("o7");
        // Setting flag 3 first puts the order on the tab where deletion is offered.
        setFlag(placeOrder(1, 0, 0), 3);
        OrderActivity a = open(3);
        row(a).deleteButton.performClick();
        confirmDialog();
        waitFor(() -> a.orders.isEmpty());
        // Flag -1 lists every state, so an empty answer shows the order is gone from the server,
        // not just hidden.
        assertEquals(0, serverOrders(-1).length());
    }

    @Test
    public void emptyAnswersNeitherRateNorDeleteAnOrder() throws Exception {
        signIn("o7e");
        JSONObject order = placeOrder(1, 0, 0);
        setFlag(order, 2);
        OrderActivity a = open(2);
        withEmptyAnswers(() -> {
            row(a).commentButton.performClick();
            a.commentForm.qualityViews[4].performClick();
            a.commentForm.expresserViews[3].performClick();
            a.commentForm.serviceViews[4].performClick();
            a.commentForm.okButton.performClick();
            confirmDialog();
            waitFor(() -> !a.commentForm.isShowing()); // after three tries
        });
        // The row keeps the awaiting-comment label, since none of the answers confirmed the
        // rating.
        assertEquals(str(R.string.order_flag_commend), row(a).flagText.getText().toString());
        // The server moves the order on, so the all tab can show it in the deletable state.
        setFlag(order, 3);
        a.allTab.performClick();
        waitFor(() -> a.orders.size() == 1 && a.orders.get(0).flag == 3);
        withEmptyAnswers(() -> {
            row(a).deleteButton.performClick();
            confirmDialog();
            // Four calls, the first and three retries, must be made before the block ends.
            waitForCalls(4, "/order_delete");
        });
        // The order is still on the server after all four empty answers.
        assertEquals(1, serverOrders(-1).length());
    }

    @Test
    public void deleteThatFailsKeepsTheRow() throws Exception {
        signIn("o7f");
        setFlag(placeOrder(1, 0, 0), 3);
        OrderActivity a = open(3);
        // Here three toasts are expected before the loading view closes.
        withServerDown(() -> {
            ShadowToast.reset();
            row(a).deleteButton.performClick();
            confirmDialog();
            // three tries, then the failure ends the loading
            waitFor(() -> ShadowToast.shownToastCount() == 3 && a.loadingContainer.getVisibility() == android.view.View.GONE);
        });
        // The row stays both in the list and on the server.
        assertEquals(1, a.orders.size());
        assertEquals(1, serverOrders(-1).length());
    }

    @Test
    public void showsTheCourierAndCallsThem() throws Exception {
        signIn("o8");
        placeOrder(1, 0, 0);
        OrderActivity a = open(1);
        row(a).expresserButton.performClick();
        assertTrue(a.expresserPopup.isShowing());
        // The popup fills in its courier after it is shown, so the name is read only once that
        // data is in.
        waitFor(() -> a.expresserPopup.expresser != null);
        assertTrue(a.expresserPopup.nameText.getText().toString().endsWith("师傅"));
        a.expresserPopup.phoneButton.performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The intent carries the courier's number as a tel: URI and only opens the dialer; it does
        // not place the call.
        assertEquals("tel:" + a.expresserPopup.expresser.phone, dial.getDataString());
    }

    @Test
    public void routesToThePickupStore() throws Exception {
        signIn("o9");
        placeOrder(1, 1, 0);
        // Installing the package on the shadow package manager is what lets the app find this map
        // app; the second map app is not installed yet, so its button only shows a tip.
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(app().getPackageManager()).installPackage(amap);
        OrderActivity a = open(1);
        row(a).navigateButton.performClick();
        assertTrue(a.navigationPopup.isShowing());
        a.navigationPopup.view.findViewById(R.id.popwnavito_btn_amap).performClick();
        // The route link carries the latitude and longitude given in placeOrder's address.
        assertEquals("amapuri://route/plan/?dlat=22.5425&dlon=114.059&d&dev=0&t=0",
                shadowOf(a).getNextStartedActivity().getDataString());
        a.navigationPopup.view.findViewById(R.id.popwnavito_btn_baidumap).performClick();
        assertEquals(str(R.string.order_navito_tips), ShadowToast.getTextOfLatestToast());
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(app().getPackageManager()).installPackage(baidu);
        a.navigationPopup.view.findViewById(R.id.popwnavito_btn_baidumap).performClick();
        assertEquals("baidumap://map/direction?destination=22.5425,114.059&mode=driving",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void invitesFriendsToAGroupBuy() throws Exception {
        signIn("o10");
        placeOrder(1, 0, 1);
        OrderActivity a = open(1);
        assertEquals(str(R.string.order_flag_fellowing), row(a).flagText.getText().toString());
        // Clearing the log first means the first OrderActivity entry read below comes from this
        // share.
        ShadowLog.clear();
        row(a).shareButton.performClick();
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("sendReq")));
        // The shared path begins with the current region id followed by a separator.
        assertTrue(ShadowLog.getLogsForTag("OrderActivity").get(0).msg.startsWith(
                "/pages/index/goods/goods?share_data=" + app().region.id + "|"));
    }

    @Test
    public void opensAnOrdersDetail() throws Exception {
        signIn("o11");
        JSONObject placed = placeOrder(0, 0, 0);
        OrderActivity a = open(0);
        row(a).orderNumText.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, next).setup().get();
        // The detail loads its goods asynchronously; one goods row is expected for the one item
        // ordered.
        waitFor(() -> d.goodsList.getAdapter() != null && d.goodsList.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, d.goodsList.getChildCount());
        assertEquals("王小明", d.addressNameView.getText().toString());
        // The express fee of 500 in the smallest unit shows as 5.
        assertEquals("5", d.expressFeeView.getText().toString());
        assertEquals(placed.getString("order_num"), d.orderNumView.getText().toString());
    }

    @Test
    public void orderDetailWithoutGradesHidesItsSpinner() throws Exception {
        signIn("o11e");
        placeOrder(0, 0, 0);
        OrderActivity a = open(0);
        row(a).orderNumText.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The answer applies only to the detail's calls, not to the list opened above.
        withAnswers("{\"result\":0}", () -> {
            ShadowToast.reset();
            OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, next).setup().get();
            waitFor(() -> str(R.string.server_data_error).equals(ShadowToast.getTextOfLatestToast()));
            // Even with the data error, the loading view is hidden.
            assertEquals(android.view.View.GONE, d.loadingContainer.getVisibility());
        });
    }
}
