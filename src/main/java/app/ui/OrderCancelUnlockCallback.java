/*
 * Forms the middle step of the cancel chain. Once the goods unlock call answers, it asks
 * OrderActivity to update the same order with 5. It hands itself to OrderCancelResultCallback,
 * which reads the listener and order stored here.
 */
package app.ui;

import app.data.Order;
import app.net.http.AppUtils;

import net.renvodor.masses.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderCancelUnlockCallback implements AppUtils.ResultCallback {
    public final OrderCancelListener owner;
    public final Order order;

    public OrderCancelUnlockCallback(OrderCancelListener owner, Order order) {
        this.owner = owner;
        this.order = order;
    }

    /**
     * The code is not checked, so the update with 5 follows whether or not the unlock succeeded.
     */
    public void onResult(int code, JSONArray datas, JSONObject json_data) {
        OrderActivity.updateOrder(owner.activity, order, 5, false, 0, new OrderCancelResultCallback(this));
    }
}
