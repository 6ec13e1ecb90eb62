/*
 * Base for named models: adds a name that is never null to BaseModel's id. The name comes either
 * from an argument or from the JSON "name" key.
 */
package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class NamedModel extends BaseModel {

    public String name = "";

    public NamedModel(int id, String name) {
        super(id);
        this.name = name;
        // Null becomes "", so subclasses and views can use name without null checks.
        if (this.name == null) {
            this.name = "";
        }
    }

    public NamedModel(int id, JSONObject jsonObject) {
        super(id);
        this.name = AppUtils.optString(jsonObject, "name");
        if (this.name == null) {
            this.name = "";
        }
    }
}
