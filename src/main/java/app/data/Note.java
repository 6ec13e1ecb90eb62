package app.data;

import app.net.http.AppUtils;

import org.json.JSONObject;

public class Note extends NamedItem {
    public String note = "";

    /**
     * The notice argument becomes the id; name comes from "name". A null note becomes "".
     */
    public Note(JSONObject jsonObject, int notice) {
        super(AppUtils.optString(jsonObject, "name"), notice);
        this.note = AppUtils.optString(jsonObject, "note");
        if (this.note == null) {
            this.note = "";
        }
    }

}
