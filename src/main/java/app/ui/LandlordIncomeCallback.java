/*
 * Turns the income response into a web page. It reads a token from the JSON and builds the
 * landowner orders URL from the encoded token and a code cut from the timestamp. It then opens
 * that URL in a web view titled with the income string. An empty body, a missing token or a token
 * of six characters or fewer shows an error toast instead.
 */
package app.ui;

import android.net.Uri;
import android.widget.Toast;

import app.util.DebugLog;

import app.data.ApiResponse;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.LandlordActivity;
import net.renvodor.masses.R;

// 我的收益回调
public class LandlordIncomeCallback implements HttpUtils.ResultCallback {
	public final LandlordActivity landlordActivity;
	public final int timestamp;

	@Override
	public void onResult(ApiResponse response) {
		if (response.body == null || response.body.isEmpty()) {
			landlordActivity.showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
			return;
		}
		DebugLog.appendAndLog(DebugLog.newBuilder("goIncome datas="), response.body, "LandlordActivity");
		String token = AppUtils.optString(response.json, "token");
		if (token != null && token.length() > 6) {
			// The code parameter drops the first four characters of the timestamp's decimal form,
			// e.g. 12345678 becomes 5678; substring(4) throws if that form is shorter than four
			// characters.
			token = AppUtils.siteUrl("/wechat/landowner_orders?from=0&token=")
					+ Uri.encode(token) + "&code=" + String.valueOf(timestamp).substring(4);
			final String title = landlordActivity.getResources().getString(R.string.landlord_income);
			LandlordActivity.openWebViewOf(landlordActivity, token, title);
		} else {
			final String message = landlordActivity.getResources().getString(R.string.server_update_fail);
			landlordActivity.showToastText(message, Toast.LENGTH_LONG);
		}
	}

	public LandlordIncomeCallback(LandlordActivity landlordActivity,
			final int timestamp) {
		this.landlordActivity = landlordActivity;
		this.timestamp = timestamp;
	}

}
