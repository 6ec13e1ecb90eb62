/*
 * Maps the checked radio button in the address picker's type group to one of the first four
 * typeNames entries and stores it as searchType. It then reruns the reverse geocode so the results
 * reflect the new type.
 */
package app.ui;

import android.widget.RadioGroup;

import net.renvodor.masses.AddressChoiceActivity;
import net.renvodor.masses.R;

public class AddressRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final AddressChoiceActivity activity;

    public AddressRadioListener(AddressChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Defaults to typeNames[0] so that an id matching none of the four cases still leaves a
        // valid type.
        activity.searchType = activity.typeNames[0];
        switch (checkedId) {
            case R.id.radio0:
                activity.searchType = activity.typeNames[0];
                break;
            case R.id.radio1:
                activity.searchType = activity.typeNames[1];
                break;
            case R.id.radio2:
                activity.searchType = activity.typeNames[2];
                break;
            case R.id.radio3:
                activity.searchType = activity.typeNames[3];
                break;
        }
        activity.startReverseGeocode();
    }
}
