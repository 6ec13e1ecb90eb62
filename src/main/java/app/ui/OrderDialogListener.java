/*
 * Holds the OrderActivity it was created with but does nothing when the dialog button is clicked.
 */
package app.ui;

import android.content.DialogInterface;

import net.renvodor.masses.OrderActivity;

public class OrderDialogListener implements DialogInterface.OnClickListener {
    public final OrderActivity activity;

    public OrderDialogListener(OrderActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
