/*
 * Handles a WeChat auth reply by reading openid and access_token. If either is missing or too
 * short, it stops with a toast. Otherwise it asks LoginActivity.requestUserInfo for the user
 * profile. A returned profile is logged, written to auth_login.json and stored as app.wechatUser,
 * and then requestLoginInfo runs. A null profile shows a failure toast.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import app.data.WechatUser;
import app.net.http.AppUtils;
import app.popup.BaseActivity;
import app.util.DebugLog;

import net.renvodor.masses.LoginActivity;
import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WechatLoginCallback implements AppUtils.ResultCallback {
    public final LoginActivity loginActivity;
    public final BaseActivity context;

    public WechatLoginCallback(LoginActivity activity, BaseActivity context) {
        this.loginActivity = activity;
        this.context = context;
    }

    @Override
    public void onResult(int result, JSONArray datas, JSONObject ret) {
        // A failed result or a null reply ends here with no toast and no further call.
        if (result != 0 || ret == null) {
            return;
        }

        String wechatOpenid = AppUtils.optString(ret, "openid");
        String wechatToken = AppUtils.optString(ret, "access_token");
        AppUtils.optString(ret, "unionid");
        // The openid needs at least 6 characters and the token at least 2. For example, a
        // 5-character openid is rejected with the data-failure toast.
        if (wechatOpenid == null || wechatToken == null || wechatOpenid.length() < 6 || wechatToken.length() < 2) {
            loginActivity.showToastRes(R.string.wauth_fail_data, Toast.LENGTH_LONG);
            return;
        }

        loginActivity.requestUserInfo(wechatToken, wechatOpenid, 0, new AppUtils.ResultCallback() {
            @Override
            public void onResult(int result, JSONArray datas, JSONObject ret) {
                if (ret != null) {
                    Log.e("LoginActivity", DebugLog.builder("wechatGetUser datas=").append(ret.toString()).toString());

                    // The raw profile JSON is saved before wechatUser is built from it.
                    AppUtils.writeObjectToFile(context, ret.toString(), "auth_login.json", false);

                    loginActivity.app.wechatUser = new WechatUser(ret);
                    LoginActivity.requestLoginInfo(loginActivity);
                }
                else {
                    loginActivity.showToastRes(R.string.wauth_fail_get_user, Toast.LENGTH_LONG);
                }
            }
        });
    }
}
