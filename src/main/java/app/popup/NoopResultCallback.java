package app.popup;

import app.data.ApiResponse;
import app.net.http.HttpUtils;

/**
 * Discards every response. The popup argument is not kept.
 */
public class NoopResultCallback implements HttpUtils.ResultCallback {

    public NoopResultCallback(CookeryPopup popup) {
        // noop
    }

    @Override
    public void onResult(ApiResponse response) {
    }
}
