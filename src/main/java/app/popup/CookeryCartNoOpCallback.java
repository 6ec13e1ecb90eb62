/*
 * Lets a cart post be sent with a non-null callback while success, errors and failed requests all
 * end silently.
 */
package app.popup;

import app.data.ApiResponse;
import app.net.http.HttpUtils;

/**
 * Discards the answers to the menu popup's cart posts. The popup argument is not kept.
 */
public class CookeryCartNoOpCallback implements HttpUtils.ResultCallback {

    public CookeryCartNoOpCallback(CookeryPopup popup) {
        // noop
    }

    @Override
    public void onResult(ApiResponse response) {
    }
}
