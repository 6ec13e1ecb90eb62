/*
 * Goods row for sale listings built on GoodsViewHolder. bindSale runs the base bind and squares
 * the icon to the given height. It then optionally shows a repurchase price tag, a sold-progress
 * bar for label 5 goods, and a sold-out or unavailable overlay sized from the icon height.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.Goods;
import app.net.http.AppUtils;
import app.ui.adapter.ItemActionAdapter;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;

public class GoodsSaleHolder extends GoodsViewHolder {

    public ProgressBar progressBar;
    public TextView saledRateView;
    public LinearLayout shadowLayout;
    public BirdImageView signView;

    public GoodsSaleHolder(Context context, ViewGroup parent, int layout, int pos) {
        super(context, parent, layout, pos);
        priceOffText = itemView.findViewById(R.id.goods_price_off);
        progressBar = itemView.findViewById(R.id.goods_pgb_salerate);
        saledRateView = itemView.findViewById(R.id.goods_saled_rate);
        shadowLayout = itemView.findViewById(R.id.goods_lyo_shadow);
        signView = itemView.findViewById(R.id.goods_img_sign);
        itemView.setTag(this);
    }

    public void bindSale(int pos, Goods goods, boolean repurchase, int cornerRadius, int height, ItemActionAdapter.ItemActionListener listener){
        super.bind(pos, goods, cornerRadius, listener);
        ViewGroup.LayoutParams layoutParams = iconImage.getLayoutParams();
        // Width is also set to height, so the icon becomes a square of height pixels.
        layoutParams.height = height;
        layoutParams.width = height;
        iconImage.setLayoutParams(layoutParams);
        adjustMarkerMargins(height); //调整边距

        //显示回购价格
        if(repurchase){
            String offContent = context.getResources().getString(R.string.shopcart_repurchase_title);
            // rankB is in hundredths: 1250 becomes 12.5, which AppUtils.formatDecimal formats with
            // 2 before it replaces the {{a}} placeholder.
            offContent = offContent.replace("{{a}}", AppUtils.formatDecimal(goods.rankB/100.0, 2));
            showPriceOff(height, offContent);
        }else{
            //默认隐藏销售标记
            if(priceOffText != null){
                priceOffText.setVisibility(View.GONE);
            }
        }

        // The progress bar and count text apply only to goods with label 5, and only in layouts
        // that contain both views. rankA sets the bar progress, and priceMode and unitName fill
        // the count text.
        if (progressBar != null && saledRateView != null && goods.label==5) { //销售进度条
            progressBar.setProgress(goods.rankA);
            String rateFmt = context.getResources().getString(R.string.home_hotsale_count);
            String rateText = rateFmt.replace("{{a}}", String.valueOf(goods.priceMode)).replace("{{u}}", goods.unitName);
            saledRateView.setText(rateText);
            saleButton.setText(context.getResources().getString(R.string.home_hotsale));
        }

        if(shadowLayout != null){
            int iconRes = 0;
            if(goods.stock <= 0){
                iconRes = R.drawable.ic_sale_out;
            }
            // This is checked after stock, so an item that is both out of stock and flagged shows
            // the flag icon.
            if(goods.flag > 0){
                iconRes = R.drawable.ic_sale_not;
            }

            // When neither condition holds, iconRes stays 0 and both the overlay and the sign are
            // hidden.
            shadowLayout.setVisibility(iconRes<=0 ? View.GONE:View.VISIBLE);

            if(signView != null){
                signView.setImageResource(iconRes);
                signView.setVisibility(iconRes<=0 ? View.GONE:View.VISIBLE);
            }

            LinearLayout.LayoutParams shadowParams = (LinearLayout.LayoutParams)shadowLayout.getLayoutParams();
            float dp = context.getResources().getDisplayMetrics().density;
            // The overlay height is the icon height plus 78 dp, and a negative top margin of that
            // height plus 8 dp lifts it back over the views laid out before it. At density 2 and
            // height 300, the overlay is 456 pixels tall with a -472 margin.
            shadowParams.height = (int) (height + 78 * dp);
            shadowParams.setMargins(0, -(int)(shadowParams.height + 8 * dp), 0, 0);
            shadowLayout.setLayoutParams(shadowParams);
        }
    }
}
