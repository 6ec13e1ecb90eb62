/*
 * Finishes login. When the reply holds a region object, it saves the whole JSON to
 * user_login.json, parses the region into the application and builds the current Member from the
 * reply. The login activity is closed in every case.
 */
package app.ui;

import android.app.Activity;
import android.util.Log;

import app.data.Member;
import app.net.http.AppUtils;

import net.renvodor.masses.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

// 登录后首页回调
public class LoginResponseCallback implements AppUtils.ResultCallback {
	public final LoginActivity loginActivity;
	public final Activity activity;

	@Override
	public void onResult(int errCode, JSONArray arr, JSONObject json) {
		if (json != null) {
			Log.e("LoginActivity", "appLogin data received");
			JSONObject region = AppUtils.optJsonObject(json, "region");
			if (region != null) {
				AppUtils.writeObjectToFile(activity, json.toString(), "user_login.json", false);
				loginActivity.app.parseRegion(region);
				loginActivity.app.user = new Member(json);
			}
		}
		// Also reached for a null or region-less reply, so a failed login still closes the screen
		// with app.user unchanged.
		LoginActivity.closeActivity(loginActivity);
	}

	public LoginResponseCallback(LoginActivity loginActivity, Activity activity) {
		this.loginActivity = loginActivity;
		this.activity = activity;
	}
}
