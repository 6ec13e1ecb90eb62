/*
 * Goods row that marks each item's cart state on top of GoodsItemHolder. bindState binds the base
 * fields with no corner radius or listener. It then picks sign text, overlay color and sign icon
 * from the status code, and sets the type label background from priceMode.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.Goods;
import net.renvodor.masses.R;

public class GoodsStateHolder extends GoodsItemHolder {

    public TextView typeView;

    public GoodsStateHolder(Context ctx, ViewGroup parent, int layout, int pos) {
        super(ctx, parent, layout, pos);

        typeView = itemView.findViewById(R.id.goods_tv_type);
        itemView.setTag(this);
    }

    public void bindState(int pos, Goods goods) {
        super.bind(pos, goods, 0, null);

        String text = "";
        int overlayColor = context.getResources().getColor(R.color.cr_white_trans_80);
        int iconRes = 0;
        int labelBackgrounds[] = {R.drawable.bg_solid_green_round, R.drawable.bg_solid_orange_round, R.drawable.bg_solid_black_round};

        // Status 3 shows an icon only, and 10 and 11 show text over a green or orange overlay. Any
        // other value keeps empty text, no icon and the default overlay color.
        switch (goods.status){
            case 3:
                iconRes = R.drawable.ic_sale_not;
                break;
            case 10:
                text = context.getResources().getString(R.string.shopcart_state_mulit);
                overlayColor = context.getResources().getColor(R.color.cr_green_trans_80);
                break;
            case 11:
                text = context.getResources().getString(R.string.cookery_goods_notsel);
                overlayColor = context.getResources().getColor(R.color.cr_orange_trans_90);
                break;
            default:
        }

        setSignText(text);

        // Any positive status shows the overlay, including codes with no case such as 5, which get
        // only the default color and no text or icon.
        shadowLayout.setVisibility(goods.status>0 ? View.VISIBLE:View.GONE);
        shadowLayout.setBackgroundColor(overlayColor);

        if(signImage != null){
            signImage.setImageResource(iconRes);
            signImage.setVisibility(iconRes<=0 ? View.GONE:View.VISIBLE);
        }

        typeView.setText(goods.subname);
        int labelType = 0;

        // priceMode 0 to 2 picks green, orange or black backgrounds. Higher values fall back to
        // index 0, green, so priceMode 5 shows green.
        if(goods.priceMode <= 2){
            labelType = goods.priceMode;
        }

        typeView.setBackgroundResource(labelBackgrounds[labelType]);
    }
}
