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
     * The id is the notice argument, not a JSON field.
     */
    public NamedItem(JSONObject jsonObject, int notice) {
        super(notice, AppUtils.optString(jsonObject, "name"));
    }
}
