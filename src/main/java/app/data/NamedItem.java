package app.data;

import org.json.JSONObject;

import app.net.http.AppUtils;

public class NamedItem extends NamedModel {
    /**
     * Argument order is (name, id), reversed from NamedModel.
     */
    public NamedItem(String name, int id) {
        super(id, name);
    }

    /**
     * The id is passed in, not read from the JSON.
     */
    public NamedItem(JSONObject jsonObject, int id) {
        super(id, AppUtils.optString(jsonObject, "name"));
    }
}
