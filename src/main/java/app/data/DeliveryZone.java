/*
 * Delivery zone model read from JSON: a display color, a region id, and a charge fee and minimum.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class DeliveryZone extends NamedModel {
	public String color = "";
	public int regionId = 0;
	public int chargeFee = 0;
	public int chargeMin = 0;

	public DeliveryZone(JSONObject jsonObject) {
    	super(AppUtils.optInt(jsonObject, "id"), AppUtils.optString(jsonObject, "name"));
		this.color = AppUtils.optString(jsonObject, "color");
		// A null color falls back to a fixed color string, so color is never null after
		// construction.
		if (this.color == null){

			this.color = "0xff11aa33";
		}
		this.regionId = AppUtils.optInt(jsonObject, "region_id");
    	int flag = AppUtils.optInt(jsonObject, "flag");
		this.chargeFee = AppUtils.optInt(jsonObject, "chargefee");
		this.chargeMin = AppUtils.optInt(jsonObject, "chargemin");
    }
}
