/*
 * Dialog click listener handed to the comment popup's confirmation dialog; its handler does
 * nothing itself.
 */
package app.popup;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnClickListener {

	public CancelListener(CommentPopup popup) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
