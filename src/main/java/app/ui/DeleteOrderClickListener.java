package app.ui;

import android.content.DialogInterface;

import app.data.Order;
import app.net.http.AppUtils;

import net.renvodor.masses.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteOrderClickListener implements DialogInterface.OnClickListener {
    public final OrderActivity activity;
    public final int position;

    public DeleteOrderClickListener(OrderActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        Order order = activity.orders.get(position);
        // The row removed is the position captured when the dialog was built. The list changes
        // only inside this callback, and only when the server reports the delete done (code 0).
        OrderActivity.deleteOrder(activity, order, 0, new AppUtils.ResultCallback() {
            @Override
            public void onResult(int code, JSONArray arr, JSONObject obj) {
                if (code == 0) {
                    activity.orders.remove(position);
                }
                activity.refreshList();
            }
        });
    }
}
