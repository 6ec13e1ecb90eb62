/*
 * Background thread that waits for app.statusCode to leave -8. It then reports that value through
 * ConfirmActivity.onWxPayResult on the UI thread, or shows a timeout tip and finishes after about
 * 200 seconds.
 */
package app.ui;

import net.renvodor.masses.ConfirmActivity;
import net.renvodor.masses.R;

// 每两秒检查一次支付状态，最多 100 次
public class ConfirmPayPollThread extends Thread {
    public final ConfirmActivity confirmActivity;
    public final String tradeId;

    public ConfirmPayPollThread(ConfirmActivity activity, String tradeId) {
        this.confirmActivity = activity;
        this.tradeId = tradeId;
    }

    @Override
    public void run() {
        for (int i = 0; i < 100; i++) {
            try {
                // The loop keeps waiting only while statusCode is -8. Any other value is delivered
                // once on the UI thread and the thread ends.
                if (confirmActivity.app.statusCode != -8) {
                    confirmActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // statusCode is read again when this Runnable runs on the UI thread,
                            // so the value passed is the one current at that moment.
                            ConfirmActivity.onWxPayResult(confirmActivity, confirmActivity.app.statusCode, tradeId);
                        }
                    });
                    return;
                }
                sleep(2000);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached after 100 tries, about 200 seconds, with statusCode still -8.
        confirmActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmActivity.showTipThenFinish(1, R.string.confirm_pay_timeout, 4000);
            }
        });
    }
}
