/*
 * Reports the result of an add-to-cart request on the zones screen with a long toast: status 0
 * shows the success string and any other status shows the error string.
 */
package app.ui;

import android.widget.Toast;

import app.net.http.AppUtils;

import net.renvodor.masses.R;
import net.renvodor.masses.ZonesActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopcartResultCallback implements AppUtils.ResultCallback {

    public final ZonesActivity activity;

    public ShopcartResultCallback(ZonesActivity activity) {
        this.activity = activity;
    }

    @Override // app.net.http.AppUtils.ResultCallback
    public void onResult(int status, JSONArray ret_datas, JSONObject ret_json) {
        // Only 0 counts as success; e.g. status 1 or -1 shows the error toast.
        if (status == 0) {
            activity.showToastRes(R.string.shopcart_data_ok, Toast.LENGTH_LONG);
        } else {
            activity.showToastRes(R.string.shopcart_data_error, Toast.LENGTH_LONG);
        }
    }
}
