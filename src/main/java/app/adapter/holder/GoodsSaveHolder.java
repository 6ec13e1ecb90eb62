/*
 * Goods row that shows a percentage-saved mark and a square icon of a size the caller chooses. The
 * constructor finds the price-off mark view. bindSave binds the base fields, fills the mark using
 * the image height, resizes the icon, and then adjusts the markers to the same height.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.ui.adapter.ItemActionAdapter;
import app.data.Goods;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.MarkTextView;

/**
 * 商品节省比例展示Holder
 * 
 */
public class GoodsSaveHolder extends GoodsViewHolder
{

    /**
     * 构造函数
     */
    public GoodsSaveHolder(Context context, ViewGroup parent, int layoutId, int position)
    {
        super(context, parent, layoutId, position);

        View root = this.itemView;

        this.priceOffText = (MarkTextView)root.findViewById(R.id.goods_price_off);

        // 保存Holder
        root.setTag(this);

    }

    public void bindSave(int position, Goods goods, int cornerRadius, int imageHeight,
            ItemActionAdapter.ItemActionListener listener)
    {
        super.bind(position, goods, cornerRadius, listener);

        // 节省百分比
        String content = this.context.getResources().getString(R.string.money_save);
        // rankB 30 gives the money_save text followed by "30%".
        showPriceOff(imageHeight, content + goods.rankB + "%");

        // 更新图片大小
        ViewGroup.LayoutParams layout = this.iconImage.getLayoutParams();
        // The same pixel value is used for both sides, so the icon is always square.
        layout.height = imageHeight;
        layout.width = imageHeight;
        this.iconImage.setLayoutParams(layout);

        // This runs after the icon is resized, with the same height used for it.
        adjustMarkerMargins(imageHeight);
    }
}
