/*
 * Removes a cookery from the activity's selection and refreshes the menu counter, which is hidden
 * when the count reaches zero; the updated list itself is returned.
 */
package app.ui;

import android.view.View;

import java.util.LinkedList;

import app.data.Cookery;
import app.popup.CookeryPopup;

import net.renvodor.masses.CookeryMysActivity;

public class MysItemRemover implements CookeryPopup.CookeryProvider {

    public final CookeryMysActivity activity;

    public MysItemRemover(CookeryMysActivity activity) {
        this.activity = activity;
    }

    @Override
    public LinkedList<Cookery> removeCookery(int id) {
        // remove(int) on a LinkedList removes by index, so id is used as a position in
        // selectedCookeries.
        activity.selectedCookeries.remove(id);
        activity.menuCountView.setText(String.valueOf(activity.selectedCookeries.size()));
        activity.menuCountView.setVisibility(activity.selectedCookeries.size() > 0 ? View.VISIBLE : View.GONE);
        return activity.selectedCookeries;
    }
}
