/*
 * Builds a reservation from JSON, using uid as its id and name as its name, and keeps flag, rate
 * count, area id and two integer timestamps. Both timestamps are also turned into text through
 * AppUtils.formatDateTemplate with the caller's format.
 */
package app.data;

import app.net.http.AppUtils;
import org.json.JSONObject;

// uid: 记录ID, name: 姓名, area_name: 地址, phone: 电话, datetime: 申请时间, datetime_confirm: 确认时间
public class Reservation extends NamedModel {
    public int flag = 0;
    public int rateNum = 0;
    public int areaId = 0;
    public int confirmTime = 0;
    public int createTime = 0;

    public String confirmTimeText = "";
    public String createTimeText = "";

    public Reservation(String format, JSONObject item) {
        super(AppUtils.optInt(item, "uid"), AppUtils.optString(item, "name"));
        AppUtils.optString(item, "area_name");
        AppUtils.optString(item, "phone");

        createTime = AppUtils.optInt(item, "datetime");
        confirmTime = AppUtils.optInt(item, "datetime_confirm");
        areaId = AppUtils.optInt(item, "area_id");
        rateNum = AppUtils.optInt(item, "rate_num");
        flag = AppUtils.optInt(item, "flag");

        // The same format string serves both fields, so confirmation and creation times render
        // alike.
        confirmTimeText = AppUtils.formatDateTemplate(format ,confirmTime);
        createTimeText = AppUtils.formatDateTemplate(format ,createTime);

    }
}
