/*
 * Handles the reply to OrderActivity.updateOrder. A null or empty body shows a short toast and
 * calls updateOrder again with the same order, flag, force and callback, and httpCode raised by
 * one. Once httpCode reaches 3, callback gets 44 instead. A body with content passes result.result
 * to callback.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.data.Order;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.R;

public class OrderStatusRetry implements HttpUtils.ResultCallback {
    public final OrderActivity orderActivity;
    public final Order orderInfo;
    public final int flag;
    public final boolean force;
    public final AppUtils.ResultCallback callback;

    public OrderStatusRetry(OrderActivity activity, Order orderInfo, int flag, boolean force, AppUtils.ResultCallback callback) {
        this.orderActivity = activity;
        this.orderInfo = orderInfo;
        this.flag = flag;
        this.force = force;
        this.callback = callback;
    }

    @Override
    public void onResult(ApiResponse result) {
        if (result.body == null || result.body.isEmpty()) {
            if (result.httpCode < 3) {
                orderActivity.showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                OrderActivity.updateOrder(orderActivity, orderInfo, flag, force, ++result.httpCode, callback);
            }
            else {
                callback.onResult(44, null, null);
            }

            return;
        }

        // The body is not parsed here, so only the result code reaches the caller, with no data.
        callback.onResult(result.result, null, null);
    }
}
