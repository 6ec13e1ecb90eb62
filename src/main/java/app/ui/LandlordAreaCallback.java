/*
 * Handles the area-data response for the landlord screen. An empty body toasts and retries through
 * loadAreas, carrying the attempt count in response.httpCode, until the count reaches 3, then
 * shows an error toast. A non-empty body sets the area name label from the response's data object.
 */
package app.ui;

import android.widget.Toast;

import app.util.DebugLog;

import app.data.ApiResponse;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.LandlordActivity;
import net.renvodor.masses.R;

import org.json.JSONObject;

// 获取房东区域数据回调
public class LandlordAreaCallback implements HttpUtils.ResultCallback {
	public final LandlordActivity landlordActivity;
	public final int areaCode;

	@Override
	public void onResult(ApiResponse response) {
		if (response.body == null || response.body.isEmpty()) {
			// httpCode is reused as the attempt counter: at 0, 1 or 2 it is incremented and passed
			// back to loadAreas; at 3 or more the callback gives up.
			if (response.httpCode < 3) {
				landlordActivity.showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
				LandlordActivity.loadAreas(landlordActivity, areaCode, ++response.httpCode);
			} else {
				landlordActivity.showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
			}
			return;
		}
		DebugLog.appendAndLog(DebugLog.newBuilder("getAreaData datas="), response.body, "LandlordActivity");
		JSONObject data = AppUtils.optJsonObject(response.json, "data");
		// A reply without a data object leaves the label unchanged.
		if (data != null) {
			landlordActivity.areaNameText.setText(AppUtils.optString(data, "name"));
		}
	}

	public LandlordAreaCallback(LandlordActivity landlordActivity,
								final int areaCode) {
		this.landlordActivity = landlordActivity;
		this.areaCode = areaCode;
	}
}
