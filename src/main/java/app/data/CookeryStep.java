/*
 * Builds one cookery step from a JSON object, keeping its id, title, content and icon, then passes
 * the icon name, prefixed with the steps image path, through AppUtils.cdnUrl.
 */
package app.data;

import app.net.http.AppUtils;
import org.json.JSONObject;

public class CookeryStep extends BaseModel {
    public String title = "";
    public String icon = "";
    public String content = "";

    public CookeryStep(JSONObject item) {
        super(AppUtils.optInt(item,"id"));

        icon = AppUtils.optString(item,"icon");
        title = AppUtils.optString(item,"title");
        content = AppUtils.optString(item,"content");
        AppUtils.optInt(item,"step");

        icon = AppUtils.cdnUrl("/images/cookery/steps/" + icon);

    }
}
