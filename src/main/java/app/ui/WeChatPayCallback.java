/*
 * Receives the server's payment info for an order and starts a WeChat payment. Result 1 hides the
 * loading view and shows a parameter error. Result 0 with data builds a PayReq from the returned
 * fields, sends it through the WeChat API and starts a PayPollThread that waits for the outcome.
 * Any other case hides loading and shows a payment error.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.data.Order;
import app.net.http.AppUtils;

import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeChatPayCallback implements AppUtils.ResultCallback {
    public final OrderActivity.OrderItemListener itemListener;
    public final Order payData;
    public final int position;

    public WeChatPayCallback(OrderActivity.OrderItemListener _itemListener, Order _payData, int _position) {
        itemListener = _itemListener;
        payData = _payData;
        position = _position;
    }

    @Override
    public void onResult(int result, JSONArray jsonArray, JSONObject data) {
        if (result == 1) {
            itemListener.activity.setLoadingVisible(false);
            itemListener.activity.showToastRes(R.string.api_param_error, Toast.LENGTH_LONG);
        }
        else if (result == 0 && data != null) {
            OrderActivity activity = itemListener.activity;
            Log.e("DataWPay", "JSONObject=" + data.toString());

            String appId = AppUtils.optString(data, "appId");
            String partnerId = AppUtils.optString(data, "partnerId");
            // timeStamp is read as an int and turned back into a string when the request is filled
            // in.
            int timeStamp = AppUtils.optInt(data, "timeStamp");
            String nonceStr = AppUtils.optString(data, "nonceStr");
            String prepayId = AppUtils.optString(data, "prepayId");
            String paySign = AppUtils.optString(data, "paySign");

            // The API object is created and registered under the same app id before sending; the
            // request's own appId comes from the server reply.
            IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
            api.registerApp("YOUR_WECHAT_APP_ID");
            // PayPollThread waits for this status to change
            activity.app.statusCode = -8;
            // statusCode is set before sendReq, so a status reported after sending cannot be
            // overwritten by this assignment.
            PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = partnerId;
            req.prepayId = prepayId;
            // This is the fixed package value that WeChat app payment requests use.
            req.packageValue = "Sign=WXPay";
            req.nonceStr = nonceStr;
            req.timeStamp = String.valueOf(timeStamp);
            req.sign = paySign;
            api.sendReq(req);
            // setLoadingVisible is not called on this path; the poll thread handles the outcome
            // using the same order and list position.
            new PayPollThread(activity, payData, position).start();
        }
        else {
            itemListener.activity.setLoadingVisible(false);
            itemListener.activity.showToastRes(R.string.confirm_payment_error, Toast.LENGTH_LONG);
        }
    }
}
