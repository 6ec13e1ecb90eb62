/*
 * Delivery address that adds a consignee name and phone to Location. Both constructors turn a null
 * consignee into "", derive maskedPhone from phone and force state to 0. matchesRegion compares a
 * region id with the attached DeliveryZone, which neither constructor sets, so zone must be
 * assigned before a match can succeed.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class ConsigneeAddress extends Location {
    public String consignee = "";
    public String phone = "";
    public String maskedPhone = "";
    public DeliveryZone zone = null;

    /**
     * Returns false while no zone is set, so a freshly built address matches no region.
     */
    public boolean matchesRegion(int regionId) {
        return zone != null && zone.regionId == regionId;
    }

    public ConsigneeAddress(Location location, String consignee, String phone) {
        super(location);
        this.consignee = consignee;
        if (this.consignee == null){
            this.consignee = "";
        }
        this.phone = phone;
        if (this.phone != null && this.phone.length() >= 1) {
            // Keeps the first four characters, masks the next three and keeps the rest.
            // "13812345678" becomes "1381***5678"; "123456" becomes "1234***"; "123" becomes "123***".
            this.maskedPhone = this.phone.substring(0, Math.min(4, this.phone.length())) + "***" + (this.phone.length() > 7 ? this.phone.substring(7, this.phone.length()) : "");
        } else {
            // A null or empty phone becomes "" and maskedPhone stays "".
            this.phone = "";
        }
        // state becomes 0 whatever the copied Location held, overriding Location's default of 1.
        this.state = 0;
    }

    public ConsigneeAddress(JSONObject jsonObject) {
        super(jsonObject);
        this.consignee = AppUtils.optString(jsonObject, "consignee");
        if (this.consignee == null){
            this.consignee = "";
        }
        this.phone = AppUtils.optString(jsonObject, "phone");
        if (this.phone == null || this.phone.length() < 1) {
            this.phone = "";
        } else {
            // Same masking as in the other constructor; keep the two expressions in step.
            this.maskedPhone = this.phone.substring(0, Math.min(4, this.phone.length())) + "***" + (this.phone.length() > 7 ? this.phone.substring(7, this.phone.length()) : "");
        }
        int uid = AppUtils.optInt(jsonObject, "uid");
        // state is set to 0 here too, since Location's JSON constructor leaves it at 1.
        this.state = 0;
    }
}
