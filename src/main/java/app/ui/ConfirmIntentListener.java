/*
 * Dialog click handler that launches a stored intent from the shopping-cart fragment with request
 * code 1031. When needConfirm is set, a click opens a second confirm dialog with the given yes/no
 * labels, and only its positive button starts the intent. Otherwise the intent starts at once.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import net.renvodor.masses.R;

// 确认intent
public class ConfirmIntentListener implements DialogInterface.OnClickListener {
	public final boolean needConfirm;
	public final String yesText;
	public final String noText;
	public final ShopcartFragment fragment;
	public final Intent intent;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (needConfirm) {
			final String title = fragment.getResources().getString(R.string.confirm_confirm_again);
			final String message = fragment.getResources().getString(R.string.confirm_ask1);
			fragment.app.showConfirmDialog(yesText, noText, title, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Uses the same request code 1031 as the direct branch, so the fragment's
					// result handling sees one code either way.
					fragment.startActivityForResult(intent, 1031);
				}
			}, new DialogInterface.OnClickListener() {
				// Declining does nothing and leaves the intent unstarted.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, fragment.getActivity(), R.drawable.ic_ask);
		} else {
			fragment.startActivityForResult(intent, 1031);
		}
	}

	public ConfirmIntentListener(ShopcartFragment fragment, boolean needConfirm,
								 String yesText, String noText, Intent intent) {
		this.fragment = fragment;
		this.needConfirm = needConfirm;
		this.yesText = yesText;
		this.noText = noText;
		this.intent = intent;
	}
}
