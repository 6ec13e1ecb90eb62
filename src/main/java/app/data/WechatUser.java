/*
 * Third-party login profile read from JSON: nickname, head image URL, union id and open id.
 */
package app.data;

import android.util.Log;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class WechatUser{
	public String nickname;
	public String headImageUrl;
	public String unionId;
	public String openId;

	/**
	 * jsonObject must be non-null, because toString is called on it before any field is read.
	 */
	public WechatUser(JSONObject jsonObject) {
		Log.e("DataAuth", "JSONObject=" +jsonObject.toString());
		String city = AppUtils.optString(jsonObject, "city");
		this.nickname = AppUtils.optString(jsonObject, "nickname");
		this.unionId = AppUtils.optString(jsonObject, "unionid");
		this.headImageUrl = AppUtils.optString(jsonObject, "headimgurl");
		this.openId = AppUtils.optString(jsonObject, "openid");
	}
}
