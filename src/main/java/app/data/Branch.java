/*
 * Turns one branch JSON object into a NamedModel, reading its id and name through the AppUtils
 * readers.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Branch extends NamedModel {

    public Branch(JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"), AppUtils.optString(jsonObject, "name"));
        int order = AppUtils.optInt(jsonObject, "order");
        int categoryId = AppUtils.optInt(jsonObject, "category_id");
    }
}
