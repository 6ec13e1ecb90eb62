/*
 * Category node that carries a parent id and an array of Branch children. The JSON constructor
 * copies the name and image URLs from a parent Category, takes its own id from the JSON and keeps
 * the parent's id as parentId. It then builds one Branch for each element of the "branch" array.
 */
package app.data;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.http.AppUtils;

public class CategoryTree extends Category {
    public int parentId = 0;
    public int flag = 0;
    public Branch[] branches;

    public CategoryTree(Category category, JSONObject jsonObject) {
        super(AppUtils.optInt(jsonObject, "id"), category.name);
        this.coverUrl = category.coverUrl;
        this.iconUrl = category.iconUrl;
        this.parentId = category.id;
        JSONArray jsonArray = AppUtils.optJsonArray(jsonObject, "branch");
        this.flag = AppUtils.optInt(jsonObject, "flag");
        // Starts as an empty array, so the JSON constructor never leaves branches null when
        // "branch" is missing or empty.
        this.branches = new Branch[0];
        if (jsonArray != null && jsonArray.length() > 0){
            this.branches = new Branch[jsonArray.length()];
            for(int i = 0; jsonArray != null && i < jsonArray.length(); i ++){
                JSONObject branch = AppUtils.optJsonObjectAt(jsonArray, i);
                this.branches[i] = new Branch(branch);
            }
        }
    }

    /**
     * Builds a top-level entry whose parentId is its own id; coverUrl is empty and branches is not
     * assigned here.
     */
    public CategoryTree(int id, String iconUrl, String name){
        super(id, name);
        this.parentId = id;
        this.coverUrl = "";
        this.iconUrl = iconUrl;
    }
}
