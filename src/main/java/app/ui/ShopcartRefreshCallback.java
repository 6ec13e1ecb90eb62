package app.ui;

import app.net.http.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopcartRefreshCallback implements AppUtils.ResultCallback {
    public final ShopcartExpressListener listener;

    public ShopcartRefreshCallback(ShopcartExpressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(int result_code, JSONArray ret_arr, JSONObject ret_data) {
        ShopcartFragment shopcartFragment = this.listener.owner;
        // The result code (the orders already in this time slot) goes to priority. Totals are recomputed
        // before loading is cleared and the express time text is refreshed.
        shopcartFragment.selectedTime.priority = result_code;
        shopcartFragment.updateTotals(true);
        this.listener.owner.setLoading(false);
        this.listener.owner.updateExpressTimeText();
    }
}
