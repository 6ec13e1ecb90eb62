/*
 * Handles the order-creation response for the confirm screen and reports a numeric code to the
 * given callback. An empty body is retried through lockGoods with httpCode serving as an attempt
 * count, and is reported as 44 once the limit is reached. A non-empty body either stores the order
 * number and id on success or shows a toast matching the failure.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.ConfirmActivity;
import net.renvodor.masses.R;

public class OrderCreateCallback implements HttpUtils.ResponseCallback {
    public final ConfirmActivity activity;
    public final String tempId;
    public final AppUtils.ResultCallback callback;

    public OrderCreateCallback(ConfirmActivity activity, String tempId, AppUtils.ResultCallback callback) {
        this.activity = activity;
        this.tempId = tempId;
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResponse response) {
        if (response.body == null || response.body.isEmpty()) {
            // httpCode is reused as the retry counter. If it starts at 0, the next call gets 1,
            // and a retry happens only while the value before incrementing is below 3. At 3 or
            // more, the callback receives 44.
            if (response.httpCode < 3)
                this.activity.lockGoods(++response.httpCode, this.tempId, this.callback);
            else this.callback.onResult(44, null, null);
        } else {
            int ret_code;
            // Results 0 to 4 map to the same return codes, and any other result becomes 5 after
            // the unknown-error toast.
            if (response.result == 0) {
                this.activity.orderNum = AppUtils.optString(response.json, "order_num");
                this.activity.orderId = AppUtils.optInt(response.json, "order_id");
                ret_code = 0;
            } else {
                if (response.result == 1) {
                    this.activity.showToastRes(R.string.confirm_order_param, Toast.LENGTH_LONG);
                    ret_code = 1;
                } else if (response.result == 2) {
                    this.activity.showToastRes(R.string.confirm_order_make_fail, Toast.LENGTH_LONG);
                    ret_code = 2;
                } else if (response.result == 3) {
                    this.activity.showToastRes(R.string.confirm_order_getnew_fail, Toast.LENGTH_LONG);
                    ret_code = 3;
                } else if (response.result == 4) {
                    this.activity.showToastRes(R.string.confirm_order_do_fail, Toast.LENGTH_LONG);
                    ret_code = 4;
                } else {
                    this.activity.showToastRes(R.string.confirm_order_do_unknow, Toast.LENGTH_LONG);
                    ret_code = 5;
                }
            }
            // Every non-empty response ends here with the chosen code and no array or object.
            callback.onResult(ret_code, null, null);
        }
    }
}
