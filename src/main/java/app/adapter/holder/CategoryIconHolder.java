/*
 * Extends the category row with an icon view looked up in the same inflated layout. The tag is set
 * again to this instance after the base constructor.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.ViewGroup;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;

public class CategoryIconHolder extends CategoryHolder {

    public BirdImageView iconView;

    public CategoryIconHolder(Context context, ViewGroup parent, int layout, int pos) {
        super(context, parent, layout, pos);
        iconView = itemView.findViewById(R.id.category_img_icon);
        itemView.setTag(this);
    }
}
