/*
 * Handles the login reply for the home fragment. When the returned data holds a region object, the
 * raw reply is saved to user_login.json, the region is parsed and a Member is built from the data.
 * The wrapped callback is then invoked with result 0 and no data.
 */
package app.ui;

import android.util.Log;

import app.data.Member;
import app.net.http.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginCallback implements AppUtils.ResultCallback {
    public final HomeFragment fragmentHome;
    public final AppUtils.ResultCallback callback;

    public LoginCallback(HomeFragment _fragmentHome, AppUtils.ResultCallback _callback) {
        fragmentHome = _fragmentHome;
        callback = _callback;
    }

    @Override
    public void onResult(int result, JSONArray jsonArray, JSONObject data) {
        if (data != null) {
            Log.e("FragmentHome","appLogin data=" + data.toString());
            JSONObject jr = AppUtils.optJsonObject(data, "region");
            if(jr != null)
            {
                //save to file
                AppUtils.writeObjectToFile(fragmentHome.getActivity(), data.toString(), "user_login.json", false);

                fragmentHome.app.parseRegion(jr);
                fragmentHome.app.user = new Member(data);
            }
        }
        // This runs whether or not user data arrived, so the caller continues even when no user
        // was set.
        callback.onResult(0, null, null);
    }
}
