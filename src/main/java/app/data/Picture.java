/*
 * Picture model holding an image URL, with factories that turn arrays of names into lists. A null
 * array gives an empty list.
 */
package app.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Picture {
    public String url;

    public Picture(String url, String a1, int a2) {
        this.url = url;
    }

    public static List<Picture> fromFileNames(String[] names){
        ArrayList<Picture> items = new ArrayList<Picture>();
        // A null names array skips the loop, so the method returns an empty list.
        for (int i = 0; names != null && i < names.length; i ++){
            items.add(new Picture(names[i], null, 1));
            Log.e("Tag", names[i]);
        }
        return items;
    }

    /**
     * Skips null entries and names of three characters or fewer, then adds a fixed regions image
     * path in front of the rest. For example, {"ab", "x.png"} gives one picture.
     */
    public static List<Picture> fromRegionImages(String[] images){
        ArrayList<Picture> items = new ArrayList<Picture>();
        for (int i = 0; images != null && i < images.length; i ++){
            if (images[i] == null || images[i].length() <= 3){
                continue;
            }
            String url = "https://shop.example/images/regions/" + images[i];
            items.add(new Picture(url, null, 1));
        }
        return items;
    }
}
