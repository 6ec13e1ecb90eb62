/*
 * Runs when chat initialisation returns. It adds the received messages and appends a robot welcome
 * line. Outside the 07:00–19:30 window it appends a second service-time line. It then starts a 1.5
 * s delayed scroll to the bottom.
 */
package app.ui;

import android.text.format.Time;

import app.net.http.AppUtils;

import app.util.DebugLog;

import net.renvodor.masses.ChatActivity;
import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

// 聊天初始化完成回调
public class ChatWelcomeCallback implements AppUtils.ResultCallback {
	public final ChatActivity chatActivity;

	@Override
	public void onResult(int errCode, JSONArray arr, JSONObject json) {
		chatActivity.addReceivedMessages(arr);

		// append welcome message
		String welcome = chatActivity.getResources().getString(R.string.chat_robot_welcome);
		ChatActivity.appendMessage(chatActivity, welcome, 0);
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();
		// Minutes since midnight in the device's current zone, e.g. 19:45 gives 19*60+45 = 1185,
		// which is above 1170 and adds the service-time line.
		final int tm = time.hour * 60 + time.minute;

		DebugLog.concatAndLog("inited tm =", tm, "ChatActivity");
		// 19:30 以后或 7:00 以前
		if (tm > 1170 || tm < 420) {
			welcome = chatActivity.getResources().getString(R.string.chat_robot_svtime);
			ChatActivity.appendMessage(chatActivity, welcome, 0);
		}
		// Started after both messages are appended, so the delayed scroll reaches the last one.
		new DelayScrollThread(chatActivity, 1500).start();
	}

	public ChatWelcomeCallback(ChatActivity chatActivity) {
		this.chatActivity = chatActivity;
	}
}
