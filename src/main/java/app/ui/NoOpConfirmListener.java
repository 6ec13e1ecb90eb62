/*
 * Dialog click handler that does nothing; the ShopcartFragment passed in isn't kept.
 */
package app.ui;

import android.content.DialogInterface;

public class NoOpConfirmListener implements DialogInterface.OnClickListener {
    public NoOpConfirmListener(ShopcartFragment shopcartFragment) {

    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
