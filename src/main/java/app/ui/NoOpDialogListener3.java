package app.ui;

import android.content.DialogInterface;

/**
 * Clicking does nothing; the shopcart fragment argument is not kept.
 */
public class NoOpDialogListener3 implements DialogInterface.OnClickListener {
    public NoOpDialogListener3(ShopcartFragment shopcartFragment) {

    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
