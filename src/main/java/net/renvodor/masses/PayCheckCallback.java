/*
 * Handles the server's answer to a payment-status query for one order and picks the next step. An
 * empty body is sent again through retryPayCheck while httpCode is below 3, and after that a
 * timeout error is shown. Result 0 unlocks the order's goods and hands over to PayConfirmCallback,
 * results 4 and 1 end with error toasts, and any other result polls again one second later on a
 * PayCheckRetryThread. The activity's shared payCheckCount caps the polling: from a reset to 0
 * there are at most 60 delayed rechecks.
 */
package net.renvodor.masses;

import app.data.ApiResponse;
import app.data.Order;
import app.net.http.HttpUtils;

public class PayCheckCallback implements HttpUtils.ResultCallback {

    public final OrderActivity orderActivity;
    public final Order order;
    public final int index;

    public PayCheckCallback(OrderActivity orderActivity, Order order, int index) {
        this.orderActivity = orderActivity;
        this.order = order;
        this.index = index;
    }

    @Override
    public void onResult(ApiResponse response) {
        if (response.body == null || response.body.isEmpty()) {
            if (response.httpCode < 3) {
                OrderActivity.retryPayCheck(orderActivity, this.order, ++response.httpCode, this.index);
            } else {
                OrderActivity.showPayError(orderActivity, 1, R.string.data_timeout, 5000);
            }
            return;
        }
        if (response.result == 0) {//支付确认记录成功
            OrderActivity.unlockGoodsWrapper(orderActivity, this.order, 0, new PayConfirmCallback(this));
        } else if (response.result == 4) { //找不到交易记录
            OrderActivity.showPayError(orderActivity, 1, R.string.confirm_pay_error_lost, 4000);
        } else if (response.result == 1) { //支付确认记录失败
            OrderActivity.showPayError(orderActivity, 1, R.string.confirm_pay_error, 4000);
        } else {
            if (orderActivity.payCheckCount >= 60) {//重试次数已用完
                orderActivity.showToastAndHideLoading(R.string.confirm_pay_timeout);
            } else {
                orderActivity.payCheckCount++;
                new PayCheckRetryThread(this).start();
            }
        }
    }

}
