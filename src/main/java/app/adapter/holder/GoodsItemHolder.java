/*
 * Extends the goods row from GoodsViewHolder with a shadow overlay, a sign image and a sign text.
 * bindBase binds the base fields with corner radius 0, labels the sale button by countGrade, shows
 * the overlay when stock is zero or below, and resets the marker margins. setSignText shows the
 * sign text only when it is non-empty. GoodsDetailHolder calls bind directly and sets the overlay
 * from its own status rules.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.adapter.ItemActionAdapter;
import app.data.Goods;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;

public class GoodsItemHolder extends GoodsViewHolder {
    /**
     * Uses here check for null, but GoodsDetailHolder reads shadowLayout without a check, so its
     * layouts must provide it.
     */
    public LinearLayout shadowLayout;
    public BirdImageView signImage;
    public TextView signText;

    public GoodsItemHolder(Context context, ViewGroup viewGroup, int resource, int index) {
        super(context, viewGroup, resource, index);
        View view = this.itemView;
        this.shadowLayout = (LinearLayout) view.findViewById(R.id.goods_lyo_shadow);
        this.signImage = (BirdImageView) view.findViewById(R.id.goods_img_sign);
        this.signText = (TextView) view.findViewById(R.id.goods_tv_sign);
        view.setTag(this);
    }

    public void bindBase(int position, Goods goods, ItemActionAdapter.ItemActionListener listener) {
        super.bind(position, goods, 0, listener);
        if (this.saleButton != null) {
            // countGrade 2 or more picks the goods_buy_chioce label, and 1 or less picks
            // goods_buy_add.
            this.saleButton.setText(this.context.getResources().getString(
                    goods.countGrade > 1 ? R.string.goods_buy_chioce : R.string.goods_buy_add));
        }
        if (this.shadowLayout != null) {
            this.shadowLayout.setVisibility(goods.stock <= 0 ? View.VISIBLE : View.GONE);
        }
        // 0 is passed here, where GoodsSaveHolder passes its image height.
        adjustMarkerMargins(0);
    }

    public void setSignText(String text) {
        if (this.signText != null) {
            // Null and empty text both hide the view, so passing "" clears the sign.
            if (text != null && text.length() > 0) {
                this.signText.setVisibility(View.VISIBLE);
                this.signText.setText(text);
            } else {
                this.signText.setVisibility(View.GONE);
            }
        }
    }
}
