/*
 * Named place with an address, region, flag, coordinates and a state that defaults to 1. It can be
 * copied field by field from another Location, created empty, or read from JSON. ConsigneeAddress
 * builds on the copy and JSON forms.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Location extends NamedModel {
    public String address = "";
    public int regionId = 0;
    public int flag = 0;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public int state = 1;

    /**
     * Copies every field, including state, into the new instance.
     */
    public Location(Location location) {
        super(location.id, location.name);
        this.address = location.address;
        this.regionId = location.regionId;
        this.flag = location.flag;
        this.latitude = location.latitude;
        this.longitude = location.longitude;
        this.state = location.state;
    }

    /**
     * Empty place with id 0 and name ""; all other fields keep their declared defaults.
     */
    public Location() {
        super(0, "");
    }

    /**
     * state is not read from the JSON, so it keeps its default of 1.
     */
    public Location(JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"), AppUtils.optString(jsonObject, "name"));
        this.address = AppUtils.optString(jsonObject, "address");
        if (this.address == null){
            this.address = "";
        }
        this.regionId = AppUtils.optInt(jsonObject, "region_id");
        this.flag = AppUtils.optInt(jsonObject, "flag");
        this.latitude = AppUtils.optDouble(jsonObject, "latitude");
        this.longitude = AppUtils.optDouble(jsonObject, "longitude");
    }
}
