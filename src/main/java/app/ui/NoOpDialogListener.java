/*
 * Dialog button handler for the shopping cart whose click does nothing; the fragment passed in is
 * not kept.
 */
package app.ui;

import android.content.DialogInterface;

public class NoOpDialogListener implements DialogInterface.OnClickListener {
    public NoOpDialogListener(ShopcartFragment shopcartFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
