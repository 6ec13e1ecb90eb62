/*
 * Gives the shopping cart's region dialog a button that does no work on click, so pressing it only
 * lets the dialog close.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Clicking does nothing; the shopcart fragment argument is not kept.
 */
public class ShopcartRegionCancelListener implements DialogInterface.OnClickListener {
    public ShopcartRegionCancelListener(ShopcartFragment shopcartFragment) {

    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
