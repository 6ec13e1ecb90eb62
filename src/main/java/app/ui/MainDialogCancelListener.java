/*
 * Gives a MainActivity dialog a button whose click does no work of its own. Pressing it only lets
 * the dialog dismiss; the activity passed in is stored and nothing more.
 */
package app.ui;

import android.content.DialogInterface;

import net.renvodor.masses.MainActivity;

/**
 * Dialog button listener for MainActivity; onClick never uses the stored activity.
 */
public class MainDialogCancelListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // No action; the dialog closes itself.
    }

    public MainDialogCancelListener(MainActivity mainActivity){
        this.activity = mainActivity;
    }
}
