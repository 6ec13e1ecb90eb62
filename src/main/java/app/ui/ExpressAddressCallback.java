/*
 * Turns the region-stores response into the shopping cart fragment's stores, then tries to restore
 * a saved pickup choice from express_address.dat before falling back to the default address. The
 * fragment's stores, storeObject, pickupAddress and selectedAddress are all rewritten here, in
 * that order. An empty body counts as a failed attempt: while httpCode is below 3, the request is
 * repeated through ShopcartFragment.loadRegionStores with httpCode raised by one; after that, only
 * an error toast is shown.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.data.ConsigneeAddress;
import app.data.Location;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressAddressCallback implements HttpUtils.ResultCallback {
    public final ShopcartFragment owner;

    @Override
    public void onResult(ApiResponse resp) {
        if(resp.body != null && !resp.body.isEmpty()){
            JSONArray arr = AppUtils.optJsonArray(resp.json, "datas");
            // stores is cleared first, so a missing or empty "datas" array leaves it null.
            owner.stores = null;
            if(arr == null || arr.length() < 1) {
                owner.showToast(R.string.server_data_error, Toast.LENGTH_LONG);
            } else {
                Location[] r = new Location[arr.length()];
                for(int i = 0; i < arr.length(); ++i) {
                    // Each array entry becomes a Location in the same order, so stores indexes
                    // match the "datas" positions.
                    r[i] = new Location(AppUtils.optJsonObjectAt(arr, i));
                }

                owner.stores = r;
            }

            JSONObject obj = AppUtils.readJsonFromFile(owner.getActivity(), "express_address.dat");
            int typ = -1;
            owner.pickupAddress = null;
            if(obj != null) {
                typ = AppUtils.optInt(obj, "type");
                owner.storeObject = AppUtils.optJsonObject(obj, "store");
                if(owner.storeObject != null) {
                    String cons = AppUtils.optString(owner.storeObject, "consignee");
                    String phon = AppUtils.optString(owner.storeObject, "phone");
                    // A saved store is kept only with an id of 1 or more, a non-empty consignee
                    // and a phone of at least 8 characters. A 7-character phone fails, and
                    // storeObject is then cleared so no partial entry stays behind.
                    if(AppUtils.optInt(owner.storeObject, "id") >= 1 && cons != null && cons.length() >= 1 && phon != null && phon.length() >= 8) {
                        owner.pickupAddress = new ConsigneeAddress(owner.storeObject);
                    } else {
                        owner.storeObject = null;
                    }
                }
            }

            // typ stays -1 when the file is absent, so pickup mode is restored only for a saved
            // type of 1 or more and a store id found among stores.
            if(typ >= 1 && owner.stores != null && owner.pickupAddress != null && owner.stores.length >= 1) {
                int idx = AppUtils.indexOfGoodsById(owner.stores, owner.pickupAddress.id);
                if(idx >= 0) {
                    String name = owner.pickupAddress.consignee;
                    String phon = owner.pickupAddress.phone;
                    // The pickup address is rebuilt from the matching store Location with the
                    // saved consignee and phone. State 1 and express mode 1 select pickup, and the
                    // early return skips the default-address selection below.
                    owner.selectedAddress = new ConsigneeAddress(owner.stores[idx], name, phon);
                    owner.selectedAddress.state = 1;
                    owner.showSelectedAddress(false, true);
                    owner.setExpressMode(1);
                    return;
                }
            }

            // Reached whenever no saved pickup could be restored, including when stores came back
            // null or empty.
            ShopcartFragment.selectDefaultAddress(owner);
        } else if(resp.httpCode < 3) {
            owner.showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
            // The incremented httpCode is passed on as the attempt count for the next request.
            ShopcartFragment.loadRegionStores(owner, ++resp.httpCode);
        } else {
            owner.showToast(R.string.server_data_error, Toast.LENGTH_LONG);
        }
    }

    public ExpressAddressCallback(ShopcartFragment fragment){
        owner = fragment;
    }
}
