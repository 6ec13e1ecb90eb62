/*
 * Starts the cancel chain for an order in the list. The dialog's confirm button reads the order at
 * the stored position and asks OrderActivity to unlock its goods. OrderCancelUnlockCallback then
 * updates the order, and OrderCancelResultCallback removes the row.
 */
package app.ui;

import android.content.DialogInterface;

import app.data.Order;

import net.renvodor.masses.OrderActivity;

public class OrderCancelListener implements DialogInterface.OnClickListener {
    public final OrderActivity activity;
    public final int position;

    public OrderCancelListener(OrderActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    /**
     * position is fixed when the dialog is built; the order is read at click time, so the list
     * must not change in between.
     */
    public void onClick(DialogInterface dialog, int which) {
        Order selected = activity.orders.get(position);
        activity.unlockGoods(selected, 0, new OrderCancelUnlockCallback(this, selected));
    }
}
