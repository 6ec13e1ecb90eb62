/*
 * Passes the main data reply to MainActivity.checkUpdate only when result is 0 and a JSON object
 * came back. Any other reply is dropped without feedback.
 */
package app.ui;

import app.net.http.AppUtils;

import net.renvodor.masses.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainDataCallback implements AppUtils.ResultCallback {
    public final MainActivity mainActivity;

    public MainDataCallback(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onResult(int result, JSONArray array, JSONObject datas) {
        if (result != 0 || datas == null) {
            return;
        }

        MainActivity.checkUpdate(mainActivity, datas);
    }
}
