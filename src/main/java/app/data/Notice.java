/*
 * Notice model read from JSON. The read flag comes from "flag", and typeName is looked up in a
 * label array supplied by the caller.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Notice extends BaseModel {
    public int type = 0;
    public int fromUser = 0;
    public String typeName;
    public int read = 0;

    public Notice(JSONObject jsonObject, String[] types) {
        super(AppUtils.optInt(jsonObject, "id"));
        this.read = AppUtils.optInt(jsonObject, "flag");
        int datetime = AppUtils.optInt(jsonObject, "datetime");
        this.type = AppUtils.optInt(jsonObject, "type");
        int request = AppUtils.optInt(jsonObject, "request");
        // The sender comes from the "fromed" key.
        this.fromUser = AppUtils.optInt(jsonObject, "fromed");
        // types must have an entry at index type; type 2, for example, needs at least three
        // labels.
        this.typeName = types[this.type];
    }
}
