/*
 * Runs the second stage of loading the order list. The order array from the server first goes
 * through app.fetchGoodsData, keyed by each entry's goods_id, and only then reaches
 * OrderActivity.onGoodsLoaded. Which path hands the array over depends on the count fetchGoodsData
 * returns.
 */
package app.ui;

import android.app.Activity;

import app.net.http.AppUtils;

import net.renvodor.masses.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads goods details for the returned order array before handing the array to the activity. A
 * failed or null reply hands over null.
 */
public class OrderGoodsLoadCallback implements AppUtils.ResultCallback {
    public final OrderActivity orderActivity;
    public final Activity context;

    public OrderGoodsLoadCallback(OrderActivity activity, Activity context) {
        this.orderActivity = activity;
        this.context = context;
    }

    @Override
    public void onResult(int result, JSONArray array, JSONObject obj) {
        if (result != 0 || array == null) {
            // Passing null tells the activity the load failed; a nonzero result and a missing
            // array are treated alike.
            OrderActivity.onGoodsLoaded(orderActivity, null);
            return;
        }

        int gradeCnt = orderActivity.app.fetchGoodsData(1, array, null, 0, new AppUtils.ResultCallback() {
            @Override
            public void onResult(int result, JSONArray datas, JSONObject ret) {
                // The inner result is ignored, so the order array is handed over even if the goods
                // request fails.
                OrderActivity.onGoodsLoaded(orderActivity, array);
            }
        }, "goods_id", this.context);
        // When the returned count is below 1 the array is handed over here at once; otherwise the
        // request callback hands it over.
        if (gradeCnt < 1) {
            OrderActivity.onGoodsLoaded(orderActivity, array);
        }
    }
}
