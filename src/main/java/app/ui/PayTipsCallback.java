/*
 * Result callback that reads the account balance from the returned data, stores it on the confirm
 * activity and shows it in the third pay tips text.
 */
package app.ui;

import android.util.Log;

import app.net.http.AppUtils;

import net.renvodor.masses.ConfirmActivity;
import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayTipsCallback implements AppUtils.ResultCallback {
    public final ConfirmActivity activity;
    
    public PayTipsCallback(ConfirmActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onResult(int ret_code, JSONArray ret_arr, JSONObject ret_data) {
        Log.e("ConfirmActivity", "ret_data=" + ret_data.toString());
        this.activity.yuanboBalance = AppUtils.optInt(ret_data, "value");
        // The balance is held in hundredths, so a value of 12345 becomes 123.45 and replaces {{a}}
        // in the tips text.
        String tips = this.activity.getResources().getString(R.string.confirm_pay_account_tips)
            .replace("{{a}}", AppUtils.formatDecimal(((double)this.activity.yuanboBalance)/100d, 2));
        this.activity.payTipsTexts[2].setText(tips);
    }
}
