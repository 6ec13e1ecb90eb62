/*
 * After a profile load, applies region data to the home fragment. If the app holds no region, it
 * first fetches the region and caches it on the app. It then shows the login layout only when no
 * user is logged in.
 */
package app.ui;

import android.view.View;

import app.data.Store;
import app.net.http.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileLoadCallback implements AppUtils.ResultCallback{
    public final HomeFragment fragment;

    public ProfileLoadCallback(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(int status, JSONArray ret_datas, JSONObject ret_json) {
        if (fragment.app.region == null) {
            fragment.requestRegionInfo(new AppUtils.ResultCallback() {
                @Override
                public void onResult(int status, JSONArray ret_datas, JSONObject ret_json) {
                    // A null reply leaves app.region null, so the next profile load requests the
                    // region again.
                    if (ret_json != null) {
                        Store zone = new Store(ret_json);
                        fragment.app.region = zone;
                        HomeFragment.applyRegionData(fragment, zone);
                    }
                }
            });
        } else {
            HomeFragment.applyRegionData(fragment, fragment.app.region);
        }
        // The login layout is set right away, not inside the region callback.
        fragment.loginLayout.setVisibility((fragment.app.user != null) ? View.GONE : View.VISIBLE);
    }
}
