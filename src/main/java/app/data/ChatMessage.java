/*
 * Chat message model parsed from JSON. For type 2 messages the content string is itself JSON
 * describing a goods item, and its fields fill goodsName, origin, cover, goodsId and
 * recommendGoodsId. The other constructor sets id, content, type, datetime and fromUid directly
 * from its arguments.
 */
package app.data;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.http.AppUtils;

public class ChatMessage extends BaseModel {
    public String content = "";
    public int datetime = 0;
    public int type = 0;
    public int fromUid = 0;
    public String goodsName = "";
    public String origin = "";
    public String cover = "";
    public int goodsId = 0;
    public int recommendGoodsId = 0;

    public ChatMessage(int id, String content, int datetime, int type, int fromUid, int timestamp, int key) {
        super(id);
        this.content = content;
        this.type = type;
        this.datetime = datetime;
        this.fromUid = fromUid;
    }

    public ChatMessage(JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"));
        // type is read before content because the nested parse below depends on it.
        this.type = AppUtils.optInt(jsonObject, "type");
        this.content = AppUtils.optString(jsonObject, "content");
        // A null content becomes "" and skips the nested parse entirely.
        if (this.content == null) {
            this.content = "";
        } else if (this.type == 2 && this.content.length() > 10) {
            // Only type 2 content longer than 10 characters is parsed; for example
            // "{\"goods_id\":5}" has 14 characters and is parsed.
            try {
                JSONObject record = new JSONObject(this.content);
                this.goodsName = AppUtils.optString(record, "goods_name");
                this.origin = AppUtils.optString(record, "origin");
                this.cover = AppUtils.optString(record, "cover");
                this.goodsId = AppUtils.optInt(record, "goods_id");
                this.recommendGoodsId = AppUtils.optInt(record, "rcggid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int regionId = AppUtils.optInt(jsonObject, "region_id");
        this.datetime = AppUtils.optInt(jsonObject, "datetime");
        int toUid = AppUtils.optInt(jsonObject, "uid_to");
        this.fromUid = AppUtils.optInt(jsonObject, "uid_from");
    }
}
