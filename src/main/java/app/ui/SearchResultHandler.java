/*
 * Handles the home screen search dialog. A submitted term closes the dialog and is added to the
 * fragment's searchKeys history if it is not already there. A new term causes the whole history to
 * be written to goods_search.json under the key searched. The term is then stored as pendingSearch
 * on the app, and MainActivity switches to page 1. Clearing replaces the history with an empty
 * array and writes that to the same file.
 */
package app.ui;

import android.util.Log;

import app.net.http.AppUtils;
import app.popup.SearchDialog;

import net.renvodor.masses.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultHandler implements SearchDialog.SearchListener {
    public final HomeFragment fragmentHome;

    public SearchResultHandler(HomeFragment _fragmentHome) {
        fragmentHome = _fragmentHome;
    }

    @Override
    public void onSearch(String str) {
        Log.e("FragmentHome", "search str=" + str);
        fragmentHome.searchDialog.dismiss();
        JSONArray ja = fragmentHome.searchKeys;
        boolean isNew = false;
        // A null history starts a new array holding this term. Otherwise the term is appended only
        // when indexOfString reports it missing, so repeating a search leaves the list and the
        // file unchanged.
        if (ja == null) {
            fragmentHome.searchKeys = new JSONArray();
            fragmentHome.searchKeys.put(str);
            isNew = true;
        }
        else {
            if (AppUtils.indexOfString(ja, str) < 0) {
                fragmentHome.searchKeys.put(str);
                isNew = true;
            }
        }
        if (isNew) {
            //save to searched keys
            try {
                JSONObject newData = new JSONObject();
                newData.put("searched", fragmentHome.searchKeys);
                Log.e("TAG", "searched data.toString()" + newData.toString());
                AppUtils.writeObjectToFile(fragmentHome.getActivity(), newData.toString(), "goods_search.json", false);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // This runs even if saving failed, so the search still goes ahead; the cast throws
        // ClassCastException if the fragment is hosted by any other activity.
        fragmentHome.app.pendingSearch = str;
        ((MainActivity)fragmentHome.getActivity()).switchPage(1);
    }

    @Override
    public void onClear() {
        try {
            // The in-memory list is reset before the JSON is built, so it stays cleared even if
            // building the JSON throws.
            fragmentHome.searchKeys = new JSONArray();
            JSONObject newData = new JSONObject();
            newData.put("searched", fragmentHome.searchKeys);
            AppUtils.writeObjectToFile(fragmentHome.getActivity(), newData.toString(), "goods_search.json", false);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
