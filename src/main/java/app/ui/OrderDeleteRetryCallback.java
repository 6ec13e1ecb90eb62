/*
 * Handles the reply to OrderActivity.deleteOrder and forwards only a result code, never data, to
 * the caller's AppUtils callback. An empty reply calls deleteOrder again with a higher attempt
 * count, so this class and deleteOrder form a loop. The loop ends on a non-empty body or once the
 * count reaches 3.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.data.Order;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.R;

public class OrderDeleteRetryCallback implements HttpUtils.ResultCallback {
    public final OrderActivity orderActivity;
    public final Order orderInfo;
    public final AppUtils.ResultCallback callback;

    public OrderDeleteRetryCallback(OrderActivity activity, Order orderInfo, AppUtils.ResultCallback callback) {
        this.orderActivity = activity;
        this.orderInfo = orderInfo;
        this.callback = callback;
    }

    @Override
    public void onResult(ApiResponse result) {
        // On an empty body the response's httpCode is raised by one and deleteOrder is called
        // again. Once that value reaches 3 the caller gets 44 with no data.
        if (result.body == null || result.body.isEmpty()) {
            if (result.httpCode < 3) {
                orderActivity.showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                // If the first call passes 0, empty replies at 0, 1 and 2 each send one more
                // request, and an empty reply carrying 3 yields 44. That is three retries, each
                // with its own toast.
                OrderActivity.deleteOrder(orderActivity, orderInfo, ++result.httpCode, callback);
            }
            else {
                callback.onResult(44, null, null);
            }

            return;
        }

        // With a body, only the server's result code is passed on.
        callback.onResult(result.result, null, null);
    }
}
