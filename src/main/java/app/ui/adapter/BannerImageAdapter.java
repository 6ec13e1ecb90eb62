/*
 * Feeds Picture items to a banner carousel: each page is an ImageView inflated from banner_image,
 * wrapped in an ImageViewHolder, and filled from the picture's URL on bind.
 */
package app.ui.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.util.BannerUtils;

import java.util.List;

import net.renvodor.masses.R;
import app.adapter.holder.ImageViewHolder;
import app.data.Picture;

/**
 * Banner图片适配器
 */
public class BannerImageAdapter extends BannerAdapter<Picture, ImageViewHolder> {
    public BannerImageAdapter(List<Picture> datas) {
        super(datas);
    }

    @Override
    public ImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageView imageView = (ImageView) BannerUtils.getView(parent, R.layout.banner_image);
        // A radius of 0 leaves the page corners square.
        BannerUtils.setBannerRound(imageView, 0);
        return new ImageViewHolder(imageView);
    }

    @Override
    public void onBindView(ImageViewHolder holder, Picture data, int position, int size) {
        // Glide ties the request to the item view, so the load follows that view's lifecycle.
        Glide.with(holder.itemView)
             .load(data.url)
             .into(holder.iconView);
    }
}
