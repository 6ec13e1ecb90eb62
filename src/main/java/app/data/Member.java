/*
 * Member model read from JSON, keeping the name, phone and purchase count.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Member extends NamedModel {
    public String phone = "";
    public int buyedCount = 0;

    public Member(JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"), AppUtils.optString(jsonObject, "name"));
        this.buyedCount = AppUtils.optInt(jsonObject, "buyed_count");
        // A negative count is clamped to 0, so -1 becomes 0 and consumers never see a negative
        // value.
        if (this.buyedCount < 0) {
            this.buyedCount = 0;
        }
        String openAppId = AppUtils.optString(jsonObject, "openid_app");
        String unionId = AppUtils.optString(jsonObject, "unionid");
        String openMiniAppId = AppUtils.optString(jsonObject, "openid_miniapp");
        this.phone = AppUtils.optString(jsonObject, "phone");
        String headImg = AppUtils.optString(jsonObject, "headimg");
    }
}
