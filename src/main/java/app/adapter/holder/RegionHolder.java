/*
 * Inflates a region row and keeps its name, note and check image views for callers to fill. The
 * pos argument is not stored, and the holder is set as the root view's tag so a reused view yields
 * it back.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.renvodor.masses.R;

public class RegionHolder {

    public View itemView;
    public TextView nameView;
    public TextView noteView;
    public ImageView checkImage;

    public RegionHolder(Context context, ViewGroup parent, int layout, int pos) {
        LayoutInflater inflater = LayoutInflater.from(context);
        itemView = inflater.inflate(layout, parent, false);
        nameView = itemView.findViewById(R.id.region_tv_name);
        noteView = itemView.findViewById(R.id.region_tv_note);
        checkImage = itemView.findViewById(R.id.region_image_check);

        itemView.setTag(this);
    }
}
