/*
 * Finishes a confirmed payment once the goods-unlock request has answered, whatever code it
 * reports. The order at the index captured when checking began is set to flag 1 and the list is
 * redrawn, then the loading view is hidden and a success toast is shown.
 */
package net.renvodor.masses;

import app.data.Order;
import app.net.http.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayConfirmCallback implements AppUtils.ResultCallback{

    public final PayCheckCallback payCheckCallback;

    public PayConfirmCallback(PayCheckCallback payCheckCallback) {
        this.payCheckCallback=payCheckCallback;
    }

    @Override
    public void onResult(int code, JSONArray resultArray, JSONObject payJson) {
        Order ord = payCheckCallback.orderActivity.orders.get(payCheckCallback.index);
        if (ord != null) {
            ord.flag = 1;
            payCheckCallback.orderActivity.refreshList();
        }
        payCheckCallback.orderActivity.showToastAndHideLoading(R.string.confirm_pay_ok);
    }
}
