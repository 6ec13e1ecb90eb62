/*
 * Background thread that sleeps for delayMillis, then posts a scroll-to-bottom of the chat message
 * list to the UI thread; view calls must run there, hence runOnUiThread.
 */
package app.ui;

import android.widget.ScrollView;

import net.renvodor.masses.ChatActivity;

// 延时滚动线程
public class DelayScrollThread extends Thread {
	public final ChatActivity chatActivity;
	public final int delayMillis; //延时时间

	public DelayScrollThread(ChatActivity chatActivity, int delayMillis) {
		this.chatActivity = chatActivity;
		this.delayMillis = delayMillis;
	}
	@Override
	public void run() {
		try {
			sleep(delayMillis);
			chatActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					chatActivity.messageList.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		} catch (Exception e) {
			// An interrupted sleep lands here and skips the scroll.
			e.printStackTrace();
		}
	}
}
