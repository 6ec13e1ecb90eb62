/*
 * Holds one delivery time slot read from a JSON item: its id, hour and minute, plus a display
 * label built once in the constructor from the hour and minute.
 */
package app.data;

import app.net.http.AppUtils;
import org.json.JSONObject;

public class DeliveryTimeSlot extends BaseModel {
    public int minute = 0;
    public int hour = 0;
    public String label = "";
    public int priority = 0;

    public DeliveryTimeSlot(JSONObject item){
        super(AppUtils.optInt(item, "id"));

        AppUtils.optInt(item, "region_id");
        AppUtils.optInt(item, "area_id");

        hour = AppUtils.optInt(item, "hour");
        minute = AppUtils.optInt(item, "minute");

        // The label is a half-hour range: hour 9, minute 45 gives "09:45-10:15". The hour is not
        // wrapped, so 23:45 gives "23:45-24:15".
        label = AppUtils.zeroPadTwoDigits(hour) + ":" + AppUtils.zeroPadTwoDigits(minute);
        label +="-";
        int newMinute = minute + 30;
        int newHour = hour;
        // For minute values 30 to 59 the sum is 60 to 89, so one subtraction of 60 brings it below
        // 60 and carries one hour, e.g. 45 + 30 = 75 gives minute 15 and hour plus one.
        if(newMinute >= 60){
            newMinute -= 60;
            newHour = hour + 1;
        }

        label += AppUtils.zeroPadTwoDigits(newHour) + ":" + AppUtils.zeroPadTwoDigits(newMinute);

    }

}
