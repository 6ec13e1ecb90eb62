/*
 * Reads a product's id, name, subname, type and comma-separated icon list from JSON, joining each
 * icon name onto the goods image base and the first one also onto the thumbnail base. The copy
 * constructor carries over only id, name, icon and subname, so type stays 0 and images and
 * thumbnail stay empty.
 */
package app.data;

import app.net.http.AppUtils;
import app.util.DebugLog;
import org.json.JSONObject;

public class GoodsSummary extends NamedModel {
    public int type = 0;
    public String subname = "";
    public String icon = "";

    public String[] images = new String[0];
    public String thumbnail = "";

    public GoodsSummary(JSONObject item){
        super(AppUtils.optInt(item, "id"), AppUtils.optString(item, "name"));

        this.icon = AppUtils.optString(item, "icon");
        this.subname = AppUtils.optString(item, "subname");
        this.type = AppUtils.optInt(item, "type");

        if(this.subname == null){
            this.subname = "";
        }
        // The icon string must be longer than one character to be split; "a.jpg,b.jpg" yields two
        // images.
        if(this.icon != null && this.icon.length() > 1){
            this.images = this.icon.split(",");
        }
        if(this.images.length > 0){
            this.thumbnail = DebugLog.joinUrl("https://cdn.shop.example/images/goods/goods/thumbnail/", this.images[0]);
            for (int i=0;i<this.images.length;i++){
                this.images[i] = DebugLog.joinUrl("https://cdn.shop.example/images/goods/goods/", this.images[i]);
            }
        }

    }
    public GoodsSummary(GoodsSummary obj){
        super(obj.id, obj.name);

        this.icon = obj.icon;
        this.subname = obj.subname;

    }
}
