package app.ui;

import app.data.ApiResponse;
import app.net.http.HttpUtils;

import net.renvodor.masses.ConfirmActivity;

public class PayRetryCallback implements HttpUtils.ResultCallback {
    public final ConfirmActivity confirmActivity;
    public final String payTempId;
    public final String payMessage;
    public final int payType;

    public PayRetryCallback(ConfirmActivity activity, String payTempId, String payMessage, int payType) {
        this.confirmActivity = activity;
        this.payTempId = payTempId;
        this.payMessage = payMessage;
        this.payType = payType;
    }

    @Override
    public void onResult(ApiResponse result) {
        // An empty reply reruns sendExpresserNotify with the same data while httpCode is below 3.
        // A non-empty reply or the last failure produces no message.
        if (result.body == null || result.body.isEmpty()) {
            if (result.httpCode < 3) {
                ConfirmActivity.sendExpresserNotify(confirmActivity, ++result.httpCode, payTempId, payMessage, payType);
            }
        }
    }
}
