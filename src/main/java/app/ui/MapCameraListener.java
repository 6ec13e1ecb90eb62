package app.ui;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.TranslateAnimation;
import com.amap.api.services.core.LatLonPoint;

import net.renvodor.masses.AddressChoiceActivity;
import net.renvodor.masses.R;

public class MapCameraListener implements AMap.OnCameraChangeListener {
    public final AddressChoiceActivity activity;

    public MapCameraListener(AddressChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * The geocode and pin bounce run only for moves not flagged by rowPicked or searchPending. Both
     * flags are reset after every stop, so each flag covers one move.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // centerPoint always follows the final camera target, flagged moves included, and is set
        // before the reverse geocode so that one looks up the new centre.
        activity.centerPoint = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
        if (!activity.rowPicked && !activity.searchPending) {
            activity.startReverseGeocode();
            // The marker is created once, at the camera target's screen point.
            if (activity.centerMarker == null) {
                LatLng target = activity.aMap.getCameraPosition().target;
                Point screenPosition = activity.aMap.getProjection().toScreenLocation(target);
                activity.centerMarker = activity.aMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_purple_pin)));
                activity.centerMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
                activity.centerMarker.setZIndex(1.0f);
            }

            // bounce the pin up from its current position
            LatLng translateFrom = activity.centerMarker.getPosition();
            Point screenPosition = activity.aMap.getProjection().toScreenLocation(translateFrom);
            // The target is 125 dp above the pin, rounded to whole pixels; at density 3.0 that is
            // 375 px.
            screenPosition.y -= (int) (activity.getResources().getDisplayMetrics().density * 125.0f + 0.5f);
            LatLng translateTo = activity.aMap.getProjection().fromScreenLocation(screenPosition);

            TranslateAnimation translateAni = new TranslateAnimation(translateTo);
            translateAni.setInterpolator(new AddressInterpolator(activity));
            translateAni.setDuration(600L);
            activity.centerMarker.setAnimation(translateAni);
            activity.centerMarker.startAnimation();
        }
        activity.searchPending = false;
        activity.rowPicked = false;
    }
}
