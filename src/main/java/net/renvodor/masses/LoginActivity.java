/*
 * Login screen that starts WeChat authorization and opens the service and privacy pages. Tapping
 * the WeChat entry clears app.wxResponse, sends a SendAuth request, shows the loading view and
 * starts LoginPollThread. handleWechatResult then reads app.wxResponse; a success code goes to
 * requestAccessToken with WechatLoginCallback. requestUserInfo fetches the profile with a token
 * and openid, and requestLoginInfo passes the stored union and open ids to app.loginApp. The
 * static helpers let the callback and thread classes drive the activity.
 */
package net.renvodor.masses;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wang.avi.AVLoadingIndicatorView;

import app.ui.LoginPollThread;
import app.ui.LoginResponseCallback;
import app.ui.WechatLoginCallback;
import app.data.ApiResponse;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity  implements View.OnClickListener {
    public LinearLayout navigateBar;
    public RelativeLayout backButton;
    public LinearLayout wechatLayout;
    public TextView wechatText;
    public TextView serviceText;
    public TextView privacyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (BirdApplication) getApplication();
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_login);
        // loadingContainer and loadingView belong to BaseActivity; they must be assigned here
        // before setLoadingVisible is used.
        loadingContainer = (RelativeLayout) findViewById(R.id.login_rlyo_loading);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.login_loading);
        navigateBar = (LinearLayout)findViewById(R.id.login_lyo_navigatebar);
        backButton = (RelativeLayout) findViewById(R.id.login_rlyo_navi_back);
        backButton.setOnClickListener(LoginActivity.this);
        app.applyItemLayout(navigateBar, 0);
        wechatLayout = (LinearLayout) findViewById(R.id.login_lyo_wechat);
        wechatLayout.setOnClickListener(LoginActivity.this);
        wechatText = (TextView) findViewById(R.id.login_txv_wechat);
        wechatText.setOnClickListener(LoginActivity.this);
        serviceText = (TextView) findViewById(R.id.login_txv_service);
        serviceText.setOnClickListener(LoginActivity.this);
        privacyText = (TextView) findViewById(R.id.login_txv_privacy);
        privacyText.setOnClickListener(LoginActivity.this);
    }

    @Override
    public void onStop() { super.onStop(); }
    @Override
    public void onPause() { super.onPause(); Log.e("LoginActivity", "onPause"); }
    @Override
    public void onDestroy() { super.onDestroy(); Log.e("LoginActivity", "onDestroy"); }
    @Override
    public void onResume() { super.onResume(); Log.e("LoginActivity", "onResume"); }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onSaveInstanceState(savedInstanceState, persistentState);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v){
        String title;
        String urlString;
        switch (v.getId()) {
            case R.id.login_rlyo_navi_back: finish(); break;
            // The layout and its text both start the same authorization.
            case R.id.login_lyo_wechat:
            case R.id.login_txv_wechat:
            {
                // This first API object is used only to check whether WeChat is installed; the
                // request is sent through the second one, which is created with the app id.
                IWXAPI api = WXAPIFactory.createWXAPI(LoginActivity.this, null);
                api.registerApp("YOUR_WECHAT_APP_ID");
                if (!api.isWXAppInstalled()) {
                    showToastRes(R.string.wpay_not_install, Toast.LENGTH_SHORT);

                } else {
                    IWXAPI wxapi = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WECHAT_APP_ID");
                    wxapi.registerApp("YOUR_WECHAT_APP_ID");
                    Log.e("LoginActivity", "startWechatAuth=" + wxapi.toString());
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo" ;
                    req.state = "wechat_login_masses";
                    // Cleared before sending, so the result read later cannot be one left over
                    // from an earlier attempt.
                    app.wxResponse = null;
                    wxapi.sendReq(req);
                    setLoadingVisible(true);
                    new LoginPollThread(LoginActivity.this).start();
                }
            }
            break;
            case R.id.login_txv_service:
                title = getResources().getString(R.string.about_protocol);
                urlString = AppUtils.siteUrl("/service_protocol");
                openWebPage(urlString, title);
                break;
            case R.id.login_txv_privacy:
                title = getResources().getString(R.string.about_privacy);
                urlString = AppUtils.siteUrl("/service_privacy");
                openWebPage(urlString, title);
                break;
            default: break;
        }
    } //end onClick

    @Override
    public void setLoadingVisible(boolean isVisible) {
        if(isVisible){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)loadingContainer.getLayoutParams();
            if (null!=params){
                int top = -(int)(app.displayMetrics.heightPixels*0.60);
                params.setMargins(0,top,0,0);
                loadingContainer.setLayoutParams(params);
            }
        }
        super.setLoadingVisible(isVisible);
    }

    public final void openWebPage(String urlString, String titleString){
        Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
        intent.putExtra("url", urlString);
        intent.putExtra("title", titleString);
        startActivity(intent);
    }

    /**
     * Exchanges the authorization code for a token with a GET that carries the app credentials in
     * the query. A non-empty reply goes to the callback with code 0 and the parsed json. An empty
     * body is retried with the incremented httpCode until it reaches 3, and then the callback gets
     * code 44 with null json.
     */
    public void requestAccessToken(String codeString, int retryCount, final AppUtils.ResultCallback callback) {
        String urlString = "https://api.weixin.qq.com/sns/oauth2/access_token?"
            + "appid=YOUR_WECHAT_APP_ID"
            + "&secret=YOUR_WECHAT_APP_SECRET"
            + "&code=" + codeString + "&grant_type=authorization_code";

        try {
            app.apiClient.getAsync(urlString, this, retryCount, new HttpUtils.ResultCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            if (response.body != null && !response.body.isEmpty()) {
                                // A null callback is allowed; the reply is then dropped.
                                if (callback != null) {
                                    callback.onResult(0, null, response.json);
                                }
                            } else {
                                // retry up to the third attempt, then report error code 44
                                if (response.httpCode < 3) {
                                    LoginActivity.this.requestAccessToken(codeString, ++response.httpCode, callback);
                                } else if (callback != null) {
                                    callback.onResult(44, null, null);
                                }
                            }
                        }
                    }); //end call async
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //end requestAccessToken

    /**
     * Token and openid are sent both in the URL query and in the JSON body. Retries and error code
     * 44 follow the same rule as requestAccessToken.
     */
    public void requestUserInfo(String tokenString, String openId, int retryCount, final AppUtils.ResultCallback callback) {
        String urlString = "https://api.weixin.qq.com/sns/userinfo?"
            + "access_token=" + tokenString + "&openid=" + openId;

        try {
            JSONObject params = new JSONObject();
            params.put("access_token", tokenString);
            params.put("openid", openId);
            app.apiClient.postAsync(urlString, params, this, retryCount, new HttpUtils.ResultCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            if (response.body != null && !response.body.isEmpty()) {
                                if (callback != null) {
                                    callback.onResult(0, null, response.json);
                                }
                            } else {
                                if (response.httpCode < 3) {
                                    LoginActivity.this.requestUserInfo(tokenString, openId, ++response.httpCode, callback);
                                } else if (callback != null) {
                                    callback.onResult(44, null, null);
                                }
                            }
                        }
                    }); //end call async
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //end requestUserInfo

    /**
     * Reads app.wechatUser, which must already be set; a null value throws before loginApp is
     * reached.
     */
    public static void requestLoginInfo(LoginActivity activity) {
        activity.app.loginApp(activity, activity.app.wechatUser.unionId, activity.app.wechatUser.openId,
                0, new LoginResponseCallback(activity, activity));
    }

    /**
     * Requires app.wxResponse to be set; a null response throws at resp.errCode. The loading view
     * is hidden first in every case.
     */
    public static void handleWechatResult(LoginActivity activity) {
        activity.setLoadingVisible(false);
        int toastResId = 0;
        BaseResp resp = activity.app.wxResponse;
        // Denied, cancelled and unknown codes each pick a toast. ERR_OK leaves toastResId at 0, so
        // no toast is shown and the flow continues with the token exchange.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED: toastResId = R.string.wauth_fail_deny; break;
            case BaseResp.ErrCode.ERR_USER_CANCEL: toastResId = R.string.wauth_fail_user_ccanel; break;
            case BaseResp.ErrCode.ERR_OK:{
                // The cast holds because the request sent from onClick was a SendAuth.Req.
                SendAuth.Resp authResp = (SendAuth.Resp)resp;
                String codeString = authResp.code;
                activity.requestAccessToken(codeString, 0, new WechatLoginCallback(activity, activity));
            } break;
            default: toastResId = R.string.wauth_fail; break;
        }

        if (toastResId > 0) {
            activity.showToastRes(toastResId, Toast.LENGTH_LONG);
        }
    }

    /**
     * Static so the callback classes can close the screen once login finishes.
     */
    public static void closeActivity(LoginActivity activity) {
        activity.finish();
    }
}
