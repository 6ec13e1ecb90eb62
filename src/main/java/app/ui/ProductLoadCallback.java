/*
 * Handles the category list response for the category fragment. An empty body triggers a retry,
 * and errors clear the app's cached goods types. A good response builds Category objects from the
 * datas array, caches them on the app and passes them, with the region categories, to
 * buildBranches.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.data.Category;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import net.renvodor.masses.R;

import org.json.JSONArray;

public class ProductLoadCallback implements HttpUtils.ResponseCallback {
    public final CategoryFragment owner;

    public ProductLoadCallback(CategoryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ApiResponse response) {
        if (response.body == null || response.body.isEmpty()) {
            // httpCode doubles as the retry counter and is incremented on each retry. Once it
            // reaches 0x40, the parameter-error toast is shown and the cache is cleared instead of
            // retrying.
            if (response.httpCode < 0x40) {
                this.owner.showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                CategoryFragment.requestCategoryDatas(this.owner, ++response.httpCode);
            } else {
                this.owner.showToast(R.string.api_param_error, Toast.LENGTH_LONG);
                this.owner.app.goodsTypes = null;
            }
        } else if (response.result > 0) {
            this.owner.showToast(R.string.api_param_error, Toast.LENGTH_LONG);
            this.owner.app.goodsTypes = null;
        } else {
            final JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
            // A missing or empty datas array yields a zero-length array, which is still cached and
            // passed to buildBranches.
            final Category[] categories = new Category[((datas == null || datas.length() <= 0) ? 0 : datas.length())];
            for (int i = 0; datas != null && i < datas.length(); i++) {
                categories[i] = new Category(AppUtils.optJsonObjectAt(datas, i));
            }

            this.owner.app.goodsTypes = categories;

            CategoryFragment.buildBranches(this.owner, this.owner.regionCategories, categories);
        }
    }
}
