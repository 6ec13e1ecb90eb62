/*
 * Selection listener for the order detail screen that only stores its activity and declares no
 * methods of its own.
 */
package app.ui;

import app.ui.adapter.SelectItemAdapter;

import net.renvodor.masses.OrderDetailActivity;

public class OrderDetailListener implements SelectItemAdapter.SelectListener {
    public final OrderDetailActivity activity;

    public OrderDetailListener(OrderDetailActivity activity) {
        this.activity = activity;
    }
}
