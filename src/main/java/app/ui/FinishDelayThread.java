/*
 * Closes a suggestion activity two seconds after the thread starts. If the sleep is interrupted,
 * the exception is printed and finish is skipped.
 */
package app.ui;

import net.renvodor.masses.SuggestActivity;

public class FinishDelayThread extends Thread {
	public final SuggestActivity activity;

	@Override
	public void run() {
		try {
			Thread.sleep(2000);
			activity.finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public FinishDelayThread(final SuggestActivity activity) {
		this.activity = activity;
	}
}
