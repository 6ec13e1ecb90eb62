/*
 * Turns a cart operation's status into a long toast on HomeFragment: the success string for one
 * status, the error string for every other.
 */
package app.ui;

import android.widget.Toast;

import app.net.http.AppUtils;

import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Same result handling as ShopcartResultCallback, with the toast shown through the home fragment.
 */
public class HomeShopcartResultCallback implements AppUtils.ResultCallback {
    public final HomeFragment fragment;

    public HomeShopcartResultCallback(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override // app.net.http.AppUtils.ResultCallback
    public void onResult(int status, JSONArray ret_datas, JSONObject ret_json) {
        // Only 0 counts as success. Any other value, e.g. 44, shows the error text, and the data
        // arguments are ignored either way.
        if (status == 0) {
            fragment.showToast(R.string.shopcart_data_ok, Toast.LENGTH_LONG);
        } else {
            fragment.showToast(R.string.shopcart_data_error, Toast.LENGTH_LONG);
        }
    }
}
