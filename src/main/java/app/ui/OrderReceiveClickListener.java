/*
 * Confirms receipt of an order from a dialog. The click reads the order at the stored position and
 * asks OrderActivity.updateOrder to set it to 2. When the reply comes, it writes flag 2 into that
 * same object, puts it back at the position and redraws the list.
 */
package app.ui;

import android.content.DialogInterface;

import app.data.Order;
import app.net.http.AppUtils;

import net.renvodor.masses.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderReceiveClickListener implements DialogInterface.OnClickListener {
    public final OrderActivity orderActivity;
    public final int position;

    public OrderReceiveClickListener(OrderActivity activity, int position) {
        this.orderActivity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The order is looked up when the button is pressed, so position must still point to the
        // same order.
        final Order order = orderActivity.orders.get(position);
        // order is final so the anonymous callback can change it after the request returns.
        OrderActivity.updateOrder(orderActivity, order, 2, false, 0, new AppUtils.ResultCallback() {
            @Override
            public void onResult(int result, JSONArray datas, JSONObject json) {
                // Flag 2 is set locally and the list refreshed whatever result updateOrder
                // reports.
                order.flag = 2;
                orderActivity.orders.set(position, order);
                // Without refreshList the adapter would not show the row's new flag.
                orderActivity.refreshList();
            }
        });
    }
}
