/*
 * Starts the comment submission once an earlier request succeeds. With errCode 0 it calls
 * submitComment for the stored order and list index with the retry counter at 0; any other code
 * does nothing.
 */
package app.ui;

import app.data.Order;
import app.net.http.AppUtils;

import net.renvodor.masses.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

// 请求成功后提交评价
public class OrderRefreshCallback implements AppUtils.ResultCallback {
	public final OrderActivity orderActivity;
	public final Order item;
	public final int index;

	public OrderRefreshCallback(OrderActivity orderActivity, Order item, int index) {
		this.orderActivity = orderActivity;
		this.item = item;
		this.index = index;
	}

	@Override
	public void onResult(int errCode, JSONArray arr, JSONObject json) {
		if (errCode == 0) {
			OrderActivity.submitComment(orderActivity, item, this.index, 0);
		}
	}
}
