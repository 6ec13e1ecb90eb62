/*
 * Handles a tap on an input-tip suggestion. It builds a PoiItem from the tip as the picker's regeo
 * result and clears the old results, the selection and the OK button. It then moves the camera to
 * the tip's point, toggles the soft keyboard and starts a POI search around that point.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Tip;

import net.renvodor.masses.AddressChoiceActivity;

public class AddressSuggestClickListener implements AdapterView.OnItemClickListener {
    public final AddressChoiceActivity activity;

    public AddressSuggestClickListener(AddressChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The size check skips taps past the end of the current tip list, e.g. position 5 when
        // only 3 tips are held.
        if (activity.tipItems != null && activity.tipItems.size() > pos) {
            Tip thisItem = activity.tipItems.get(pos);
            // searchPending is set before the camera move so that MapCameraListener skips its
            // reverse geocode for this move, which keeps the tip-based regeoResult.
            activity.searchPending = true;
            activity.pendingKeyword = thisItem.getName();
            activity.centerPoint = thisItem.getPoint();
            activity.regeoResult = new PoiItem("tip", thisItem.getPoint(), thisItem.getName(), thisItem.getAddress());
            activity.regeoResult.setCityName(thisItem.getDistrict());
            activity.regeoResult.setAdName("");
            activity.searchResults.clear();
            // -1 means no row is selected, so any later row tap counts as a new selection.
            activity.resultAdapter.selectedIndex = -1;
            activity.okButton.setVisibility(View.GONE);
            activity.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activity.centerPoint.getLatitude(), activity.centerPoint.getLongitude()), 16f));
            activity.toggleSoftInput(activity.keywordInput);
            activity.searchPoi();
        }
    }
}
