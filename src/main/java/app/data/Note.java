package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Note extends NamedItem {
    public String note = "";

    /**
     * The id is passed in; name comes from "name". A null note becomes "".
     */
    public Note(JSONObject jsonObject, int id) {
        super(AppUtils.optString(jsonObject, "name"), id);
        this.note = AppUtils.optString(jsonObject, "note");
        if (this.note == null) {
            this.note = "";
        }
    }

}
