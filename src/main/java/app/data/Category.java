/*
 * Category model that is built either from JSON or from a plain id and name. The JSON form turns
 * the cover and icon file names into full image URLs.
 */
package app.data;

import org.json.JSONObject;

import app.net.http.AppUtils;

public class Category extends NamedModel {
    public String coverUrl = "";
    public String iconUrl = "";

    public Category(JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"), AppUtils.optString(jsonObject, "name"));
        String icon = AppUtils.optString(jsonObject, "icon");
        this.coverUrl = AppUtils.optString(jsonObject, "cover");
        // The cover name is appended to a fixed image prefix, so an empty cover gives just the
        // bare prefix.
        this.coverUrl = "https://cdn.shop.example/images/goods/category/cover/" + this.coverUrl;
        // Unlike the cover, the icon URL is built by AppUtils.goodsCategoryImageUrl rather than by
        // an inline prefix.
        this.iconUrl = AppUtils.goodsCategoryImageUrl(icon);
    }

    /**
     * Leaves coverUrl and iconUrl empty; the CategoryTree constructors call this and then set both
     * themselves.
     */
    public Category(int id, String name){
        super(id, name);
    }
}
