/*
 * Receives location fixes for the address picker. A fix with error code 0 is stored on the app as
 * a GeoPoint and becomes the picker's centre point, and the map camera moves there at zoom 16;
 * searchPending and the keyword box are then cleared.
 */
package app.ui;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import app.data.GeoPoint;

import net.renvodor.masses.AddressChoiceActivity;

public class AddressLocationListener implements AMapLocationListener {
    public final AddressChoiceActivity activity;

    public AddressLocationListener(final AddressChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Only error code 0 counts as a fix; any other code leaves the app location, the centre
        // point and the camera unchanged.
        if (location.getErrorCode() == 0) {
            LatLng mLatLng = new LatLng(location.getLatitude(),location.getLongitude());
            GeoPoint new_location = new GeoPoint(location.getLatitude(), location.getLongitude());
            activity.app.location = new_location;
            Log.e("AddressChoiceActivity", "onLocation ok, lat=" + location.getLatitude() + ",lng=" + location.getLongitude());
            activity.centerPoint = new LatLonPoint(mLatLng.latitude, mLatLng.longitude);
            activity.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16f));
            // Clearing searchPending means the picker is no longer treated as being in a tip
            // search.
            activity.searchPending = false;
            activity.keywordInput.setText("");
        } else {
            location.getErrorCode();
        }
    }
}
