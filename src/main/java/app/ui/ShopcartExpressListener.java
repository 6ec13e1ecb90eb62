/*
 * Registers the shopping cart fragment with the express popup as its listener. It declares no
 * methods and only holds the fragment in owner.
 */
package app.ui;

import app.popup.ExpressPopup;

/**
 * Express popup listener bound to a shopping cart fragment; ShopcartRefreshCallback reads its
 * owner.
 */
public class ShopcartExpressListener implements ExpressPopup.PopupListener {
    public final ShopcartFragment owner;

    public ShopcartExpressListener(ShopcartFragment shopcartFragment) {
        this.owner = shopcartFragment;
    }
}
