package app.ui;

import java.util.LinkedList;

import app.data.Cookery;
import app.popup.CookeryPopup;

import net.renvodor.masses.CookeryActivity;

/**
 * Supplies nothing: removeCookery always returns null, so callers must handle a null list.
 */
public class CookeryEmptyProvider implements CookeryPopup.CookeryProvider {
    public final CookeryActivity activity;

    public CookeryEmptyProvider(CookeryActivity activity) {
        this.activity = activity;
    }

    @Override
    public LinkedList<Cookery> removeCookery(int id) {
        return null;
    }
}
