/*
 * Dialog click listener that reports a confirmed comment by calling its popup's submitter with
 * arguments 0, null and null.
 */
package app.popup;

import android.content.DialogInterface;

public class SubmitListener implements DialogInterface.OnClickListener {

	public final CommentPopup popup;

	public SubmitListener(CommentPopup popup) {

		this.popup = popup;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Runs for whichever button it is attached to, ignoring which; the popup's submitter must
		// already be set.
		popup.submitter.onResult(0, null, null);
	}
}
