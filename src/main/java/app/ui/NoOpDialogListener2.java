package app.ui;

import android.content.DialogInterface;

/**
 * Dialog button listener that does nothing. The cart argument is accepted but not stored.
 */
public class NoOpDialogListener2 implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	public NoOpDialogListener2(final ShopcartFragment cart) {
	}
}
