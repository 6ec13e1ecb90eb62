/*
 * Serves as a request callback wherever HttpUtils expects a ResultCallback but the reply does not
 * matter. It ignores whatever comes back.
 */
package app.ui;

import app.data.ApiResponse;
import app.net.http.HttpUtils;

import net.renvodor.masses.BirdApplication;

public class NoOpResultCallback implements HttpUtils.ResultCallback {

    /**
     * Every response is discarded, and the constructor keeps nothing.
     */
    public NoOpResultCallback(BirdApplication _application) {
    }

    @Override
    public void onResult(ApiResponse response) {
    }
}
