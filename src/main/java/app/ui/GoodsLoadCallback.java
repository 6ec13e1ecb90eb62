/*
 * Handles the reply to the home fragment's goods category request. An empty body shows a retry
 * toast and calls loadCategoryGoods again, passing the retry count in httpCode. When that count
 * reaches 64, or the server result is positive, the cached goodsTypes is cleared and an error is
 * shown. Otherwise the datas array is parsed into Category objects, cached on the app and passed
 * to fillCategories.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.data.Category;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.R;

import org.json.JSONArray;

public class GoodsLoadCallback implements HttpUtils.ResultCallback {
    public final HomeFragment fragmentHome;

    public GoodsLoadCallback(HomeFragment _fragmentHome) {
        fragmentHome = _fragmentHome;
    }

    @Override
    public void onResult(ApiResponse response) {
        if (response.body == null || response.body.isEmpty()) {
            // httpCode works here as a retry counter: a value of 63 retries once more as 64, and
            // the next empty body at 64 gives up.
            if (response.httpCode < 64) {
                fragmentHome.showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                response.httpCode += 1;
                HomeFragment.loadCategoryGoods(fragmentHome, response.httpCode);
            }
            else {
                fragmentHome.showToast(R.string.api_param_error, Toast.LENGTH_LONG);
                fragmentHome.app.goodsTypes = null;
            }
        }
        else if (response.result > 0) {
            fragmentHome.showToast(R.string.api_param_error, Toast.LENGTH_LONG);
            fragmentHome.app.goodsTypes = null;
        }
        else {
            JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
            // A missing or empty datas array gives a zero-length array rather than null, so
            // goodsTypes is still set and fillCategories still runs.
            int count = datas != null && datas.length() > 0 ? datas.length() : 0;
            Category[] categories = new Category[count];
            for (int i = 0; datas != null && i < datas.length(); i++) {
                categories[i] = new Category(AppUtils.optJsonObjectAt(datas, i));
            }
            fragmentHome.app.goodsTypes = categories;
            HomeFragment.fillCategories(fragmentHome, categories);
        }
    }
}
