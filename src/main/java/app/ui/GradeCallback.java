/*
 * Receives grade data for a chat message and opens the goods page with it. A null ret_data ends
 * the call silently. Otherwise the data is logged and the summary for message.goodsId is looked up
 * in the app cache. On a hit, goToGoods runs at once with that summary. On a miss, fetchGoodsData
 * first loads goodsIds keyed by "goods_id".
 */
package app.ui;

import android.app.Activity;
import android.util.Log;

import app.data.ChatMessage;
import app.data.GoodsSummary;
import app.net.http.AppUtils;
import app.util.DebugLog;

import net.renvodor.masses.ChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class GradeCallback implements AppUtils.ResultCallback {
    public final ChatActivity chatActivity;
    public final ChatMessage message;
    public final JSONArray goodsIds;
    public final Activity context;

    public GradeCallback(ChatActivity activity, ChatMessage message, JSONArray goodsIds, Activity context) {
        this.chatActivity = activity;
        this.message = message;
        this.goodsIds = goodsIds;
        this.context = context;
    }

    @Override
    public void onResult(int result, JSONArray datas, JSONObject ret_data) {
        if (ret_data == null) { return; }

        Log.e("ChatActivity", DebugLog.builder("getGradeData ret_data=").append(ret_data.toString()).toString());

        GoodsSummary gradeInfo = chatActivity.app.findGoodsSummary(message.goodsId);
        if (gradeInfo != null) {
            chatActivity.goToGoods(gradeInfo, message, ret_data);
        }
        else {
            // On a cache miss the goods are loaded first; the page then opens with the summary found
            // in the list and the grade of ret_data.
            chatActivity.app.fetchGoodsData(1, null, goodsIds, 0,
                new AppUtils.ResultCallback() {
                    @Override
                    public void onResult(int result, JSONArray datas, JSONObject ret) {
                        // The fetch's own result and ret are ignored, so the page opens even when
                        // loading the goods fails.
                        chatActivity.goToGoods(null, message, ret_data);
                    }
                }, "goods_id", context);
        }
    }
}
