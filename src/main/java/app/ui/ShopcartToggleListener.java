/*
 * Hands the shopping cart fragment to ToggleItemAdapter as its toggle listener and keeps it in
 * shopcart.
 */
package app.ui;

import app.ui.adapter.ToggleItemAdapter;

/**
 * Holds the cart fragment for toggle events and declares no methods of its own.
 */
public class ShopcartToggleListener implements ToggleItemAdapter.ToggleListener {
    public final ShopcartFragment shopcart;

    public ShopcartToggleListener(ShopcartFragment shopcart) {
        this.shopcart = shopcart;
    }
}
