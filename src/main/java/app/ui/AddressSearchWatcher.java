/*
 * Turns each edit of the keyword box into an asynchronous input-tip request whose results go to
 * the activity's tipListener; blank text sends nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;

import net.renvodor.masses.AddressChoiceActivity;

public class AddressSearchWatcher implements TextWatcher {
    public final AddressChoiceActivity activity;

    public AddressSearchWatcher(AddressChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        String newText = s.toString().trim();

        // Trimming first means a box holding only spaces has length 0, so no request is made.
        if (newText.length() > 0) {
            // The empty second argument is the city, and the city limit is switched on before the
            // request starts.
            InputtipsQuery inputQuery = new InputtipsQuery(newText, "");
            // A new Inputtips object is created for every edit, so several requests can be in
            // flight at once and their replies may arrive in any order.
            Inputtips mInputTipSearch = new Inputtips(activity, inputQuery);
            inputQuery.setCityLimit(true);
            mInputTipSearch.setInputtipsListener(activity.tipListener);
            // run the tip request asynchronously
            mInputTipSearch.requestInputtipsAsyn();
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }
}
