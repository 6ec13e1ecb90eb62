/*
 * Applies a region fetched after a choice on the account page. On errCode 0 with JSON it parses
 * the region into the application, sets regionType to 1, resets groups and updates the fragment's
 * label. It then records the region as used.
 */
package app.ui;

import app.net.http.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

// 区域选择回调
public class RegionSaveCallback implements AppUtils.ResultCallback {
	public final MyFragment fragment;
	public final int region_id;
	public RegionSaveCallback(MyFragment fragment, int region_id) {
		this.fragment = fragment;
		this.region_id = region_id;
	}

	@Override
	public void onResult(int errCode, JSONArray arr, JSONObject json) {
		if (errCode == 0 && json != null) {
			fragment.app.parseRegion(json);
			fragment.app.region.regionType = 1;
			fragment.app.resetGroups(null);
			fragment.regionNameText.setText(fragment.app.region.name);
			// Records the region_id taken from the picker, not an id read from the reply.
			fragment.app.recordRegionUsed(fragment.getActivity(), region_id, 0, null);
		}
	}
}
