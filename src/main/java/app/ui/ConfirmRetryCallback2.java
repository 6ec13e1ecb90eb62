package app.ui;

import app.data.ApiResponse;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.ConfirmActivity;

/**
 * Retries unlockGoods after an empty response, passing the owner activity and user name on each
 * attempt.
 */
public class ConfirmRetryCallback2 implements HttpUtils.ResultCallback {
    public final ConfirmActivity activity;
    public final String name;
    public final AppUtils.ResultCallback callback;

    @Override
    public void onResult(ApiResponse resp) {
        // A non-empty body passes the server result straight to the caller.
        if (resp.body != null && !resp.body.isEmpty()){
            callback.onResult(resp.result, null, null);
        } else if (resp.httpCode < 3) {
            ConfirmActivity.unlockGoods(activity, ++resp.httpCode, name, callback);
        } else {
            callback.onResult(44, null, null);
        }
    }

    public ConfirmRetryCallback2(ConfirmActivity act, String usr, AppUtils.ResultCallback callback){
        activity = act;
        name = usr;
        this.callback = callback;
    }
}
