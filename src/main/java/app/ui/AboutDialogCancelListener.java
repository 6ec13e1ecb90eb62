/*
 * Dialog button handler for the about screen; it keeps a reference to the activity, but its click
 * does nothing.
 */
package app.ui;

import android.content.DialogInterface;

import net.renvodor.masses.AboutActivity;

public class AboutDialogCancelListener implements DialogInterface.OnClickListener {

    public final AboutActivity activity;

    public AboutDialogCancelListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
