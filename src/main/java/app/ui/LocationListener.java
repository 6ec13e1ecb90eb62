/*
 * Takes AMap location updates for MainActivity. When the error code is 0, the coordinates go into
 * a GeoPoint. That point is passed to the page at currentPage, stored as app.location and logged.
 * Any other error code leaves the stored location as it was.
 */
package app.ui;

import android.util.Log;

import app.data.GeoPoint;
import app.util.DebugLog;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;

import net.renvodor.masses.MainActivity;

public class LocationListener implements AMapLocationListener {
    public final MainActivity mainActivity;

    public LocationListener(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation.getErrorCode() == 0) {
            new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            GeoPoint geoPoint = new GeoPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            // A page slot can be null. In that case only delivery to the page is skipped, and the
            // location is still stored.
            if (mainActivity.pages[mainActivity.currentPage] != null) {
                mainActivity.pages[mainActivity.currentPage].onEvent(geoPoint);
            }

            mainActivity.app.location = geoPoint;
            Log.e("MainActivity", DebugLog.builder("onLocation ok, lat=").append(aMapLocation.getLatitude()).append(",lng=").append(aMapLocation.getLongitude()).toString());
        }
        else {
            aMapLocation.getErrorCode();
        }
    }
}
