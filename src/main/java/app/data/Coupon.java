package app.data;

import app.net.http.AppUtils;
import org.json.JSONObject;

public class Coupon extends BaseModel {
    public int typeIndex;
    public String typeName;
    public int flag;
    public int timeout;
    public int limited;
    public int denom;

    public Coupon(JSONObject item, String[] couponTypes) {
        super(AppUtils.optInt(item,"id"));

        flag = AppUtils.optInt(item,"flag");
        AppUtils.optInt(item,"datetime");
        timeout = AppUtils.optInt(item,"timeout");
        limited = AppUtils.optInt(item,"limited");
        AppUtils.optInt(item,"used");
        denom = AppUtils.optInt(item,"denom");
        typeIndex = AppUtils.optInt(item,"type");
        // couponTypes is indexed by the raw "type" value, so it needs an entry for every type the
        // server can send. Without a type table the name is left empty.
        typeName = couponTypes != null ? couponTypes[typeIndex] : "";
    }
}
