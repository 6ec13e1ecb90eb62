/*
 * Balance transaction read from JSON. Its type label comes from an array supplied by the caller,
 * and its date text from AppUtils.formatDateTemplate applied to fmt and datetime.
 */
package app.data;

import org.json.JSONObject;

import app.net.http.AppUtils;

public class Transaction extends BaseModel {
    public int value = 0;
    public int datetime = 0;
    public int type = 0;
    public String typeName;
    public String dateText;

    public Transaction(JSONObject jsonObject, String[] types, String fmt){
        super(AppUtils.optInt(jsonObject, "id"));
        int regionId = AppUtils.optInt(jsonObject, "region_id");
        this.datetime = AppUtils.optInt(jsonObject, "datetime");
        int distId = AppUtils.optInt(jsonObject, "dist_id");
        this.value = AppUtils.optInt(jsonObject, "value");
        this.type = AppUtils.optInt(jsonObject, "type");
        // types must have an entry at index type.
        this.typeName = types[this.type];
        // datetime must already be assigned here, because the format call reads it.
        this.dateText = AppUtils.formatDateTemplate(fmt, this.datetime);
    }
}
