/*
 * Relays the reply to ConfirmActivity.requestPayment to a result callback, with the payinfo object
 * when the reply has content.
 */
package app.ui;

import app.data.ApiResponse;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.util.DebugLog;

import net.renvodor.masses.ConfirmActivity;

import org.json.JSONObject;

public class PaymentRetryCallback implements HttpUtils.ResultCallback {
    public final ConfirmActivity confirmActivity;
    public final int payFee;
    public final AppUtils.ResultCallback callback;

    public PaymentRetryCallback(ConfirmActivity activity, int payFee, AppUtils.ResultCallback callback) {
        this.confirmActivity = activity;
        this.payFee = payFee;
        this.callback = callback;
    }

    @Override
    public void onResult(ApiResponse result) {
        // An empty body retries requestPayment with no toast, raising httpCode by one and passing
        // payFee through unchanged. From 3 on the caller gets 44.
        if (result.body == null || result.body.isEmpty()) {
            if (result.httpCode < 3) {
                ConfirmActivity.requestPayment(confirmActivity, ++result.httpCode, payFee, callback);
            }
            else {
                callback.onResult(44, null, null);
            }
            return;
        }

        // A body with content is logged in full. Then payinfo is read from the already parsed
        // result.json, and the caller gets result.result and that object, with null for the array.
        DebugLog.appendAndLog(DebugLog.builder("orderPayment datas="), result.body, "ConfirmActivity");
        JSONObject info = AppUtils.optJsonObject(result.json, "payinfo");
        callback.onResult(result.result, null, info);
    }
}
