/*
 * Fills the distribution screen from its summary reply. The distribution count goes into the {{a}}
 * slot of the distrib_count string, value is kept as balance and shown as units plus fraction, and
 * history loading then starts at 0.
 */
package app.ui;

import android.util.Log;

import app.net.http.AppUtils;

import net.renvodor.masses.DistribActivity;
import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistribDataCallback implements AppUtils.ResultCallback {
    public final DistribActivity activity;

    public DistribDataCallback(DistribActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int status, JSONArray ret_datas, JSONObject ret_json) {

        Log.e("DistribActivity", "ret_data=" + ret_json.toString());

        int count = AppUtils.optInt(ret_json, "distribution");
        String text_format = activity.getResources().getString(R.string.distrib_count);
        String countText = text_format.replace("{{a}}", String.valueOf(count));
        activity.countText.setText(countText);
        activity.balance = AppUtils.optInt(ret_json, "value");
        // balance is in hundredths: 12345 shows 123 in the unit text, with the fraction part
        // formatted by AppUtils.
        activity.moneyUnitText.setText(String.valueOf(activity.balance / 100));
        activity.moneyDecimalText.setText(AppUtils.formatFractionPart(activity.balance));
        activity.loadHistory(0);
    }
}
