/*
 * Parses the ingredients reply for one cookery. Each entry in datas becomes a GoodsSummary and a
 * Goods whose origin is the content text and whose subname is the comprise_typs string at index
 * type. The Goods list is pushed to the activity, and then the steps request for the same cookery
 * starts with 0. Steps therefore load only after an ingredients reply with a body, and an empty
 * reply triggers a reload instead.
 */
package app.ui;

import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.data.ApiResponse;
import app.data.Goods;
import app.data.GoodsSummary;

import java.util.LinkedList;

import net.renvodor.masses.CookeryActivity;
import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CookeryDataCallback implements HttpUtils.ResultCallback {
    public final CookeryActivity activity;
    public final int cookeryId;

    public CookeryDataCallback(CookeryActivity activity, int cookeryId) {
        this.activity = activity;
        this.cookeryId = cookeryId;
    }

    /**
     * Handles one ingredients reply for the cookery cookeryId, then chains the steps request.
     */
    @Override // app.net.http.HttpUtils.ResultCallback
    public void onResult(ApiResponse response) {
        JSONObject mJSONObject = null;
        // On an empty body, ingredients are reloaded with httpCode plus one; e.g. httpCode 2
        // reloads with 3, while at 3 nothing more is requested and steps never load.
        if (response.body == null || response.body.isEmpty()) {
            // retry the request up to three times
            if (response.httpCode < 3) {
                CookeryActivity.loadIngredients(activity, cookeryId, ++response.httpCode);
                return;
            }
            return;
        }
        JSONArray mResultArray = AppUtils.optJsonArray(response.json, "datas");
        if (mResultArray != null && mResultArray.length() >= 0) {
            String[] typeNames = activity.getResources().getStringArray(R.array.comprise_typs);
            LinkedList<GoodsSummary> summaries = new LinkedList<>();
            LinkedList<Goods> goods = new LinkedList<>();
            JSONArray goodsIds = new JSONArray();
            for (int i = 0; i < mResultArray.length(); i++) {
                mJSONObject = AppUtils.optJsonObjectAt(mResultArray, i);
                int gid = AppUtils.optInt(mJSONObject, "goods_id");
                GoodsSummary g = new GoodsSummary(mJSONObject);
                g.id = gid;
                goodsIds.put(gid);
                summaries.add(g);
                Goods newCookery = new Goods(g);
                newCookery.origin = AppUtils.optString(mJSONObject, "content");
                newCookery.priceMode = g.type;
                // g.type must be a valid index into comprise_typs; a type past the end of the
                // array throws.
                newCookery.subname = typeNames[newCookery.priceMode];
                goods.add(newCookery);
            }
            CookeryActivity.updateGoodsList(activity, goods);
            CookeryActivity.loadSteps(activity, cookeryId, 0);
        }
    }
}
