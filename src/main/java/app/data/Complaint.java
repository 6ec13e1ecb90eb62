/*
 * Complaint record read from JSON: flag, datetime, result text, content and a types string.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Complaint extends BaseModel {

    public int flag = 0;
    public int datetime = 0;
    public String result = "";
    public String types = "";
    public String content = "";

    public Complaint(JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"));
        this.flag = AppUtils.optInt(jsonObject, "flag");
        this.datetime = AppUtils.optInt(jsonObject, "datetime");
        int flagResult = AppUtils.optInt(jsonObject, "flag_result");
        this.result = AppUtils.optString(jsonObject, "result");
        this.content = AppUtils.optString(jsonObject, "content");
        this.types = AppUtils.optString(jsonObject, "types");
        // types is a comma-separated list, so "1,3" splits into {"1", "3"}.
        String[] feedbacks = types.split(",");
    }
}
