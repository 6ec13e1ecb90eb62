/*
 * Applies region data fetched for the shopping cart. The loading state is cleared first on every
 * reply. A failure or a null object shows a long error toast. A success parses the region into the
 * app, resets the groups and calls onHidden on the fragment.
 */
package app.ui;

import android.widget.Toast;

import app.net.http.AppUtils;

import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerDataCallback implements AppUtils.ResultCallback {
    public final ShopcartFragment shopcart;

    public ServerDataCallback(ShopcartFragment shopcart) {
        this.shopcart = shopcart;
    }

    @Override
    public void onResult(int result, JSONArray array, JSONObject obj) {
        shopcart.setLoading(false);
        if (result != 0 || obj == null) {
            shopcart.showToast(R.string.server_data_error, Toast.LENGTH_LONG);
            return;
        }

        shopcart.app.parseRegion(obj);
        shopcart.app.resetGroups(null);
        shopcart.onHidden();
    }
}
