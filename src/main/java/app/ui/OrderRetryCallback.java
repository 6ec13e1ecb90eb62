/*
 * Retries the cancel notification for an order when the reply body is empty, passing the
 * incremented counter to notifyCancel while it is below 3. A non-empty reply or an exhausted
 * counter ends silently.
 */
package app.ui;

import app.data.ApiResponse;
import app.data.Order;
import app.net.http.HttpUtils;

import net.renvodor.masses.OrderActivity;

// 订单请求无响应时重试
public class OrderRetryCallback implements HttpUtils.ResultCallback {
	public final OrderActivity orderActivity;
	public final Order item;

	@Override
	public void onResult(ApiResponse response) {
		if (response.body == null || response.body.isEmpty()) {
			if (response.httpCode < 3) {
				response.httpCode++;
				OrderActivity.notifyCancel(orderActivity, item, response.httpCode);
			}
			return;
		}
	}

	public OrderRetryCallback(OrderActivity orderActivity, Order item) {
		this.orderActivity = orderActivity;
		this.item = item;
	}
}
