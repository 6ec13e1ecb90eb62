/*
 * Turns the returned store list into labelled entries for the region screen and hands them to
 * showNearby. Each store is built from its JSON and flagged as featured when its id equals the
 * app's current region. Its label is the area text, holding either a distance from the given
 * coordinates or a no-distance text, followed by its address. When the array is null, an error
 * toast is shown and an empty list is still passed on.
 */
package app.ui;

import android.widget.Toast;

import app.data.Store;
import app.net.http.AppUtils;

import java.util.LinkedList;

import net.renvodor.masses.R;
import net.renvodor.masses.RegionActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionDistanceCallback implements AppUtils.ResultCallback {
    public final RegionActivity activity;
    public final double lng;
    public final double lat;

    public RegionDistanceCallback(RegionActivity activity, double lng, double lat) {
        this.activity = activity;
        this.lng = lng;
        this.lat = lat;
    }

    @Override
    public void onResult(int result_code, JSONArray ret_arr, JSONObject ret_data){
        LinkedList<Store> nearbyList = new LinkedList<Store>();
        if(ret_arr==null) {
            activity.showToastRes(R.string.server_data_error, Toast.LENGTH_LONG );
        } else {
            String areaFormat = activity.getResources().getString(R.string.region_area);
            String mi = activity.getResources().getString(R.string.sys_mi);
            String kmi = activity.getResources().getString(R.string.sys_kmi);
            String nodistance = activity.getResources().getString(R.string.region_dist_none);
            for(int i=0; i<ret_arr.length(); i++) {
                Store store = new Store(AppUtils.optJsonObjectAt(ret_arr, i));
                // buyCount is reset to 0 for every store placed in this list.
                store.buyCount = 0;
                // The store matching the app's current region is flagged as featured.
                store.featured = activity.app.region.id==store.id;
                String label;
                // A positive longitude is treated as a known position. Zero or a negative value
                // uses the no-distance text for every store.
                if(this.lng>0){
                    double radLng = AppUtils.toRadians(this.lng);
                    double radLat = AppUtils.toRadians(this.lat);
                    double radStoreLng = AppUtils.toRadians(store.longitude);
                    double radStoreLat = AppUtils.toRadians(store.latitude);
                    // haversine distance in metres, rounded to four decimals
                    double distance = Math.round(
                            Math.asin(
                                Math.sqrt(
                                    Math.pow(Math.sin((radLng - radStoreLng) / 2), 2)
                                        * (Math.cos(radStoreLat) * Math.cos(radLat))
                                        + Math.pow(Math.sin((radLat - radStoreLat) / 2), 2)))
                            * 2 * 6378137d * 10000) / 10000d;
                    // Below 3000 metres, whole metres are shown, so 2500.7 becomes 2500 with the
                    // metre suffix. From 3000 up, kilometres with one decimal are shown, so 4321
                    // becomes 4.3 with the kilometre suffix.
                    String distanceStr = distance<3000
                            ?String.valueOf((int)distance)+mi
                            :(AppUtils.formatDecimal(distance/1000d, 1)+kmi);
                    // The distance text replaces {{d}} in the area format, and the address is
                    // appended directly with no separator.
                    String areaStr = areaFormat.replace("{{d}}", distanceStr);
                    label = areaStr + store.address;
                } else {
                    label = areaFormat.replace("{{d}}", nodistance) + store.address;
                }
                store.label = label;
                nearbyList.add(store);
            }
        }
        // showNearby is called in both branches, so the screen always receives a list, possibly
        // empty.
        RegionActivity.showNearby(this.activity, nearbyList);
    }
}
