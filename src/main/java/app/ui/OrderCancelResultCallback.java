/*
 * Ends the cancel chain. It reaches the activity and the row position through
 * OrderCancelUnlockCallback and its OrderCancelListener, reports the cancel, drops the row and
 * redraws the list.
 */
package app.ui;

import app.net.http.AppUtils;

import net.renvodor.masses.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderCancelResultCallback implements AppUtils.ResultCallback {
    public final OrderCancelUnlockCallback owner;

    public OrderCancelResultCallback(OrderCancelUnlockCallback owner) {
        this.owner = owner;
    }

    /**
     * The code is not checked. The row is removed by the stored position, not by order, so the
     * list must keep its order until now.
     */
    public void onResult(int code, JSONArray datas, JSONObject json_data) {
        OrderActivity.notifyCancel(owner.owner.activity, owner.order, 0);
        owner.owner.activity.orders.remove(owner.owner.position);
        // refreshList comes after the removal so the adapter redraws from the shortened list.
        owner.owner.activity.refreshList();
    }
}
