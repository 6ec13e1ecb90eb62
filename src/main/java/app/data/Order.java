/*
 * Order model filled from a single JSON object. It holds identifiers, consignee details, fee
 * amounts, status flags, the date split into year, month, day, hour and minute alongside a raw
 * datetime, and coordinates. The constructor does not touch items, extraFee or remainSeconds:
 * items stays null and the other two stay 0 until other code assigns them.
 */
package app.data;

import java.util.LinkedList;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Order extends BaseModel {
    public int uid = 0;
    /**
     * Read from the "processe_fee" key.
     */
    public int processeFee = 0;
    public int expressFee = 0;
    public int extraFee = 0;
    public int couponId = 0;
    public double latitude = 0;
    public double longitude = 0;
    public int minute = 0;
    public int dateTime = 0;
    public int day = 0;
    public String orderNum = "";
    public String tempId = "";
    public String address = "";
    public String consignee = "";
    public String message = "";
    public String phone = "";
    public int bargained = 0;
    public int refunded = 0;
    public int addressType = 0;
    public int expresserId = 0;
    public int totalFee = 0;
    public int payFee = 0;
    public int flag = 0;
    public int fellowId = 0;
    public int fellowFlag = 0;
    public int year = 0;
    public int hour = 0;
    /**
     * Read from the JSON "state" key, not "status".
     */
    public int status = 0;
    public int month = 0;
    public int payType = 0;
    public int remainSeconds = 0;
    /**
     * Null until assigned elsewhere, so readers must check it before iterating.
     */
    public LinkedList<Goods> items = null;

    public Order(JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"));
        this.orderNum = AppUtils.optString(jsonObject, "order_num");
        this.consignee = AppUtils.optString(jsonObject, "consignee");
        this.address = AppUtils.optString(jsonObject, "address");
        this.message = AppUtils.optString(jsonObject, "message");
        this.phone = AppUtils.optString(jsonObject, "phone");
        this.tempId = AppUtils.optString(jsonObject, "temp_id");
        this.flag = AppUtils.optInt(jsonObject, "flag");
        // status comes from "state", while flag comes from its own "flag" key; the two are
        // separate values.
        this.status = AppUtils.optInt(jsonObject, "state");
        this.payType = AppUtils.optInt(jsonObject, "pay_type");
        this.couponId = AppUtils.optInt(jsonObject, "coupon_id");
        this.fellowId = AppUtils.optInt(jsonObject, "fellow_id");
        this.totalFee = AppUtils.optInt(jsonObject, "total_fee");
        this.payFee = AppUtils.optInt(jsonObject, "pay_fee");
        this.fellowFlag = AppUtils.optInt(jsonObject, "fellow_flag");
        this.processeFee = AppUtils.optInt(jsonObject, "processe_fee");
        this.expressFee = AppUtils.optInt(jsonObject, "express_fee");
        this.year = AppUtils.optInt(jsonObject, "year");
        this.month = AppUtils.optInt(jsonObject, "month");
        this.day = AppUtils.optInt(jsonObject, "day");
        this.hour = AppUtils.optInt(jsonObject, "hour");
        this.minute = AppUtils.optInt(jsonObject, "minute");
        // dateTime holds the raw "datetime" value next to the split year, month, day, hour and
        // minute fields.
        this.dateTime = AppUtils.optInt(jsonObject, "datetime");
        this.bargained = AppUtils.optInt(jsonObject, "bargained");
        this.refunded = AppUtils.optInt(jsonObject, "refunded");
        // addressType and expresserId are stored as plain integers from "address_type" and
        // "expresser_id".
        this.addressType = AppUtils.optInt(jsonObject, "address_type");
        this.expresserId = AppUtils.optInt(jsonObject, "expresser_id");
        this.refunded = AppUtils.optInt(jsonObject, "refunded");
        this.uid = AppUtils.optInt(jsonObject, "uid");
        // Coordinates are read with optDouble, unlike the integer fields above.
        this.latitude = AppUtils.optDouble(jsonObject, "latitude");
        this.longitude = AppUtils.optDouble(jsonObject, "longitude");
    }
}
