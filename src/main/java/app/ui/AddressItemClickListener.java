/*
 * Handles taps on a row of the address result list. When the tapped row isn't already selected, it
 * shows the OK button, centres the map on that result's point at zoom 16, and marks the row
 * selected so the adapter redraws its highlight.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;

import net.renvodor.masses.AddressChoiceActivity;

public class AddressItemClickListener implements AdapterView.OnItemClickListener {
    public final AddressChoiceActivity activity;

    public AddressItemClickListener(AddressChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Tapping the already-selected row does nothing, so repeated taps don't move the camera
        // again or set rowPicked again.
        if (pos != activity.resultAdapter.selectedIndex) {
            LatLng markerLocation = new LatLng(
                    activity.resultAdapter.items.get(pos).getLatLonPoint().getLatitude(),
                    activity.resultAdapter.items.get(pos).getLatLonPoint().getLongitude()
            );
            activity.okButton.setVisibility(View.VISIBLE);
            // Setting rowPicked before the camera move makes MapCameraListener skip its reverse
            // geocode and pin bounce for this one move.
            activity.rowPicked = true;
            activity.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerLocation, 16f));
            // selectedIndex is set after the move, then notifyDataSetChanged rebinds the list so
            // the new row shows as selected.
            activity.resultAdapter.selectedIndex = pos;
            activity.resultAdapter.notifyDataSetChanged();
        }
    }
}
