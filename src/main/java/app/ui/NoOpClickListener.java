/*
 * Dialog click listener that takes no action on any button. onClick ignores both the dialog and
 * the button index.
 */
package app.ui;

import android.content.DialogInterface;

import net.renvodor.masses.OrderActivity;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public final OrderActivity orderActivity;

    public NoOpClickListener(OrderActivity activity) {
        this.orderActivity = activity;
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {

    }
}
