/*
 * Sends sendExpresserNotify again for a ConfirmActivity order when the previous attempt got no
 * reply body. The temp id, order number and fee stay the same on every send.
 */
package app.ui;

import app.data.ApiResponse;
import app.net.http.HttpUtils;

import net.renvodor.masses.ConfirmActivity;

public class ExpresserNotifyRetryCallback implements HttpUtils.ResultCallback {
    public final ConfirmActivity confirmActivity;
    public final String tempId;
    public final String orderNum;
    public final int payFee;

    public ExpresserNotifyRetryCallback(ConfirmActivity activity, String tempId, String orderNum, int payFee) {
        this.confirmActivity = activity;
        this.tempId = tempId;
        this.orderNum = orderNum;
        this.payFee = payFee;
    }

    @Override
    public void onResult(ApiResponse result) {
        // An empty reply reruns sendExpresserNotify with the same data while httpCode is below 3.
        // A non-empty reply or the last failure produces no message.
        if (result.body == null || result.body.isEmpty()) {
            if (result.httpCode < 3) {
                // The pre-increment stores the raised count in result before it is passed on, e.g.
                // a first call at count 0 leads to at most four sends.
                ConfirmActivity.sendExpresserNotify(confirmActivity, ++result.httpCode, tempId, orderNum, payFee);
            }
        }
    }
}
