/*
 * Stores each successful location fix in the application's shared location, creating it on the
 * first fix, and logs the result code and the coordinates.
 */
package app.ui;

import android.util.Log;

import app.util.DebugLog;

import app.data.GeoPoint;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;

import net.renvodor.masses.SplashActivity;

public class SplashLocationListener implements AMapLocationListener {

	public final SplashActivity activity;

	@Override
	public void onLocationChanged(final AMapLocation loc) {
		Log.e("SplashActivity", DebugLog.builder("onLocation code=")
				.append(loc.getErrorCode()).toString());
		// Error code 0 marks a fix. On any other code nothing is stored, so an earlier location
		// stays as it was.
		if (loc.getErrorCode() == 0) {
			// 当前定位结果
			LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
			if (activity.app.location == null) {
				activity.app.location = new GeoPoint();
			}
			activity.app.location.setLocation(loc.getLatitude(),
					loc.getLongitude());
			Log.e("SplashActivity",
					"onLocation ok, lat=" + loc.getLatitude() + ",lng="
							+ loc.getLongitude());
		} else {
			// 定位失败
			int errorCode = loc.getErrorCode();
		}

	}

	public SplashLocationListener(SplashActivity activity) {
		this.activity = activity;
	}
}
