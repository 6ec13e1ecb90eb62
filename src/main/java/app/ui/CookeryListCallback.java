/*
 * Fills a cookery activity's step list from the server reply and shows the step pictures in its
 * banner, starting at step 0. An empty reply calls loadSteps again with the try count raised while
 * that count is below 3, then stops without a message.
 */
package app.ui;

import app.data.ApiResponse;
import app.data.CookeryStep;
import app.data.Picture;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.ui.adapter.BannerImageAdapter;

import java.util.LinkedList;

import net.renvodor.masses.CookeryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class CookeryListCallback implements HttpUtils.ResultCallback {

	public final CookeryActivity activity;
	public final int cookeryId;

	@Override
	public void onResult(ApiResponse res) {
		if (res.body == null || res.body.isEmpty()) {
			if (res.httpCode < 3) {
				CookeryActivity.loadSteps(activity, cookeryId, ++res.httpCode);
			}
			return;
		}

		JSONArray jArr = AppUtils.optJsonArray(res.json, "datas");
		if (jArr == null || jArr.length() < 0)
			return;
		// Each reply replaces the step list instead of adding to it.
		activity.steps = new LinkedList<CookeryStep>();
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject jObj = AppUtils.optJsonObjectAt(jArr, i);
			CookeryStep step = new CookeryStep(jObj);
			activity.steps.add(step);
		}
		// 初始化图片列表:
		String[] pics = new String[activity.steps.size()];
		for (int i = 0; i < activity.steps.size(); i++) {
			pics[i] = activity.steps.get(i).icon;
		}
		BannerImageAdapter adapter = new BannerImageAdapter(
				Picture.fromFileNames(pics));
		activity.stepsBanner.setAdapter(adapter);
		activity.showStep(0);
	}

	public CookeryListCallback(CookeryActivity activity, int cookeryId) {
		this.activity = activity;
		this.cookeryId = cookeryId;
	}
}
