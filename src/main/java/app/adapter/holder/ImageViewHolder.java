/*
 * Wraps a row whose root view is itself an ImageView, so the constructor casts the root straight
 * to it.
 */
package app.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class ImageViewHolder extends RecyclerView.ViewHolder {

    public ImageView iconView;

    public ImageViewHolder(View root) {
        super(root);

        iconView = (ImageView) root;
    }
}
