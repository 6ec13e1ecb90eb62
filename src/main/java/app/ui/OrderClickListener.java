/*
 * Dialog button listener for the order screen; onClick ignores the dialog and the button index and
 * performs no action.
 */
package app.ui;

import android.content.DialogInterface;

import net.renvodor.masses.OrderActivity;

public class OrderClickListener implements DialogInterface.OnClickListener {
    public final OrderActivity activity;

    public OrderClickListener(OrderActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
