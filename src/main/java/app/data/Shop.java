/*
 * Reads a shop's id, name, phone and coordinates from a JSON object into public fields; before
 * parsing, phone is empty and the coordinates are zero.
 */
package app.data;

import app.net.http.AppUtils;
import org.json.JSONObject;

public class Shop extends NamedModel {
    public String phone = "";
    public double latitude = 0d;
    public double longitude = 0d;

    public Shop(JSONObject item){
        super(AppUtils.optInt(item,"id"),AppUtils.optString(item,"name"));

        phone = AppUtils.optString(item,"phone");
        latitude = AppUtils.optDouble(item,"latitude");
        longitude = AppUtils.optDouble(item,"longitude");

        phone = AppUtils.optString(item,"phone");

    }
}
