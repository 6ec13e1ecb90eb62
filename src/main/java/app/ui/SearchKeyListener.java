/*
 * Search dialog listener for the category fragment. Each search closes the dialog and adds the
 * keyword to the fragment's history if it is new. If the history changed, it is written to
 * goods_search.json before the goods search runs. Clearing empties the history and writes it to
 * the same file.
 */
package app.ui;

import android.util.Log;

import app.net.http.AppUtils;
import app.popup.SearchDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchKeyListener implements SearchDialog.SearchListener {

    public final CategoryFragment fragment;

    public SearchKeyListener(CategoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSearch(String str) {
        Log.e("FragmentCategory", "search str=" + str);
        boolean save = false;
        this.fragment.searchDialog.dismiss();
        // The history is created on the first search. After that, a word is added only when
        // indexOfString finds no match, so repeats are neither stored twice nor rewritten.
        if (this.fragment.searchKeys == null) {
            this.fragment.searchKeys = new JSONArray();
            this.fragment.searchKeys.put(str);
            save = true;
        } else {
            if (AppUtils.indexOfString(this.fragment.searchKeys, str) < 0) {
                this.fragment.searchKeys.put(str);
                save = true;
            }
        }
        if (save) {
            try {
                JSONObject data = new JSONObject();
                data.put("searched", this.fragment.searchKeys);
                Log.e("TAG", "searched data.toString()" + data.toString());
                // The whole history is written under the key searched each time it changes.
                AppUtils.writeObjectToFile(this.fragment.getActivity(), data.toString(), "goods_search.json", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The goods search runs whether or not the history was saved, including when building the
        // JSON throws.
        this.fragment.searchGoods(str);
    }

    @Override
    public void onClear() {
        try {
            // The history is reset before the JSON is built, so it stays empty in memory even if
            // writing fails.
            this.fragment.searchKeys = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("searched", this.fragment.searchKeys);
            AppUtils.writeObjectToFile(this.fragment.getActivity(), data.toString(), "goods_search.json", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
