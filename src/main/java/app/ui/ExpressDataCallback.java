/*
 * Turns the delivery time reply for one area into ShopcartFragment.expressTimes and refreshes the
 * cart's time display. An empty reply runs loadExpressFee again with the counter raised, until the
 * counter gives out. Any non-empty reply redraws the time text and, when reload is set, reloads
 * the cart list afterwards. A failed result first clears the times and shows a parameter error.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.data.DeliveryTimeSlot;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.R;

import org.json.JSONArray;

public class ExpressDataCallback implements HttpUtils.ResultCallback {
    public final ShopcartFragment shopcart;
    public final int areaId;
    public final boolean reload;

    public ExpressDataCallback(ShopcartFragment shopcart, int areaId, boolean reload) {
        this.shopcart = shopcart;
        this.areaId = areaId;
        this.reload = reload;
    }

    @Override
    public void onResult(ApiResponse result) {
        if (result.body == null || result.body.isEmpty()) {
            // Empty replies retry loadExpressFee while the counter is below 64.
            if (result.httpCode < 64) {
                shopcart.showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                // The count is carried through httpCode, e.g. starting at 0 there are at most 65
                // requests before the error toast.
                ShopcartFragment.loadExpressFee(shopcart, areaId, reload, ++result.httpCode);
            }
            else {
                shopcart.showToast(R.string.server_data_error, Toast.LENGTH_LONG);
            }

            return;
        }

        // Success needs both result 0 and a parsed json object. A 0 without json takes the error
        // branch.
        if (result.result == 0 && result.json != null) {
            JSONArray dataArray = AppUtils.optJsonArray(result.json, "datas");
            if (dataArray == null) {
                shopcart.expressTimes = null;
            }
            else {
                // Each entry becomes one DeliveryTimeSlot. An empty array ends up as null expressTimes,
                // the same as a missing one.
                DeliveryTimeSlot[] dateSlots = new DeliveryTimeSlot[dataArray.length()];
                for (int i = 0; i < dataArray.length(); i++) {
                    dateSlots[i] = new DeliveryTimeSlot(AppUtils.optJsonObjectAt(dataArray, i));
                }

                shopcart.expressTimes = dateSlots;
                if (dataArray.length() < 1) {
                    shopcart.expressTimes = null;
                }
            }

            // updateDates runs only for a successful reply. The time text below is refreshed for
            // every non-empty reply.
            shopcart.updateDates(reload);
        }
        else {
            shopcart.showToast(R.string.api_param_error, Toast.LENGTH_LONG); // 客户端参数错误
            // Clearing the times on an error keeps slots from an earlier reply from surviving a
            // failed one.
            shopcart.expressTimes = null;
        }

        shopcart.updateExpressTimeText();
        // With reload set, the cart reloads after the times are set, even when the reply was an
        // error.
        if (reload) {
            shopcart.loadShopcart(0);
        }
    }
}
