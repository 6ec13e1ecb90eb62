package app.ui;

import app.data.ApiResponse;
import app.net.http.HttpUtils;

import net.renvodor.masses.BirdApplication;

public class EmptyOrderCallback implements HttpUtils.ResultCallback {

    /**
     * Every response is discarded, and the constructor keeps nothing.
     */
    public EmptyOrderCallback(BirdApplication _application) {
    }

    @Override
    public void onResult(ApiResponse response) {
    }
}
