/*
 * Polls the application's statusCode every 2 seconds, up to 100 times, and waits for it to leave
 * -8. When the value changes, onPayResult runs on the UI thread with the order, the status and the
 * list position. If it never changes, a payment timeout error is shown on the UI thread instead.
 */
package app.ui;

import app.data.Order;

import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.R;

public class PayPollThread extends Thread {
    public final OrderActivity activity;
    public final Order payData;
    public final int position;

    public PayPollThread(OrderActivity _activity, Order _payData, int _position) {
        activity = _activity;
        payData = _payData;
        position = _position;
    }

    @Override
    public void run()
    {
        // 100 polls with 2-second sleeps give about 200 seconds before the timeout message.
        for (int i=0; i<100; i++) {
            try
            {
                //checkpay
                if(activity.app.statusCode != -8) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // statusCode is read again inside the runnable, so the value passed is
                            // the one current on the UI thread, which may differ from the value
                            // that ended polling.
                            OrderActivity.onPayResult(activity, payData, activity.app.statusCode, position);
                        }
                    });
                    return;
                }
                else {
                    Thread.sleep(2000);
                }
            }
            catch (Exception e)
            {
                // An exception, such as an interrupt during sleep, is logged and uses up one poll
                // without waiting.
                e.printStackTrace();
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OrderActivity.showPayError(activity, 1, R.string.confirm_pay_timeout, 4000);
            }
        });
    }
}
