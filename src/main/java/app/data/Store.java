/*
 * Store model read from one JSON object. It holds contact details, a comma-separated banner list,
 * region type, delivery settings, feature flags, coordinates, visit time and share text. Some
 * integer flags become booleans by testing for a value above 0. buyCount and featured are not set
 * here, yet StoreAdapter reads both to decide whether to show its check mark.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Store extends NamedModel {
    public double latitude = 0;
    public double longitude = 0;
    /**
     * Not read from JSON, so it stays 0 unless other code sets it, and StoreAdapter then hides the
     * check mark.
     */
    public int buyCount = 0;
    public int regionType = 0;
    /**
     * Also not read from JSON; it must be set elsewhere for StoreAdapter to show the check mark.
     */
    public boolean featured = false;
    public int visitTime = 0;
    public int landerFlag = 0;
    public int flag = 0;
    public int flagRepurchase = 0;
    public int flagFellow = 0;
    public int flagPrepbuy = 0;
    public int flagBargain = 0;
    public int timeBuy = 0;
    public int expressDays = 0;
    public int expressFeeBase = 0;
    public int expressFee = 0;
    public boolean distributable = false;
    public boolean lucky = false;
    public String notify = "";
    public String address = "";
    public String banner = "";
    /**
     * Stays an empty array unless the banner string passes the length check below.
     */
    public String[] banners = new String[0];
    public String note = "";
    public String phone = "";
    public String label = "";
    public String shareTitle = "";
    public String shareImageUrl = "";

    public Store(JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"), AppUtils.optString(jsonObject, "name"));
        this.notify = AppUtils.optString(jsonObject, "notify");
        this.banner = AppUtils.optString(jsonObject, "banner");
        // Banner strings shorter than four characters are ignored; "a.jpg,b.jpg" gives two
        // entries.
        if (this.banner != null && this.banner.length() > 3) {
            this.banners = this.banner.split(",");
        }
        this.address = AppUtils.optString(jsonObject, "address");
        this.note = AppUtils.optString(jsonObject, "note");
        this.phone = AppUtils.optString(jsonObject, "phone");
        this.regionType = AppUtils.optInt(jsonObject, "region_type");
        // Negative region types are clamped to 0, so -2 becomes 0.
        if (this.regionType < 0) {
            this.regionType = 0;
        }
        this.flag = AppUtils.optInt(jsonObject, "flag");
        this.timeBuy = AppUtils.optInt(jsonObject, "time_buy");
        this.expressDays = AppUtils.optInt(jsonObject, "express_days");
        int serviceTime = AppUtils.optInt(jsonObject, "service_time");
        int minFee = AppUtils.optInt(jsonObject, "express_min_fee");
        this.expressFeeBase = AppUtils.optInt(jsonObject, "express_fee_base");
        this.expressFee = AppUtils.optInt(jsonObject, "express_fee");
        // landerFlag comes from "flag_lander", following the flag_ prefix used by the other keys.
        this.landerFlag = AppUtils.optInt(jsonObject, "flag_lander");
        // A flag_distrib value of 1 or more makes distributable true; 0 or a negative value gives
        // false.
        this.distributable = AppUtils.optInt(jsonObject, "flag_distrib") > 0;
        this.flagBargain = AppUtils.optInt(jsonObject, "flag_bargain");
        this.flagRepurchase = AppUtils.optInt(jsonObject, "flag_repurchase");
        int flagCoupon = AppUtils.optInt(jsonObject, "flag_coupon");
        int flagCoupon108 = AppUtils.optInt(jsonObject, "flag_coupon108");
        this.flagFellow = AppUtils.optInt(jsonObject, "flag_fellow");
        this.flagPrepbuy = AppUtils.optInt(jsonObject, "flag_prepbuy");
        // lucky follows the same rule, so "flag_lucky" 1 gives true and 0 gives false.
        this.lucky = AppUtils.optInt(jsonObject, "flag_lucky") > 0;
        this.latitude = AppUtils.optDouble(jsonObject, "latitude");
        this.longitude = AppUtils.optDouble(jsonObject, "longitude");
        this.visitTime = AppUtils.optInt(jsonObject, "visit_time");
        this.shareTitle = AppUtils.optString(jsonObject, "share_title");
        // The JSON key is "share_imageUrl", mixing an underscore with camel case.
        this.shareImageUrl = AppUtils.optString(jsonObject, "share_imageUrl");
        this.shareTitle = AppUtils.optString(jsonObject, "share_title");
    }
}
