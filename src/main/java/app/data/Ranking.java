/*
 * Reads a ranking record from JSON, keeping its id, position and result value.
 */
package app.data;

import app.net.http.AppUtils;
import org.json.JSONObject;

public class Ranking extends BaseModel {
    public int position = 0; // 排名
    public int result = 0;

    public Ranking(JSONObject item){
        super(AppUtils.optInt(item,"id"));

        this.position = AppUtils.optInt(item,"position");

        AppUtils.optInt(item,"uid");
        AppUtils.optInt(item,"region_id");
        AppUtils.optInt(item,"datetime");
        AppUtils.optInt(item,"days");

        this.result = AppUtils.optInt(item,"result");
    }
}
