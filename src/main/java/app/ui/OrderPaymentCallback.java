/*
 * Handles the reply to an order payment request. An empty body calls startPay again, passing the
 * attempt count in httpCode. A non-empty reply is logged, and its result code and payinfo object
 * are forwarded to the wrapped callback.
 */
package app.ui;

import android.util.Log;

import app.data.ApiResponse;
import app.data.Order;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.OrderActivity;

import org.json.JSONObject;

public class OrderPaymentCallback implements HttpUtils.ResultCallback {
    public final OrderActivity activity;
    public final Order payData;
    public final AppUtils.ResultCallback callback;

    public OrderPaymentCallback(OrderActivity _activity, Order _payData, AppUtils.ResultCallback _callback) {
        activity = _activity;
        payData = _payData;
        callback = _callback;
    }

    @Override
    public void onResult(ApiResponse response) {
        if (response.body == null || response.body.isEmpty()) {
            // A count of 2 retries once more as 3. An empty reply at 3 or above reports result 44
            // to the callback with no data.
            if (response.httpCode < 3) {
                response.httpCode += 1;
                OrderActivity.startPay(activity, payData, response.httpCode, callback);
            }
            else
                callback.onResult(44, null, null);
        }
        else {
            Log.e("OrderActivity", "orderPayment datas=" + response.body);
            JSONObject pi = AppUtils.optJsonObject(response.json, "payinfo");
            // The server's result code is passed through unchanged, so the callback decides
            // success from it.
            callback.onResult(response.result, null, pi);
        }
    }
}
