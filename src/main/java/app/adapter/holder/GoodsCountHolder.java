/*
 * Shows a goods' stock count and unit on top of the shared goods row bound by GoodsViewHolder. The
 * constructor finds the count view and sends icon taps to onClick. bindCount binds the base fields
 * without corner radius or action listener, then stores the SelectListener that onClick checks
 * before doing anything.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.OrderDetailListener;
import app.ui.adapter.SelectItemAdapter.SelectListener;
import app.data.Goods;

import net.renvodor.masses.R;

/**
 * 商品数量Holder
 * 
 */
public class GoodsCountHolder extends GoodsItemHolder
{

    /** 商品数量 */
    public TextView countText;
    /** 商品选中监听事件 */
    public SelectListener selectListener;

    /**
     * 构造函数
     */
    public GoodsCountHolder(Context context, ViewGroup parent, int layoutId, int position)
    {
        super(context, parent, layoutId, position);

        View root = this.itemView;
        // bindCount writes to this view without a null check, so every layout passed in must
        // contain goods_count.
        this.countText = (TextView)root.findViewById(R.id.goods_count);

        if (this.iconImage != null)
        {
            this.iconImage.setOnClickListener(this);
        }

        // 保存Holder
        root.setTag(this);
    }

    public void bindCount(int position, Goods goods, SelectListener listener)
    {
        // Corner radius 0 and a null action listener are passed, so base actions are not reported.
        // Taps use selectListener instead.
        super.bind(position, goods, 0, null);
        this.selectListener = listener;
        // Stock is written raw with String.valueOf, not through the one-decimal formatting used in
        // GoodsDetailHolder.
        this.countText.setText(String.valueOf(goods.stock));
        // The unit view is optional in this layout, unlike countText.
        if (this.unitText != null)
        {
            this.unitText.setText(goods.unitName);
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        switch (id)
        {
            case R.id.goods_img_icon:
                if (this.selectListener != null)
                {
                    OrderDetailListener host = (OrderDetailListener)this.selectListener;
                }

                break;

        }
    }

}
