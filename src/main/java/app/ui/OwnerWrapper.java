package app.ui;

import app.popup.ExpressPopup;

/**
 * Express popup listener bound to a shopping cart fragment; ShopcartRefreshCallback reads its
 * owner.
 */
public class OwnerWrapper implements ExpressPopup.PopupListener {
    public final ShopcartFragment owner;

    public OwnerWrapper(ShopcartFragment shopcartFragment) {
        this.owner = shopcartFragment;
    }
}
