package app.ui;

import app.net.http.AppUtils;

import net.renvodor.masses.ConfirmActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSubmitCallback implements AppUtils.ResultCallback {
    public final ConfirmActivity activity;
    public final int zoneId;
    public final int couponId;
    public final int feeFull;
    public final String tradeId;

    public OrderSubmitCallback(ConfirmActivity activity, int zoneId, int couponId, int feeFull, String tradeId) {
        this.activity = activity;
        this.zoneId = zoneId;
        this.couponId = couponId;
        this.feeFull = feeFull;
        this.tradeId = tradeId;
    }

    @Override
    public void onResult(int result_code, JSONArray ret_arr, JSONObject ret_data) {
        // Any non-zero result returns to pay type selection with 0. Only a zero result submits the
        // order with the stored zone, coupon, fee and trade id.
        if (result_code != 0) {
            this.activity.selectPayType(0);
        } else {
            this.activity.submitOrder(this.zoneId, this.couponId, this.feeFull, this.tradeId);
        }
    }
}
