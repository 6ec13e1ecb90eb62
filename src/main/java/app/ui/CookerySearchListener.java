/*
 * Search dialog listener for the cookery fragment. Each search closes the dialog and records the
 * keyword in the fragment's history array. If the history changed, it is saved to
 * cookery_search.json, and the cookery list then reloads from page 1 with the classify and type
 * indexes set to -1. Clearing writes an empty history to the same file.
 */
package app.ui;

import android.util.Log;

import app.net.http.AppUtils;
import app.popup.SearchDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CookerySearchListener implements SearchDialog.SearchListener {

    public final CookeryFragment owner;

    public CookerySearchListener(CookeryFragment cookeryFragment) {
        this.owner = cookeryFragment;
    }
    //search key listener
    @Override
    public void onSearch(String str) {
        Log.e("EEEE", "str=" + str);
        boolean save = false;
        this.owner.searchDialog.dismiss();
        // The history is created on the first search. Later searches add a word only if
        // indexOfString finds no match, so repeated words are neither stored twice nor written
        // again.
        if (this.owner.searchedWords == null) {
            this.owner.searchedWords = new JSONArray();
            this.owner.searchedWords.put(str);
            save = true;
        } else {
            if (AppUtils.indexOfString(this.owner.searchedWords, str) < 0) {
                this.owner.searchedWords.put(str);
                save = true;
            }
        }
        if (save) {
            try {
                JSONObject data = new JSONObject();
                data.put("searched", this.owner.searchedWords);
                Log.e("TAG", "data.toString()" + data.toString());
                // The whole history is serialized as an object under the key searched and written
                // on every change.
                AppUtils.writeObjectToFile(this.owner.getActivity(), data.toString(), "cookery_search.json", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.owner.keyword = str;
        this.owner.classifyIndex = -1;
        this.owner.page = 1;
        this.owner.typeIndex = -1;
        // The keyword and paging fields are set first, and the list loads whether or not the save
        // step threw.
        this.owner.loadCookeryPage(0);
    }

    @Override
    public void onClear() {
        try {
            // The in-memory history is replaced before the JSON is built, so it stays empty even
            // if the write step throws.
            this.owner.searchedWords = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("searched", this.owner.searchedWords);
            AppUtils.writeObjectToFile(this.owner.getActivity(), data.toString(), "cookery_search.json", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
