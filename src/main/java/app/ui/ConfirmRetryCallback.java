/*
 * Handles the reply to a coupon update from ConfirmActivity. A null or empty body calls
 * updateCoupon again only while httpCode is below 3, and a reply with content is left alone.
 */
package app.ui;

import app.data.ApiResponse;
import app.net.http.HttpUtils;

import net.renvodor.masses.ConfirmActivity;

public class ConfirmRetryCallback implements HttpUtils.ResultCallback {
    public final ConfirmActivity confirmActivity;
    public final int couponId;

    public ConfirmRetryCallback(ConfirmActivity activity, int couponId) {
        this.confirmActivity = activity;
        this.couponId = couponId;
    }

    @Override
    public void onResult(ApiResponse result) {
        if (result.body == null || result.body.isEmpty()) {
            if (result.httpCode < 3) {
                // The raised httpCode is passed on as the next call's count. For example, 2
                // becomes 3, and the next empty reply then stops.
                ConfirmActivity.updateCoupon(confirmActivity, ++result.httpCode, couponId);
            }
        }
    }
}
