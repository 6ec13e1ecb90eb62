package app.ui;

import java.util.LinkedList;

import app.data.Cookery;
import app.popup.CookeryPopup;

import net.renvodor.masses.CookeryActivity;

/**
 * Supplies nothing: getGoodsForCookery always returns null, so callers must handle a null list.
 */
public class CookeryEmptyProvider implements CookeryPopup.CookeryProvider {
    public final CookeryActivity activity;

    public CookeryEmptyProvider(CookeryActivity activity) {
        this.activity = activity;
    }

    @Override
    public LinkedList<Cookery> getGoodsForCookery(int id) {
        return null;
    }
}
