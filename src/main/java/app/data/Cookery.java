/*
 * Recipe model built on GoodsSummary. Its "icon" value is a comma-separated list of image names
 * that become full CDN URLs, and the first name also gives the thumbnail. Level, type, content and
 * effect are read directly from the JSON.
 */
package app.data;

import org.json.JSONObject;

import app.net.http.AppUtils;

public class Cookery extends GoodsSummary {
    public String cookerySubname = "";
    public int level = 0;
    public int cookeryType = 0;
    public String content = "";
    public String effect = "";
    public boolean starred = false;

    public Cookery(JSONObject jsonObject) {
        super(jsonObject);
        this.icon = AppUtils.optString(jsonObject, "icon");
        this.cookerySubname = AppUtils.optString(jsonObject, "subname");
        if (this.cookerySubname == null) {
            this.cookerySubname = "";
        }
        // Only icons longer than one character are split; "a.jpg,b.jpg" gives two images.
        if (this.icon != null && this.icon.length() > 1) {

            this.images = this.icon.split(",");
        }
        // When icon was not split, images keeps whatever GoodsSummary set, and it must be non-null
        // at this point.
        if (images.length > 0) {
            // The thumbnail uses the first raw name, taken before the loop below rewrites
            // images[0] into a full URL.
            this.thumbnail = AppUtils.cdnUrl("/images/cookery/thumbnail/" + this.images[0]);
            for (int i = 0; i < images.length; i++){
                // Rewrites each entry in place, so images ends up holding full URLs rather than
                // file names.
                images[i] = AppUtils.cdnUrl("/images/cookery/" + this.images[i]);
            }
        }
        this.level = AppUtils.optInt(jsonObject, "level");
        // cookeryType comes from the "type" key.
        this.cookeryType = AppUtils.optInt(jsonObject, "type");
        int mark = AppUtils.optInt(jsonObject, "mark");
        this.content = AppUtils.optString(jsonObject, "content");
        this.effect = AppUtils.optString(jsonObject, "effect");
    }
}
