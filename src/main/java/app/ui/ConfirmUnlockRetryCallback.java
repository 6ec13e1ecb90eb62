/*
 * Completes an unlockGoods request for ConfirmActivity and passes its outcome to an
 * AppUtils.ResultCallback. On an empty body it resends the request with the try count raised,
 * until the count runs out.
 */
package app.ui;

import app.data.ApiResponse;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.ConfirmActivity;

/**
 * Retries unlockGoods after an empty response, passing the owner activity and temp id on each
 * attempt.
 */
public class ConfirmUnlockRetryCallback implements HttpUtils.ResultCallback {
    public final ConfirmActivity activity;
    public final String tempId;
    public final AppUtils.ResultCallback callback;

    @Override
    public void onResult(ApiResponse resp) {
        // A non-empty body passes the server result straight to the caller.
        if (resp.body != null && !resp.body.isEmpty()){
            callback.onResult(resp.result, null, null);
        } else if (resp.httpCode < 3) {
            // Counts below 3 retry with the count raised by one, e.g. counts 0, 1 and 2 each send
            // again and an empty reply at count 3 gives up.
            ConfirmActivity.unlockGoods(activity, ++resp.httpCode, tempId, callback);
        } else {
            // After the last try the caller gets status 44, with no data array or JSON. callback
            // is used without a null check, so it must be set.
            callback.onResult(44, null, null);
        }
    }

    public ConfirmUnlockRetryCallback(ConfirmActivity activity, String tempId, AppUtils.ResultCallback callback){
        this.activity = activity;
        this.tempId = tempId;
        this.callback = callback;
    }
}
