/*
 * Waits one second on its own thread, then queries the payment status again for the same order and
 * index with retry set to 0; an interruption or any other exception is only printed.
 */
package net.renvodor.masses;

public class PayCheckRetryThread extends Thread {

    public final PayCheckCallback payCheckCallback;

    public PayCheckRetryThread(PayCheckCallback payCheckCallback) {
        this.payCheckCallback=payCheckCallback;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000L); //1秒后重新查询
            OrderActivity.retryPayCheck(payCheckCallback.orderActivity, payCheckCallback.order, 0, payCheckCallback.index);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
