/*
 * Describes one SKU of a product: it copies the parent summary's name, icon and subname, then
 * reads its own description, groupId and value from the item JSON. Image and thumbnail URLs are
 * rebuilt from the parent's icon list into imageUrls and thumbnailUrl, while the inherited images
 * fields stay empty. Goods.bindSkus links a SKU to goods through groupId.
 */
package app.data;

import app.net.http.AppUtils;
import app.util.DebugLog;
import org.json.JSONObject;

public class Sku extends GoodsSummary {
    public int position; // 当前位置

    public String[] imageUrls = new String[0];
    public String thumbnailUrl = "";

    public boolean selected = false;
    public boolean disabled = false;
    public String description;

    public int groupId;
    public int value;

    public Sku(int pos, GoodsSummary spu, JSONObject item) {
        super(spu);

        // Replaces the parent id set by the copy constructor with the SKU's own id.
        id = AppUtils.optInt(item,"id");
        position = pos;

        // 图片
        if(spu.icon != null && spu.icon.length() > 1){
            imageUrls = spu.icon.split(",");
        }
        if(imageUrls.length > 0){
            thumbnailUrl = DebugLog.joinUrl("https://cdn.shop.example/images/goods/goods/thumbnail/", imageUrls[0]);
            for (int i=0;i<imageUrls.length;++i){
                imageUrls[i] = DebugLog.joinUrl("https://cdn.shop.example/images/goods/goods/", imageUrls[i]);
            }
        }
        description = AppUtils.optString(item,"content");
        AppUtils.optInt(item,"flag");
        groupId = AppUtils.optInt(item,"rcggid");
        value = AppUtils.optInt(item,"value");

    }
}
