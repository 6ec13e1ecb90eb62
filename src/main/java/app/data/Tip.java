package app.data;

import org.json.JSONObject;

import app.net.http.AppUtils;

public class Tip extends NamedModel {
    public String tips = "";
    public String type = "";

    /**
     * The id is passed in. tips and type are never null; null becomes "".
     */
    public Tip(int id, JSONObject jsonObject) {
        super(id, AppUtils.optString(jsonObject, "name"));
        this.tips = AppUtils.optString(jsonObject, "tips");
        if (this.tips == null){
            this.tips = "";
        }
        this.type = AppUtils.optString(jsonObject, "type");
        if (this.type == null) {
            this.type = "";
        }
        int item = AppUtils.optInt(jsonObject, "item");
    }

}
