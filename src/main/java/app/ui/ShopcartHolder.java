package app.ui;

import app.ui.adapter.ToggleItemAdapter;

/**
 * Holds the cart fragment for toggle events and declares no methods of its own.
 */
public class ShopcartHolder implements ToggleItemAdapter.ToggleListener {
    public final ShopcartFragment shopcart;

    public ShopcartHolder(ShopcartFragment v) {
        this.shopcart = v;
    }
}
