/*
 * Handles the reply to a submitted order comment. A non-empty body leads to updateOrder with state
 * 3. Its callback sets the local flag to 3, replaces the order at index, refreshes the list,
 * toasts success, closes the comment form and hides loading. An empty body resubmits while the
 * attempt counter is below 3, then gives up by hiding loading and the form.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.data.Order;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

// 提交评价回调
public class OrderCommentCallback implements HttpUtils.ResultCallback {
	public final OrderActivity orderActivity;
	public final Order item;
	public final int index;

	@Override
	public void onResult(ApiResponse response) {
		if (response.body != null && !response.body.isEmpty()) {
			OrderActivity.updateOrder(orderActivity, item, 3, true, 0,
					new AppUtils.ResultCallback() {
						@Override
						public void onResult(int errCode, JSONArray arr, JSONObject json) {
							// errCode is not checked here, so any update reply sets flag 3 on the
							// local copy.
							item.flag = 3;
							orderActivity.orders.set(index, item);
							orderActivity.refreshList();
							orderActivity.showToastRes(R.string.order_comment_success, Toast.LENGTH_LONG);
							orderActivity.commentForm.dismiss();
							orderActivity.setLoadingVisible(false);
						}
					});
		} else if (response.httpCode < 3) {
			// httpCode doubles as the retry counter passed back to submitComment: starting from 0,
			// it allows retries at 1, 2 and 3, then the else branch stops.
			response.httpCode ++;
			OrderActivity.submitComment(orderActivity, item, index, response.httpCode);
		} else {
			orderActivity.setLoadingVisible(false);
			orderActivity.commentForm.dismiss();
		}
	}

	public OrderCommentCallback(OrderActivity orderActivity, Order item, int index) {
		this.orderActivity = orderActivity;
		this.item = item;
		this.index = index;
	}
}
