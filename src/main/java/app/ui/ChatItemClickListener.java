/*
 * Handles taps on chat list rows by reading the tapped message from the activity's message list
 * and acting on its type. Type 1 shows the chat image in a popup that is created once and then
 * reused. Type 2 requests a goods grade through a callback. Other types are only logged.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import app.util.DebugLog;

import app.data.ChatMessage;
import app.net.http.AppUtils;
import app.popup.PhotoPopup;

import net.renvodor.masses.ChatActivity;

import org.json.JSONArray;

// ChatActivity聊天列表item点击事件
public class ChatItemClickListener implements AdapterView.OnItemClickListener {
	public final ChatActivity chatActivity;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.e("ChatActivity", "item click. pos=" + position + ",id=" + id);
		// Assumes position indexes chatActivity.messages directly, so the list must show messages
		// in the same order as that collection.
		ChatMessage item = chatActivity.messages.get(position);
		DebugLog.appendIntAndLog(DebugLog.newBuilder("onItemClick type"), item.type, "ChatActivity");
		if (item.type == 1) {
			String url = AppUtils.regionUrl("/images/chats/" + item.content);
			// The first image tap creates the popup and stores it on the activity; later taps
			// reuse it through showImage with the new URL.
			if (chatActivity.imageViewer != null){
				chatActivity.imageViewer.showImage(url);
			} else {
				chatActivity.imageViewer = new PhotoPopup(chatActivity, url);
			}
		} else if (item.type == 2) {
			// The message's goodsId is wrapped in a one-element array for the callback, while the
			// grade request itself uses recommendGoodsId.
			JSONArray array = new JSONArray();
			array.put(item.goodsId);
			chatActivity.app.fetchGoodsGrade(chatActivity, item.recommendGoodsId, 0,
					new GradeCallback(chatActivity, item, array, chatActivity));
		}
	}

	public ChatItemClickListener(ChatActivity chatActivity) {
		this.chatActivity = chatActivity;
	}
}
