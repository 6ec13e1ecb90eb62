/*
 * Reports the result of a cart request with a toast. Result 0 shows the success message and
 * reloads the cart with loadShopcart(0). Any other result shows the error message without a
 * reload.
 */
package app.ui;

import android.widget.Toast;

import app.net.http.AppUtils;

import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopcartCallback implements AppUtils.ResultCallback {
    public final ShopcartFragment shopcart;

    @Override
    public void onResult(int result, JSONArray array, JSONObject obj) {
        if (result == 0) {
            shopcart.showToast(R.string.shopcart_data_ok, Toast.LENGTH_LONG);
            shopcart.loadShopcart(0);
        }
        else {
            shopcart.showToast(R.string.shopcart_data_error, Toast.LENGTH_LONG);
        }
    }

    public ShopcartCallback(ShopcartFragment shopcart) {
        this.shopcart = shopcart;
    }
}
