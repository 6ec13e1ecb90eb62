/*
 * Registers a DistribActivity with CouponExchangePopup as its ExchangeListener; every listener
 * method comes from the interface itself.
 */
package app.ui;

import app.popup.CouponExchangePopup;

import net.renvodor.masses.DistribActivity;

/**
 * Adds no members of its own; it only holds the activity.
 */
public class DistribExchangeListener implements CouponExchangePopup.ExchangeListener {
    public final DistribActivity activity;

    public DistribExchangeListener(DistribActivity activity) {
        this.activity = activity;
    }
}
