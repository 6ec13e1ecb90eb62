package app.ui;

import app.net.http.AppUtils;

import net.renvodor.masses.ConfirmActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSubmitCallback implements AppUtils.ResultCallback {
    public final ConfirmActivity activity;
    public final int goodsId;
    public final int shopId;
    public final int addressId;
    public final String remark;

    public OrderSubmitCallback(ConfirmActivity activity, int goodsId, int shopId, int addressId, String remark) {
        this.activity = activity;
        this.goodsId = goodsId;
        this.shopId = shopId;
        this.addressId = addressId;
        this.remark = remark;
    }

    @Override
    public void onResult(int result_code, JSONArray ret_arr, JSONObject ret_data) {
        // Any non-zero result returns to pay type selection with 0. Only a zero result submits the
        // order with the stored goods, shop, address and remark.
        if (result_code != 0) {
            this.activity.selectPayType(0);
        } else {
            this.activity.submitOrder(this.goodsId, this.shopId, this.addressId, this.remark);
        }
    }
}
