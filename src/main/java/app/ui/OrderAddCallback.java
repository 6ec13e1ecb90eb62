/*
 * Handles the reply to an earlier ConfirmActivity request and, on success, posts the order to the
 * trade server's /order_add path. A nonzero result reaches the caller as 1 before anything else
 * runs. Otherwise orderNum and orderId are cleared and a user without login is sent to log in. For
 * a logged-in user, a JSON body is built from the app's checkout lists and the activity's fees,
 * delivery date, time and address. It also carries the tempId, areaId, couponId and payFee given
 * here.
 */
package app.ui;

import android.util.Log;

import app.net.http.AppUtils;

import net.renvodor.masses.ConfirmActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderAddCallback implements AppUtils.ResultCallback {
    public final ConfirmActivity confirmActivity;
    public final AppUtils.ResultCallback callback;
    public final String tempId;
    public final int areaId;
    public final int couponId;
    public final int payFee;

    public OrderAddCallback(ConfirmActivity activity, AppUtils.ResultCallback callback, String tempId, int areaId, int couponId,
                     int payFee) {
        this.confirmActivity = activity;
        this.callback = callback;
        this.tempId = tempId;
        this.areaId = areaId;
        this.couponId = couponId;
        this.payFee = payFee;
    }

    @Override
    public void onResult(int result, JSONArray array, JSONObject ret) {
        // The codes sent to callback tell the steps apart: 1 means this earlier step failed, and 2
        // means the order step failed.
        if (result != 0) {
            callback.onResult(1, null, null);
            return;
        }

        // 重置标记
        confirmActivity.orderNum = "";
        confirmActivity.orderId = 0;

        // Maps a zero result to 0 and any other to 2, always with null data, so the caller gets no
        // order JSON through this path.
        AppUtils.ResultCallback orderCallback = new AppUtils.ResultCallback() {
            @Override
            public void onResult(int result, JSONArray array, JSONObject ret) {
                callback.onResult(result != 0 ? 2 : 0, null, null);
            }
        };

            // On this branch nothing is posted and callback is not called, so the caller receives
            // no result.
            if (confirmActivity.app.user == null) {
                confirmActivity.goToLogin();
            }
            else {
                String url = AppUtils.tradeUrl("/order_add");
                try {
                    // data is the request body. datas, date and address become nested objects in
                    // it under the keys datas, express_time and address.
                    JSONObject data = new JSONObject();
                    JSONObject date = new JSONObject();

                    JSONObject address = new JSONObject();
                    JSONObject datas = new JSONObject();

                    // The region id is sent twice, here as region_id and below as pay_merchant.
                    data.put("region_id", confirmActivity.app.region.id);
                    data.put("uid", confirmActivity.app.user.id);

                    datas.put("goods", confirmActivity.app.checkoutGoods);
                    datas.put("processe", confirmActivity.app.checkoutProcesses);
                    datas.put("gifts", confirmActivity.app.checkoutGifts);
                    datas.put("express_fee_total", confirmActivity.expressFeeTotal);
                    datas.put("express_fee", confirmActivity.expressFee);
                    datas.put("total_fee", confirmActivity.totalFee);
                    datas.put("pay_fee", payFee);
                    datas.put("processe_fee", confirmActivity.processFee);
                    datas.put("land_fee", confirmActivity.landFee);
                    datas.put("land_fee", confirmActivity.landFee);
                    datas.put("buy_type", confirmActivity.buyType);
                    datas.put("express_fee_get", confirmActivity.expressFeeGet);
                    data.put("datas", datas); // Send confirm goods list

                    data.put("form_id", "");
                    data.put("temp_id", tempId);
                    data.put("message", confirmActivity.messageText);
                    data.put("pay_type", confirmActivity.payType);
                    data.put("expresser_id", 0);
                    data.put("pay_merchant", confirmActivity.app.region.id);
                    data.put("area_id", areaId);
                    data.put("coupon_id", couponId);

                    // The activity's date supplies year, month and day, and its time supplies hour
                    // and minute, all inside one express_time object.
                    date.put("year", confirmActivity.date.year);
                    date.put("month", confirmActivity.date.month);
                    date.put("day", confirmActivity.date.day);
                    date.put("hour", confirmActivity.time.hour);
                    date.put("minute", confirmActivity.time.minute);

                    data.put("express_time", date);
                    // address.state is sent under the key type.
                    address.put("type", confirmActivity.address.state);
                    address.put("consignee", confirmActivity.address.consignee);
                    address.put("address", confirmActivity.address.address);
                    address.put("phone", confirmActivity.address.phone);
                    address.put("latitude", confirmActivity.address.latitude);
                    address.put("longitude", confirmActivity.address.longitude);
                    data.put("address", address);

                    Log.e("ConfirmActivity", "orderAddDo param=" + data.toString());
                    // orderCallback is handed to OrderCreateCallback together with tempId, so the
                    // 0-or-2 mapping above applies to whatever it reports.
                    confirmActivity.app.apiClient.postAsync(url, data, confirmActivity, 0,
                            new OrderCreateCallback(confirmActivity, tempId, orderCallback));
                }
                catch (Exception e) {
                    // Any exception while building or posting is only printed, and callback is not
                    // called from here.
                    e.printStackTrace();
                }
            }
    }
}
