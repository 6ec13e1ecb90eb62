package app.ui;

import app.util.DebugLog;

import app.data.ApiResponse;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.CookeryActivity;

import org.json.JSONObject;

/**
 * Handles the subscription query for a cookery and sets the subscribe button from the reply.
 */
public class CookerySubsCallback implements HttpUtils.ResultCallback {

	public final CookeryActivity activity;
	public final int cookeryId;

	@Override
	public void onResult(ApiResponse res) {
		// An empty body asks for the status again with the try count raised by one, only while the
		// count is below 3. After that it stops without a message.
		if (res.body == null || res.body.isEmpty()) {
			if (res.httpCode < 3) {
				CookeryActivity.loadCookeryStatus(activity, cookeryId, ++res.httpCode);
			}
			return;
		}

		DebugLog.appendLog(DebugLog.builder("getCookerySubs="), res.body,
				"GoodsActivity");
		JSONObject jData = AppUtils.optJsonObject(res.json, "data");
		int subscribedId = AppUtils.optInt(jData, "cookery_id");
		// Any cookery_id above 0 in data marks the cookery and its button as subscribed.
		activity.updateSubscriptButton(activity.cookery.starred = subscribedId > 0);
	}

	public CookerySubsCallback(CookeryActivity activity, int cookeryId) {
		this.activity = activity;
		this.cookeryId = cookeryId;
	}
}
