/*
 * Listener for a cart delete dialog's button that does nothing itself; any closing of the dialog
 * is left to the dialog.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Dialog button listener that does nothing. The cart argument is accepted but not stored.
 */
public class CartDeleteCancelListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	public CartDeleteCancelListener(final ShopcartFragment cart) {
	}
}
