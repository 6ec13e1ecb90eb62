/*
 * Processing-service model read from JSON or copied from another Service. checked, editable,
 * quantity and limit are not read from JSON; ServiceAdapter reads checked and editable when it
 * binds a row.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Service extends NamedModel {
    public String content = "";
    public int price = 0;
    public boolean checked;
    public boolean editable;
    public String icon = "";
    public int quantity = 0;
    public int limit = 0;

    /**
     * The copy keeps id, name, content, price and icon; checked, editable, quantity and limit
     * start again at their defaults.
     */
    public Service(Service service){
        super(service.id, service.name);
        this.content = service.content;
        this.price = service.price;
        this.icon = service.icon;
    }

    public Service(JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"), AppUtils.optString(jsonObject, "name"));
        this.content = AppUtils.optString(jsonObject, "content");
        if (this.content == null){
            this.content = "";
        }
        this.icon = AppUtils.optString(jsonObject, "icon");
        // Only icons longer than three characters become CDN URLs; shorter values stay as read.
        if (this.icon != null && this.icon.length() > 3){
            this.icon = AppUtils.cdnUrl("/images/processe/" + this.icon);
        }
        this.price = AppUtils.optInt(jsonObject, "price");
    }
}
