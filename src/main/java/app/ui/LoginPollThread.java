/*
 * Polls app.wxResponse from a background thread and hands the WeChat result to LoginActivity on
 * the UI thread as soon as it appears. If it never appears, the loop runs out after about 32
 * one-second sleeps. The UI thread then hides the loading view and shows a long timeout toast.
 */
package app.ui;

import android.widget.Toast;

import net.renvodor.masses.LoginActivity;
import net.renvodor.masses.R;

// 每秒检查一次登录令牌，最多 32 次
public class LoginPollThread extends Thread {
    public final LoginActivity loginActivity;

    public LoginPollThread(LoginActivity activity) {
        this.loginActivity = activity;
    }

    @Override
    public void run() {
        for (int i = 0; i < 32; i++) {
            try {
                // A non-null wxResponse ends the wait, and the WeChat result is handled on the UI
                // thread.
                if (loginActivity.app.wxResponse != null) {
                    loginActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.handleWechatResult(loginActivity);
                        }
                    });

                    return;
                }

                sleep(1000);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached only when every check found no response, because the return above skips it
        // otherwise.
        loginActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginActivity.setLoadingVisible(false);
                loginActivity.showToastRes(R.string.wauth_fail_timeout, Toast.LENGTH_LONG);
            }
        });
    }
}
